package app.zallenix.theme

import androidx.compose.ui.graphics.Color

/** Color palette of the app's theme. */
data class BaoColors(
    // backgrounds
    val paper: Color,
    val surface: Color,
    val border: Color,
    // ink
    val ink: Color,
    val muted: Color,
    val accent: Color,
    val accentStrong: Color,
    val blue: Color,
    val bandTail: Color,
    val bubble: Color,
    val sage: Color,
    val sageContainer: Color,
    val butter: Color,
    val butterContainer: Color,
    val walk: Color,
    val error: Color,
)
