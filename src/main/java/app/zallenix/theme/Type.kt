/*
 * Builds the app's Material 3 type scale from two bundled font families. Display, headline and
 * titleLarge roles come from a SemiBold serif helper, while the smaller title, body and label
 * roles come from a sans helper with an optional weight. Both helpers take sizes as plain integers
 * in sp and turn on tabular figures, so digits keep equal widths. baoTypography creates a new
 * Typography on each call.
 */
package app.zallenix.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import app.zallenix.R

/**
 * Archivo for UI text, Fraunces for display text.
 */

val Archivo =
    FontFamily(
        Font(R.font.archivo_regular, FontWeight.Normal),
        Font(R.font.archivo_medium, FontWeight.Medium),
        Font(R.font.archivo_semibold, FontWeight.SemiBold),
    )

/**
 * Only SemiBold faces are registered, upright and italic, which is the one weight serif() asks
 * for.
 */
val Fraunces =
    FontFamily(
        Font(R.font.fraunces_semibold, FontWeight.SemiBold),
        Font(R.font.fraunces_semibold_italic, FontWeight.SemiBold, FontStyle.Italic),
    )

/**
 * Weight defaults to Normal, so bodyMedium = sans(14, 21) gives 14sp text on a 21sp line, a 1.5
 * ratio.
 */
private fun sans(
    size: Int,
    lineHeight: Int,
    weight: FontWeight = FontWeight.Normal,
) = TextStyle(
    fontFamily = Archivo,
    fontWeight = weight,
    fontSize = size.sp,
    lineHeight = lineHeight.sp,
    letterSpacing = 0.sp,
    fontFeatureSettings = "tnum", // tabular figures
)

/**
 * Weight is fixed at SemiBold. The -0.7sp spacing is absolute, so it tightens 24sp titles
 * relatively more than 56sp display text.
 */
private fun serif(
    size: Int,
    lineHeight: Int,
) = TextStyle(
    fontFamily = Fraunces,
    fontWeight = FontWeight.SemiBold,
    fontSize = size.sp,
    lineHeight = lineHeight.sp,
    letterSpacing = (-0.7).sp,
    fontFeatureSettings = "tnum",
)

/**
 * displaySmall and headlineLarge get identical 40/44 styles.
 */
fun baoTypography(): Typography =
    Typography(
        displayLarge = serif(size = 56, lineHeight = 60),
        displayMedium = serif(size = 48, lineHeight = 52),
        displaySmall = serif(size = 40, lineHeight = 44),
        headlineLarge = serif(size = 40, lineHeight = 44),
        headlineMedium = serif(size = 32, lineHeight = 38),
        headlineSmall = serif(size = 26, lineHeight = 32),
        titleLarge = serif(size = 24, lineHeight = 30),
        titleMedium = sans(size = 16, lineHeight = 22, weight = FontWeight.Medium),
        titleSmall = sans(size = 14, lineHeight = 20, weight = FontWeight.Medium),
        bodyLarge = sans(size = 16, lineHeight = 24),
        bodyMedium = sans(size = 14, lineHeight = 21),
        bodySmall = sans(size = 12, lineHeight = 18),
        labelLarge = sans(size = 14, lineHeight = 20, weight = FontWeight.Medium),
        labelMedium = sans(size = 12, lineHeight = 16, weight = FontWeight.Medium),
        labelSmall = sans(size = 11, lineHeight = 16, weight = FontWeight.Medium),
    )
