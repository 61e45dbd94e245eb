package app.zallenix.mascot

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Dp

import app.zallenix.components.rememberReducedMotion
import app.zallenix.core.CoachMood
import app.zallenix.theme.BaoPalette
import app.zallenix.theme.BaoTheme

/** How each mood is drawn. */
fun moodDrawing(mood: CoachMood): MoodDrawing =
    when (mood) {
        CoachMood.NEUTRAL -> MoodDrawing()
        CoachMood.HAPPY -> MoodDrawing(eyes = EyeStyle.HAPPY, mouth = MouthStyle.OPEN, arms = ArmStyle.HAPPY)
        CoachMood.CHEERING -> MoodDrawing(EyeStyle.HAPPY, MouthStyle.OPEN, ArmStyle.CHEER, sparkles = true, lift = 0.06f)
        CoachMood.PROUD -> MoodDrawing(EyeStyle.HAPPY, MouthStyle.SMUG, ArmStyle.PROUD, sparkles = true)
        CoachMood.THINKING -> MoodDrawing(EyeStyle.LOOKING_UP, MouthStyle.FLAT, ArmStyle.THINKING, thought = true)
        CoachMood.CONCERNED -> MoodDrawing(mouth = MouthStyle.WAVY, sweat = true)
        CoachMood.TIRED -> MoodDrawing(EyeStyle.TIRED, MouthStyle.WAVY, sweat = true, squash = true)
        CoachMood.RESTING -> MoodDrawing(eyes = EyeStyle.TIRED, squash = true)
        CoachMood.STRETCHING -> MoodDrawing(EyeStyle.HAPPY, MouthStyle.O, ArmStyle.CHEER, lift = 0.04f)
    }

/**
 * Bao, the steamed-bun coach, drawn for [mood] on a 100-unit grid scaled to [size]. Bao keeps its
 * own bun colours in light and dark themes. [animate] adds a slow breath, left out under reduced
 * motion; [particles] adds the mood's sparkles.
 */
@Composable
fun BaoCharacter(mood: CoachMood, size: Dp, animate: Boolean = false, particles: Boolean = false) {
    val drawing = moodDrawing(mood)
    val reduced = rememberReducedMotion()
    // A still Bao runs no transition at all, so it asks for no frames.
    val breath = if (animate && !reduced) {
        rememberInfiniteTransition(label = "breath").animateFloat(
            0f,
            1f,
            infiniteRepeatable(tween(1600, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            label = "breath",
        ).value
    } else 0f
    val bun = BaoPalette.surfaceLight
    val ink = BaoPalette.inkLight
    val colors = BaoTheme.colors
    Canvas(Modifier.size(size)) {
        val u = this.size.minDimension / 100f
        fun o(x: Float, y: Float) = Offset(x * u, y * u)
        val line = Stroke(width = 3f * u, cap = StrokeCap.Round, join = StrokeJoin.Round)
        fun l(x1: Float, y1: Float, x2: Float, y2: Float, color: Color = ink) =
            drawLine(color, o(x1, y1), o(x2, y2), strokeWidth = 3f * u, cap = StrokeCap.Round)

        if (particles && drawing.sparkles) {
            for ((x, y) in listOf(10f to 22f, 90f to 16f, 94f to 46f, 6f to 48f)) {
                l(x - 4f, y, x + 4f, y, colors.butter)
                l(x, y - 4f, x, y + 4f, colors.butter)
            }
        }
        if (drawing.thought) {
            drawCircle(colors.bubble, 3f * u, o(80f, 22f))
            drawCircle(colors.bubble, 6f * u, o(89f, 10f))
        }

        // Squash widens and lowers the bun; a breath stretches it up from its base by 3%.
        val sx = if (drawing.squash) 1.06f else 1f
        val sy = (if (drawing.squash) 0.9f else 1f) * (1f + 0.03f * breath)
        translate(top = -drawing.lift * 100f * u) {
            scale(sx, sy, pivot = o(50f, 88f)) {
                val body = Path().apply {
                    moveTo(14f * u, 80f * u)
                    cubicTo(8f * u, 52f * u, 26f * u, 26f * u, 50f * u, 26f * u)
                    cubicTo(74f * u, 26f * u, 92f * u, 52f * u, 86f * u, 80f * u)
                    quadraticTo(86f * u, 88f * u, 78f * u, 88f * u)
                    lineTo(22f * u, 88f * u)
                    quadraticTo(14f * u, 88f * u, 14f * u, 80f * u)
                    close()
                }
                drawPath(body, bun)
                drawPath(body, ink, style = line)
                // The pleats gathered at the top of the bun.
                l(50f, 27f, 45f, 34f); l(50f, 27f, 50f, 35f); l(50f, 27f, 55f, 34f)
                // Cheeks.
                drawCircle(colors.accent.copy(alpha = 0.3f), 5f * u, o(30f, 67f))
                drawCircle(colors.accent.copy(alpha = 0.3f), 5f * u, o(70f, 67f))

                for (x in listOf(38f, 62f)) {
                    when (drawing.eyes) {
                        EyeStyle.OPEN -> drawCircle(ink, 4f * u, o(x, 58f))
                        EyeStyle.HAPPY -> drawArc(ink, 180f, 180f, false, o(x - 4f, 56f), Size(8f * u, 8f * u), style = line)
                        EyeStyle.TIRED -> l(x - 4f, 59f, x + 4f, 59f)
                        EyeStyle.LOOKING_UP -> drawCircle(ink, 4f * u, o(x + 1f, 55f))
                    }
                }

                when (drawing.mouth) {
                    MouthStyle.SMILE -> drawArc(ink, 20f, 140f, false, o(44f, 64f), Size(12f * u, 8f * u), style = line)
                    MouthStyle.OPEN -> drawArc(ink, 0f, 180f, true, o(44f, 66f), Size(12f * u, 10f * u))
                    MouthStyle.FLAT -> l(45f, 71f, 55f, 71f)
                    MouthStyle.O -> drawCircle(ink, 3f * u, o(50f, 71f), style = line)
                    MouthStyle.SMUG -> drawPath(
                        Path().apply { moveTo(44f * u, 70f * u); quadraticTo(51f * u, 74f * u, 56f * u, 67f * u) },
                        ink, style = line,
                    )
                    MouthStyle.WAVY -> drawPath(
                        Path().apply {
                            moveTo(43f * u, 71f * u)
                            quadraticTo(46.5f * u, 68f * u, 50f * u, 71f * u)
                            quadraticTo(53.5f * u, 74f * u, 57f * u, 71f * u)
                        },
                        ink, style = line,
                    )
                }

                when (drawing.arms) {
                    ArmStyle.DOWN -> { l(16f, 66f, 8f, 78f); l(84f, 66f, 92f, 78f) }
                    ArmStyle.HAPPY -> { l(16f, 66f, 8f, 78f); l(84f, 62f, 95f, 50f) }
                    ArmStyle.CHEER -> { l(18f, 58f, 6f, 38f); l(82f, 58f, 94f, 38f) }
                    ArmStyle.PROUD -> { l(16f, 62f, 7f, 70f); l(7f, 70f, 16f, 78f); l(84f, 62f, 93f, 70f); l(93f, 70f, 84f, 78f) }
                    ArmStyle.THINKING -> { l(16f, 66f, 8f, 78f); l(84f, 70f, 62f, 76f) }
                }
            }
            if (drawing.sweat) {
                val drop = Path().apply {
                    moveTo(84f * u, 30f * u)
                    quadraticTo(90f * u, 40f * u, 84f * u, 42f * u)
                    quadraticTo(78f * u, 40f * u, 84f * u, 30f * u)
                    close()
                }
                drawPath(drop, colors.blue)
            }
        }
    }
}
