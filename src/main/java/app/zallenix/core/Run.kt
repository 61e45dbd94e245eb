/*
 * Records one run's timing, distance, heart rate, laps and route, and derives its calendar date
 * and pace from them.
 */
package app.zallenix.core

import java.time.Instant
import java.time.ZoneId

data class Run(
    val id: String,
    val start: Instant,
    val seconds: Int,
    val meters: Double,
    val avgHr: Int?,
    val maxHr: Int?,
    val ascent: Int?,
    val workout: String?,
    val laps: List<Lap>,
    val runningSeconds: Int,
    val longestRunning: Int,
    val hrRise: Double?,
    val route: List<Point>,
    val effort: Int? = null,
    val note: String? = null,
    val runningEvidenceKnown: Boolean = true,
    val classificationCoverage: Double = 1.0,
    val completionCorrection: CompletionCorrection? = null,
    val importedLocalDate: java.time.LocalDate? = null,
    val importedZone: String? = null,
    val routeSegments: List<List<Point>> = emptyList(),
    val records: List<RunRecord> = emptyList(),
) {
    /**
     * A stored imported date takes priority over converting the start instant, so the given zone
     * then has no effect.
     */
    fun date(zone: ZoneId = ZoneId.systemDefault()): java.time.LocalDate =
        importedLocalDate ?: start.atZone(zone).toLocalDate()

    /**
     * Pace is seconds per kilometre and is null at 50 metres or less; for example, 1500 s over
     * 5000 m gives 300.
     */
    val pace: Double? get() = if (meters > 50) seconds / (meters / 1000.0) else null
}
