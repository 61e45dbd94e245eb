package app.zallenix.mascot

/**
 * A mood's drawn traits.
 */
data class MoodDrawing(
    val eyes: EyeStyle = EyeStyle.OPEN,
    val mouth: MouthStyle = MouthStyle.SMILE,
    val arms: ArmStyle = ArmStyle.DOWN,
    val sparkles: Boolean = false,
    val thought: Boolean = false,
    val sweat: Boolean = false,
    val squash: Boolean = false,
    val lift: Float = 0f,
)
