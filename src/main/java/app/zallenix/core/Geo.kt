package app.zallenix.core

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Great-circle distance. */
object Geo {
    /**
     * Mean Earth radius; every result scales linearly with it.
     */
    private const val EARTH_RADIUS_M = 6_371_000.0

    /** Metres between two points (haversine). */
    fun metres(a: Point, b: Point): Double {
        val lat1 = Math.toRadians(a.lat)
        val lat2 = Math.toRadians(b.lat)
        val dLat = lat2 - lat1
        val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(lat1) * cos(lat2) * sin(dLon / 2) * sin(dLon / 2)
        // One degree of latitude gives about 111,195 m (2 × 6,371,000 × π / 360).
        return 2 * EARTH_RADIUS_M * asin(sqrt(h))
    }

    /** Total path length through the fixes, in metres. */
    fun distance(points: List<Point>): Double =
        points.zipWithNext().sumOf { (a, b) -> metres(a, b) }
}
