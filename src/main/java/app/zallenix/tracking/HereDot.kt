/*
 * Draws the current position as a ring-and-fill dot on an osmdroid map, reading the mutable
 * position on each draw.
 */
package app.zallenix.tracking

import android.graphics.Canvas
import android.graphics.Paint
import app.zallenix.core.Point
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * A dot where the phone thinks it is.
 */
internal class HereDot(private val fill: Int, private val ring: Int) : Overlay() {
    /**
     * While null, nothing is drawn.
     */
    var at: Point? = null

    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ring }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fill }

    override fun draw(canvas: Canvas, map: MapView, shadow: Boolean) {
        val p = at ?: return
        // Skipping the shadow pass draws the dot once per frame.
        if (shadow) return
        val pt = map.projection.toPixels(GeoPoint(p.lat, p.lon), null)
        // Radii scale by density: at 2, the ring is 22 px and the fill 16 px, leaving a 3 dp
        // border.
        val density = map.context.resources.displayMetrics.density
        canvas.drawCircle(pt.x.toFloat(), pt.y.toFloat(), 11f * density, ringPaint) // ring first…
        canvas.drawCircle(pt.x.toFloat(), pt.y.toFloat(), 8f * density, fillPaint) // …fill on top
    }
}
