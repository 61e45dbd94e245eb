/*
 * Draws a route's points as one rounded polyline fitted and centered in its canvas, with an ink
 * dot on the first point. Points are projected to x and y, bounded, scaled uniformly, then mapped
 * to pixel offsets for the path.
 */
package app.zallenix.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke

import app.zallenix.core.Point
import app.zallenix.theme.BaoTheme

import kotlin.math.cos

@Composable
fun RouteShape(route: List<Point>, modifier: Modifier, color: Color = BaoTheme.colors.accent) {
    if (route.size < 2) return
    val ink = BaoTheme.colors.ink
    // Scaling longitude by the cosine of the mean latitude keeps east–west distances roughly true;
    // it is recomputed only when route changes.
    val cosLat = remember(route) { cos(Math.toRadians(route.map { it.lat }.average())) }
    Canvas(modifier) {
        val xs = route.map { it.lon * cosLat }
        // Negated so north draws upward.
        val ys = route.map { -it.lat }
        val x0 = xs.min(); val y0 = ys.min()
        // The floor avoids dividing by zero when all points coincide.
        val w = (xs.max() - x0).coerceAtLeast(1e-9)
        val h = (ys.max() - y0).coerceAtLeast(1e-9)
        val stroke = 3.dp(density)
        val pad = stroke * 2f
        // The smaller ratio keeps the aspect ratio; e.g. 300×200 px at density 2, w 0.01, h 0.005:
        // min(288/0.01, 188/0.005) = 28800, so ox = 6, oy = 28.
        val scale = minOf((size.width - pad) / w, (size.height - pad) / h)
        val ox = (size.width - w * scale) / 2f
        val oy = (size.height - h * scale) / 2f

        fun p(i: Int) = Offset(
            (ox + (xs[i] - x0) * scale).toFloat(),
            (oy + (ys[i] - y0) * scale).toFloat(),
        )

        fun path(from: Int, to: Int) = Path().apply {
            moveTo(p(from).x, p(from).y)
            for (i in (from + 1)..to) lineTo(p(i).x, p(i).y)
        }

        val n = route.size
        drawPath(path(0, n - 1), color = color,
            style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
        drawCircle(ink, stroke * 1.2f, p(0))
    }
}

// Converts a dp count to pixels for the given density.
private fun Int.dp(density: Float) = this * density
