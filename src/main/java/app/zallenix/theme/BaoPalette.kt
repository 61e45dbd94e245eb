/*
 * Holds the fixed ARGB colour constants in two parallel sets of sixteen, one per mode, plus plain
 * integer size constants. baoColors copies one set, field by field, into a BaoColors, and
 * BaoShapes turns three of the sizes into dp corner radii. The names in the two sets match apart
 * from the Light or Dark suffix, so a new token needs a constant in each set and a matching
 * argument in both branches of baoColors.
 */
package app.zallenix.theme

import androidx.compose.ui.graphics.Color

// Fixed colour values for light and dark mode, plus shared radius and margin sizes.
object BaoPalette {
    // Light mode
    val paperLight = Color(0xFFF4EEE2)
    val surfaceLight = Color(0xFFFBF7EE)
    val borderLight = Color(0xFFE2D8C3)
    val inkLight = Color(0xFF2B2118)
    val mutedLight = Color(0xFF6F6250)
    val accentLight = Color(0xFFC4572F)
    val accentStrongLight = Color(0xFFA8441F)
    val blueLight = Color(0xFF5E8DB5)
    val bandTailLight = Color(0xFF46709A)
    val bubbleLight = Color(0xFFC3D9EC)
    val sageLight = Color(0xFF7FA283)
    val sageContainerLight = Color(0xFFDCE8DA)
    val butterLight = Color(0xFFE7B94A)
    val butterContainerLight = Color(0xFFF6E6B4)
    val walkLight = Color(0xFFD9C9A8)
    val errorLight = Color(0xFFB3402A)

    // Dark mode
    val paperDark = Color(0xFF1E1812)
    val surfaceDark = Color(0xFF2A2219)
    val borderDark = Color(0xFF3B3023)
    val inkDark = Color(0xFFF2E8D8)
    val mutedDark = Color(0xFFB5A58E)
    val accentDark = Color(0xFFE0805A)
    val accentStrongDark = Color(0xFFEE9A78)
    val blueDark = Color(0xFF7FA8CC)
    val bandTailDark = Color(0xFF5F89AF)
    val bubbleDark = Color(0xFF2F4457)
    val sageDark = Color(0xFF9BBF9F)
    val sageContainerDark = Color(0xFF2E3E30)
    val butterDark = Color(0xFFE7C566)
    val butterContainerDark = Color(0xFF47391A)
    val walkDark = Color(0xFF7C6D55)
    val errorDark = Color(0xFFE6836E)

    /**
     * These are plain Int values rather than Dp, which lets them be const val; callers convert
     * with .dp, as BaoShapes does for chipRadius, innerRadius and cardRadius.
     */
    const val cardRadius = 24
    const val innerRadius = 16
    const val chipRadius = 12
    const val screenMargin = 20
}
