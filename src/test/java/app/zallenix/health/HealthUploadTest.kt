/*
 * Checks HealthUpload: days() splits a snapshot into JSON objects, one for each local date that
 * has readings, and payload() builds the object for the current readings. Earlier days come from
 * the resting-pulse and HRV histories, rounded to whole numbers. Today's object is exactly what
 * payload() gives, not what the history holds. Readings at least 34 days old, or more than 5
 * minutes ahead of the clock, are left out. With nothing left, payload() returns null and days()
 * returns an empty list.
 */
package app.zallenix.health

import app.zallenix.core.HrvReading
import app.zallenix.core.ReadinessInputs
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HealthUploadTest {
    /**
     * A fixed clock and UTC keep the dates produced by days() the same on every run.
     */
    private val now = Instant.parse("2026-03-10T08:00:00Z")
    private fun hours(h: Long): Instant = now.minusSeconds(h * 3600)

    @Test
    fun `history fills earlier days rounded and today comes from the current readings`() {
        val health = HealthSnapshot(
            status = HealthStatus.CONNECTED,
            inputs = ReadinessInputs(
                sleepDurationMinutes = 420, sleepAt = hours(1),
                restingHrNow = 52, restingHrAt = hours(2),
                hrv = HrvReading(hours(3), lastNightAverage = 48),
            ),
            weight = HealthValue(hours(5), 70.26, "w"),
            height = HealthValue(Instant.parse("2025-01-01T00:00:00Z"), 179.8, "w"),
            restingHistory = listOf(
                HealthValue(Instant.parse("2026-03-08T05:00:00Z"), 61.0, "w"),
                HealthValue(Instant.parse("2026-03-08T07:00:00Z"), 57.5, "w"),
                HealthValue(hours(2), 50.0, "w"),
            ),
            hrvHistory = listOf(HealthValue(Instant.parse("2026-03-09T06:00:00Z"), 40.4, "w")),
        )
        val days = HealthUpload.days(health, now, ZoneOffset.UTC)
        assertEquals(listOf("2026-03-08", "2026-03-09", "2026-03-10"), days.map { it.first.toString() })
        // The first day has 61.0 and then 57.5. The result, 58, is the later reading rounded. The
        // mean, 59.25, would give 59.
        assertEquals("58", days[0].second["restingHrNow"].toString())
        // HRV history of 40.4 becomes the whole number 40.
        assertEquals("40", days[1].second["hrv"]!!.jsonObject["lastNightAverage"].toString())
        val today = days[2].second
        assertEquals(HealthUpload.payload(health, now), today)
        // Today's history holds 50.0, but the current reading of 52 is what goes into today's
        // object.
        assertEquals("52", today["restingHrNow"].toString())
        assertEquals("420", today["sleepDurationMinutes"].toString())
        // Weight is sent as stored, 70.26, with no rounding.
        assertEquals("70.26", today["weightKg"].toString())
        // Height is truncated, not rounded, and has no recency check.
        assertEquals("179", today["heightCm"].toString())
    }

    @Test
    fun `readings 34 days old or more than 5 minutes ahead are not sent`() {
        // Exactly 34 days before the clock: a reading at this instant is too old, and one a second
        // later is still accepted.
        val edge = now.minus(Duration.ofDays(34))
        // Sleep is 301 seconds ahead of the clock and resting pulse sits right at the edge, so
        // both are left out and only the weight survives.
        val health = HealthSnapshot(
            inputs = ReadinessInputs(
                sleepDurationMinutes = 400, sleepAt = now.plusSeconds(301),
                restingHrNow = 50, restingHrAt = edge,
            ),
            weight = HealthValue(edge.plusSeconds(1), 70.0, "w"),
            restingHistory = listOf(HealthValue(edge, 50.0, "w")),
        )
        assertEquals(setOf("weightKg", "weightAt"), HealthUpload.payload(health, now)?.keys)

        val nothingFresh = health.copy(weight = null)
        assertNull(HealthUpload.payload(nothingFresh, now))
        // With the weight gone, the history entry at the edge is too old as well, so there is no
        // day left to send.
        assertEquals(emptyList<Pair<LocalDate, JsonObject>>(), HealthUpload.days(nothingFresh, now, ZoneOffset.UTC))
        // Five minutes of clock skew is still accepted.
        val skewed = nothingFresh.copy(inputs = nothingFresh.inputs.copy(sleepAt = now.plusSeconds(300)))
        // 300 seconds ahead is exactly five minutes, and the timestamp goes out unchanged as an
        // ISO-8601 string.
        assertEquals(now.plusSeconds(300).toString(), HealthUpload.payload(skewed, now)!!["sleepAt"]!!.jsonPrimitive.content)
    }
}
