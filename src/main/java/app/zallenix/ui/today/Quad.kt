/*
 * Groups an icon string, a tint colour, a title and detail text for display.
 */
package app.zallenix.ui.today

import androidx.compose.ui.graphics.Color

data class Quad(val icon: String, val tint: Color, val title: String, val detail: String)
