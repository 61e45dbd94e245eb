/*
 * Draws a named line-art icon onto a Compose Canvas, using shapes laid out on a 24-unit grid and
 * scaled to the canvas. The name is matched against fixed strings, and several names share one
 * shape, such as "Today" with "sun". Any name that is not listed falls back to a rounded page with
 * two text lines. Every outline uses a 1.6-unit stroke scaled with the grid, so line weight grows
 * with the icon's size.
 */
package app.zallenix.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

import app.zallenix.theme.BaoTheme

/** Simple stroked icons on a 24-unit grid scaled to the canvas. For custom shapes we draw paths with Canvas. */
@Composable
fun BaoIcon(name: String, tint: Color = BaoTheme.colors.ink, modifier: Modifier = Modifier.size(22.dp)) {
    Canvas(modifier) {
        // Grid-to-pixel factor based on the shorter side. For example, a 48-pixel square gives s =
        // 2, so grid point 12 lands at 24 pixels, the centre. On a non-square canvas the icon is
        // anchored at the top-left corner.
        val s = size.minDimension / 24f
        // Grid-unit line helper. It multiplies both ends and the stroke width by s and uses round
        // caps, so short ticks such as the sun's rays end softly.
        fun l(x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(tint, Offset(x1 * s, y1 * s), Offset(x2 * s, y2 * s), strokeWidth = 1.6f * s, cap = StrokeCap.Round)
        // Outlined circle in grid units. The radius is scaled by s as well, so a radius of 4 on a
        // 48-pixel canvas becomes 8 pixels.
        fun circle(cx: Float, cy: Float, r: Float) = drawCircle(tint, r * s, Offset(cx * s, cy * s), style = Stroke(width = 1.6f * s))
        // Outlined rounded rectangle. It takes the top-left corner, the width, the height and the
        // corner radius, all in grid units.
        fun rr(x: Float, y: Float, w: Float, h: Float, r: Float) = drawRoundRect(tint, Offset(x * s, y * s), size = Size(w * s, h * s), cornerRadius = CornerRadius(r * s), style = Stroke(width = 1.6f * s))

        // Matching is exact and case-sensitive, so "today" in lowercase falls through to the else
        // shape.
        when (name) {
            "sun", "Today" -> { circle(12f, 12f, 4f); l(12f,2f,12f,4f); l(12f,20f,12f,22f); l(2f,12f,4f,12f); l(20f,12f,22f,12f); l(5f,5f,6.5f,6.5f); l(17.5f,17.5f,19f,19f); l(5f,19f,6.5f,17.5f); l(17.5f,6.5f,19f,5f) }
            "flag" -> { l(5f,21f,5f,3f); rr(5f,4f,13f,8f,1f) }
            "ruler" -> { rr(2f,8f,20f,8f,1.5f); l(6f,8f,6f,11f); l(10f,8f,10f,12f); l(14f,8f,14f,11f); l(18f,8f,18f,12f) }
            "pencil" -> { l(4f,20f,5f,15f); l(5f,15f,16f,4f); l(16f,4f,20f,8f); l(20f,8f,9f,19f); l(9f,19f,4f,20f); l(14f,6f,18f,10f) }
            "clock" -> { circle(12f,12f,9f); l(12f,12f,12f,7f); l(12f,12f,15.5f,14f) }
            "flame" -> { val p = Path().apply {
                // Path calls take pixels rather than grid units, so each coordinate is multiplied
                // by s here instead of by a helper.
                moveTo(12f*s,22f*s); cubicTo(5f*s,21f*s,4f*s,13f*s,9f*s,9f*s); cubicTo(9f*s,12f*s,11f*s,13f*s,11f*s,13f*s)
                cubicTo(10f*s,8f*s,12f*s,4f*s,14f*s,2f*s); cubicTo(15f*s,7f*s,21f*s,10f*s,19f*s,16f*s); cubicTo(18f*s,20f*s,15f*s,22f*s,12f*s,22f*s) }
                // Round joins keep the flame's tip and base corners from drawing as sharp spikes.
                drawPath(p, tint, style = Stroke(width = 1.6f*s, join = StrokeJoin.Round))
            }
            "medal" -> { l(8f,2f,10.5f,9f); l(16f,2f,13.5f,9f); circle(12f,15f,5.5f) }
            "shoe" -> { val p = Path().apply {
                // close() draws a line from the toe back to (3,17), which completes the sole
                // outline.
                moveTo(3f*s,17f*s); lineTo(3f*s,9f*s); lineTo(8f*s,9f*s); lineTo(10f*s,12f*s); lineTo(16f*s,13f*s); quadraticTo(21f*s,14f*s,21f*s,17f*s); close() }
                // A separate ground line at y = 20 runs under the whole shoe.
                drawPath(p, tint, style = Stroke(width = 1.6f*s, join = StrokeJoin.Round)); l(3f,20f,21f,20f) }
            "heart" -> { val p = Path().apply {
                moveTo(12f*s,20f*s); cubicTo(1f*s,13f*s,2f*s,3f*s,8f*s,4f*s); quadraticTo(11f*s,4f*s,12f*s,7f*s)
                // The second lobe's control points lie outside the 0 to 24 grid, at -2 and 30. The
                // curve ends back at its start, (12,20), without calling close().
                cubicTo(18f*s,-2f*s,30f*s,10f*s,12f*s,20f*s) }
                // No join is given here, so the default stroke join is used.
                drawPath(p, tint, style = Stroke(width = 1.6f*s)) }
            "watch" -> { rr(5f,6f,14f,12f,4f); l(9f,2f,15f,2f); l(9f,22f,15f,22f); l(12f,9f,12f,12f); l(12f,12f,15f,12f) }
            "moon" -> { val p = Path().apply {
                moveTo(20f*s,14.5f*s); cubicTo(18f*s,20f*s,10f*s,22f*s,6f*s,17f*s); cubicTo(2f*s,12f*s,5f*s,4f*s,11f*s,3f*s)
                // The inner curve meets the outer one again at (20,14.5), which makes a crescent.
                cubicTo(8f*s,8f*s,11f*s,16f*s,20f*s,14.5f*s); close() }
                drawPath(p, tint, style = Stroke(width = 1.6f*s, join = StrokeJoin.Round)) }
            "sliders", "Settings" -> { l(4f,6f,20f,6f); l(4f,12f,20f,12f); l(4f,18f,20f,18f); rr(7f,4f,3f,4f,1f); rr(15f,10f,3f,4f,1f); rr(8f,16f,3f,4f,1f) }
            "check" -> { l(5f,12f,10f,17f); l(10f,17f,20f,6f) }
            "left" -> { l(15f,6f,9f,12f); l(9f,12f,15f,18f) }
            "right" -> { l(9f,6f,15f,12f); l(15f,12f,9f,18f) }
            "chart", "Progress" -> { l(4f,21f,20f,21f); l(6f,16f,6f,10f); l(12f,16f,12f,4f); l(18f,16f,18f,7f) }
            "hill" -> { l(2f,19f,9f,8f); l(9f,8f,13f,13f); l(13f,13f,16f,10f); l(16f,10f,22f,19f); l(2f,19f,22f,19f) }
            "road" -> { l(8f,3f,4f,21f); l(16f,3f,20f,21f); l(12f,4f,12f,7f); l(12f,10f,12f,13f); l(12f,16f,12f,20f) }
            // Calendar dots are filled, not stroked
            "calendar", "Plan" -> { rr(3f,5f,18f,16f,3f); l(3f,10f,21f,10f); l(8f,3f,8f,7f); l(16f,3f,16f,7f); drawCircle(tint, 1.2f*s, Offset(8f*s,15f*s)); drawCircle(tint, 1.2f*s, Offset(15f*s,15f*s)) }
            "bolt" -> { val p = Path().apply {
                // Six points trace the zigzag bolt, and close() returns to the top at (13,2).
                moveTo(13f*s,2f*s); lineTo(5f*s,13.5f*s); lineTo(11.5f*s,13.5f*s); lineTo(10.5f*s,22f*s); lineTo(19f*s,10f*s); lineTo(12.5f*s,10f*s); close() }
                // Round joins soften the bolt's sharp angles.
                drawPath(p, tint, style = Stroke(width = 1.6f*s, join = StrokeJoin.Round)) }
            "import" -> { l(12f,3f,12f,15f); l(8f,11f,12f,15f); l(12f,15f,16f,11f); l(4f,16f,4f,21f); l(4f,21f,20f,21f); l(20f,21f,20f,16f) }
            else -> { rr(5f,3f,14f,18f,3f); l(9f,9f,15f,9f); l(9f,13f,15f,13f) }
        }
    }
}
