package app.zallenix.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

/**
 * Material3 corner scale, so standard Material components use the app's
 * rounded corners.
 */
val BaoShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(BaoPalette.chipRadius.dp),
    medium = RoundedCornerShape(BaoPalette.innerRadius.dp),
    large = RoundedCornerShape(BaoPalette.cardRadius.dp),
    extraLarge = RoundedCornerShape(28.dp),
)
