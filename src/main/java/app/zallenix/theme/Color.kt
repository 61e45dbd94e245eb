/*
 * Maps a day or night flag to one BaoColors by copying each BaoPalette constant of that mode into
 * the matching field. ZalleNixTheme calls it with its resolved mode, and LocalBaoColors calls it
 * with false to build its default. Both branches fill the same sixteen fields in the same order,
 * so keep them in step when a token is added or renamed; a field set from the wrong mode's
 * constant would show in only one mode.
 */
package app.zallenix.theme

/** Resolve the fixed-hex tokens for day or night. */
fun baoColors(isDark: Boolean): BaoColors =
    if (isDark) {
        // Every value here is a ...Dark constant, and none is derived from the light set, so each
        // mode's colours can be tuned on their own.
        BaoColors(
            paper = BaoPalette.paperDark,
            surface = BaoPalette.surfaceDark,
            border = BaoPalette.borderDark,
            ink = BaoPalette.inkDark,
            muted = BaoPalette.mutedDark,
            accent = BaoPalette.accentDark,
            accentStrong = BaoPalette.accentStrongDark,
            blue = BaoPalette.blueDark,
            bandTail = BaoPalette.bandTailDark,
            bubble = BaoPalette.bubbleDark,
            sage = BaoPalette.sageDark,
            sageContainer = BaoPalette.sageContainerDark,
            butter = BaoPalette.butterDark,
            butterContainer = BaoPalette.butterContainerDark,
            walk = BaoPalette.walkDark,
            error = BaoPalette.errorDark,
        )
    } else {
        // This light set is also the default held by LocalBaoColors when no ZalleNixTheme is above.
        BaoColors(
            paper = BaoPalette.paperLight,
            surface = BaoPalette.surfaceLight,
            border = BaoPalette.borderLight,
            ink = BaoPalette.inkLight,
            muted = BaoPalette.mutedLight,
            accent = BaoPalette.accentLight,
            accentStrong = BaoPalette.accentStrongLight,
            blue = BaoPalette.blueLight,
            bandTail = BaoPalette.bandTailLight,
            bubble = BaoPalette.bubbleLight,
            sage = BaoPalette.sageLight,
            sageContainer = BaoPalette.sageContainerLight,
            butter = BaoPalette.butterLight,
            butterContainer = BaoPalette.butterContainerLight,
            walk = BaoPalette.walkLight,
            error = BaoPalette.errorLight,
        )
    }
