/*
 * Draws a one-shot confetti burst on a Canvas. A fixed-seed list of pieces is built once, and one
 * linear progress from 0 to 1 over 2.6 s drives all of them. Each frame maps that progress to each
 * piece's own delayed timeline, position, spin and fade.
 */
package app.zallenix.celebration

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.rotate
import app.zallenix.components.rememberReducedMotion
import app.zallenix.theme.BaoTheme
import kotlin.math.sin

/**
 * Confetti burst. Each piece is a tiny spinning rect with a deterministic
 * fall path (fixed random seed). Reduced-motion: [rememberReducedMotion] →
 * no rendering.
 */
@Composable
fun Confetti(modifier: Modifier = Modifier) {
    if (rememberReducedMotion()) return
    val c = BaoTheme.colors
    val colors = listOf(c.accent, c.blue, c.sage, c.butter, c.bubble)
    val pieces = remember {
        // The fixed seed yields the same 42 pieces on every composition.
        val rng = kotlin.random.Random(30)
        List(42) {
            Piece(
                x = rng.nextFloat(),
                delay = rng.nextFloat() * 0.35f,
                speed = 0.7f + rng.nextFloat() * 0.6f,
                sway = rng.nextFloat() * 6f,
                spin = rng.nextFloat() * 720f - 360f,
                colour = it % colors.size,
            )
        }
    }
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        progress.animateTo(1f, animationSpec = tween(2_600, easing = LinearEasing))
    }
    Canvas(modifier = modifier) {
        val t = progress.value
        // Once the burst ends, the canvas stays empty.
        if (t >= 1f) return@Canvas
        for (p in pieces) {
            // A piece runs its own 0–1 timeline after its delay: with delay 0.2 at t=0.6, local is
            // 0.4/0.8=0.5.
            val local = ((t - p.delay) / (1f - p.delay)).coerceIn(0f, 1f)
            if (local <= 0f) continue
            // Pieces start 20 px above the top, and those with speed below 1 stop short of the
            // bottom.
            val y = local * p.speed * (size.height + 40f) - 20f
            val x = p.x * size.width + sin(local * p.sway * 3f) * 18f
            // Over the last fifth, alpha drops linearly to 0: local 0.9 gives 0.5.
            val fade = if (local > 0.8f) (1f - local) * 5f else 1f
            rotate(degrees = p.spin * local, pivot = Offset(x, y)) {
                drawRect(
                    color = colors[p.colour].copy(alpha = fade),
                    topLeft = Offset(x - 5f, y - 3f),
                    size = Size(10f, 6f),
                )
            }
        }
    }
}
