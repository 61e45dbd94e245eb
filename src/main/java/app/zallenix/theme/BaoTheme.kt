/*
 * Builds the app's root theme. ZalleNixTheme settles on dark or light, resolves one BaoColors
 * through baoColors, maps those same tokens onto a Material3 colour scheme, and publishes both to
 * its content. Custom components read the BaoColors through the LocalBaoColors composition local
 * via BaoTheme.colors. Material components read the scheme, together with BaoShapes and
 * baoTypography(), through MaterialTheme. Because both sides come from the single colors value,
 * Bao-styled and standard components show the same colours within one ZalleNixTheme.
 */
package app.zallenix.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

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

/** The app's colour tokens. */
val LocalBaoColors = staticCompositionLocalOf { baoColors(isDark = false) }

/**
 * Root theme. Provides [BaoColors] (read via [BaoTheme]) and a Material3
 * colour scheme so standard components pick up the same tokens.
 */
@Composable
fun ZalleNixTheme(
    darkTheme: Boolean? = null,
    content: @Composable () -> Unit,
) {
    // Follow the system setting unless a mode is requested explicitly.
    val dark = darkTheme ?: isSystemInDarkTheme()
    // This one BaoColors value feeds both the composition local and every colour-scheme argument
    // below, so the two can't disagree about the mode.
    val colors = baoColors(dark)
    // The branches pass identical token mappings and differ only in the base builder. Material
    // roles not listed here, such as tertiary, onSecondary and onError, keep that builder's
    // defaults for the chosen mode.
    val scheme = if (dark) {
        // Every surfaceContainer level from Lowest to High is set to surface, and only Highest
        // uses border. Components that pick a container tone therefore show the surface colour,
        // except those that use the highest tone.
        darkColorScheme(
            primary = colors.accentStrong,
            onPrimary = colors.paper,
            primaryContainer = colors.sageContainer,
            onPrimaryContainer = colors.ink,
            inversePrimary = colors.paper,
            secondary = colors.blue,
            secondaryContainer = colors.bubble,
            onSecondaryContainer = colors.ink,
            background = colors.paper,
            onBackground = colors.ink,
            surface = colors.surface,
            onSurface = colors.ink,
            surfaceVariant = colors.paper,
            onSurfaceVariant = colors.muted,
            surfaceTint = colors.paper,
            inverseSurface = colors.ink,
            inverseOnSurface = colors.paper,
            surfaceBright = colors.surface,
            surfaceContainer = colors.surface,
            surfaceContainerLow = colors.surface,
            surfaceContainerLowest = colors.surface,
            surfaceContainerHigh = colors.surface,
            surfaceContainerHighest = colors.border,
            surfaceDim = colors.paper,
            outline = colors.border,
            outlineVariant = colors.border,
            error = colors.error,
        )
    } else {
        // This is the same argument list as the dark branch, laid over lightColorScheme's
        // defaults; change both lists together, or the two modes will map tokens differently.
        lightColorScheme(
            primary = colors.accentStrong,
            onPrimary = colors.paper,
            primaryContainer = colors.sageContainer,
            onPrimaryContainer = colors.ink,
            inversePrimary = colors.paper,
            secondary = colors.blue,
            secondaryContainer = colors.bubble,
            onSecondaryContainer = colors.ink,
            background = colors.paper,
            onBackground = colors.ink,
            surface = colors.surface,
            onSurface = colors.ink,
            surfaceVariant = colors.paper,
            onSurfaceVariant = colors.muted,
            surfaceTint = colors.paper,
            inverseSurface = colors.ink,
            inverseOnSurface = colors.paper,
            surfaceBright = colors.surface,
            surfaceContainer = colors.surface,
            surfaceContainerLow = colors.surface,
            surfaceContainerLowest = colors.surface,
            surfaceContainerHigh = colors.surface,
            surfaceContainerHighest = colors.border,
            surfaceDim = colors.paper,
            outline = colors.border,
            outlineVariant = colors.border,
            error = colors.error,
        )
    }
    // LocalBaoColors is what BaoTheme.colors reads further down the tree. Setting
    // LocalContentColor to ink gives content that takes its colour from that local, rather than
    // setting its own, the ink token.
    CompositionLocalProvider(
        LocalBaoColors provides colors,
        LocalContentColor provides colors.ink,
    ) {
        // It sits inside the provider, so everything in content sees the Bao locals and the
        // Material theme together.
        MaterialTheme(
            colorScheme = scheme,
            shapes = BaoShapes,
            typography = baoTypography(),
            content = content,
        )
    }
}
