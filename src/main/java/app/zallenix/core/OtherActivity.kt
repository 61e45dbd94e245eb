/*
 * Records a non-run activity where only id, start, sport and duration are required.
 */
package app.zallenix.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** A non-run activity. */
data class OtherActivity(
    val id: String,
    val start: Instant,
    val sport: String,
    val seconds: Int,
    val avgHr: Int? = null,
    val maxHr: Int? = null,
    val meters: Double? = null,
    val ascent: Int? = null,
) {
    /**
     * Converts the start instant to a calendar date in the given zone, so the same activity can
     * fall on different days in different zones.
     */
    fun date(zone: ZoneId = ZoneId.systemDefault()): LocalDate = start.atZone(zone).toLocalDate()
}
