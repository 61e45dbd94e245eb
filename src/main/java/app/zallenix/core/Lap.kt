/*
 * Holds one lap's start, duration, distance and optional heart rate and intensity.
 */
package app.zallenix.core

import java.time.Instant

data class Lap(
    val start: Instant,
    val seconds: Int,
    val meters: Double,
    val avgHr: Int?,
    val intensity: Int?,
    val runningSeconds: Int,
)
