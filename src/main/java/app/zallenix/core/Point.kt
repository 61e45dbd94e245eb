package app.zallenix.core

/** A GPS fix in degrees. */
data class Point(val lat: Double, val lon: Double)
