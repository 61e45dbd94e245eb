package app.zallenix.theme

import androidx.compose.runtime.Composable

/**
 * Reference the active Bao colours: usage mirrors MaterialTheme, e.g.
 * `BaoTheme.colors.accent`.
 */
object BaoTheme {
    val colors: BaoColors
        /**
         * This is Composable because it reads LocalBaoColors. Outside ZalleNixTheme it returns the
         * light default.
         */
        @Composable
        get() = LocalBaoColors.current
}
