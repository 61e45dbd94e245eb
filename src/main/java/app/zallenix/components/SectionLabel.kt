/*
 * Shows a heading in uppercase small-label type, with a muted color and widened letter spacing, so
 * section titles look alike.
 */
package app.zallenix.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import app.zallenix.theme.BaoTheme

@Composable
fun SectionLabel(text: String) {
    Text(
        text.uppercase(),
        style = MaterialTheme.typography.labelSmall,
        color = BaoTheme.colors.muted,
        letterSpacing = 1.4.sp,
    )
}
