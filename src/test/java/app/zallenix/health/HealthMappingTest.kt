/*
 * Checks how HealthMapping.inputs turns sleep windows, resting pulse and HRV readings and exercise
 * sessions into readiness inputs, all measured back from a fixed now. Sleep windows are grouped
 * into nights per source, and one night is picked by recency and length. Staged sleep narrows the
 * duration to asleep time. The pulse values take the latest plausible reading inside a time
 * window, and overlapping activities are deduplicated.
 */
package app.zallenix.health

import app.zallenix.core.ReadinessActivity
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HealthMappingTest {
    private val now = Instant.parse("2026-03-10T08:00:00Z")
    private fun ago(minutes: Int): Instant = now.minusSeconds(minutes * 60L)

    /**
     * Exercise is marked available in every call so that the activity handling is reached.
     */
    private fun map(
        sleep: List<SleepWindow> = emptyList(),
        resting: List<HealthValue> = emptyList(),
        hrv: List<HealthValue> = emptyList(),
        exercise: List<ReadinessActivity> = emptyList(),
    ) = HealthMapping.inputs(sleep, resting, hrv, exercise, exerciseAvailable = true, now = now)

    @Test
    fun `windows of one source up to 90 minutes apart make one night and the longest night wins`() {
        val inputs = map(sleep = listOf(
            SleepWindow(ago(540), ago(360), "watch"),
            // 80 minutes after the first window ends: same night.
            SleepWindow(ago(280), ago(60), "watch"),
            // Another source's 4 hours yesterday afternoon: shorter than the joined night.
            SleepWindow(ago(1320), ago(1080), "phone"),
        ))
        // 180 + 220 = 400 minutes, because the 80-minute gap inside the joined night is not
        // counted. The phone's 240 minutes lose.
        assertEquals(400, inputs.sleepDurationMinutes)
        assertEquals(ago(60), inputs.sleepAt)
        // Windows without stages mark the duration as estimated.
        assertTrue(inputs.sleepDurationEstimated)
    }

    @Test
    fun `a night ending in the last 24 hours beats an older longer one, which is used only alone`() {
        val old = SleepWindow(ago(40 * 60), ago(30 * 60), "watch")
        val recent = SleepWindow(ago(300), ago(120), "watch")
        // The recent night ends 2 hours ago and wins at 180 minutes over the 600-minute night that
        // ended 30 hours ago.
        assertEquals(180, map(sleep = listOf(old, recent)).sleepDurationMinutes)
        assertEquals(600, map(sleep = listOf(old)).sleepDurationMinutes)
        // Older than 36 hours, or shorter than 2 hours, is no night at all.
        assertNull(map(sleep = listOf(SleepWindow(ago(48 * 60), ago(37 * 60), "watch"))).sleepAt)
        assertNull(map(sleep = listOf(SleepWindow(ago(179), ago(60), "watch"))).sleepAt)
    }

    @Test
    fun `staged sleep counts asleep time only and sparse stages give no duration`() {
        val staged = SleepWindow(
            ago(540), ago(60), "watch",
            asleep = listOf(ago(540) to ago(300), ago(270) to ago(60)),
            hasStages = true,
            coverage = listOf(ago(540) to ago(60)),
        )
        val inputs = map(sleep = listOf(staged))
        // Asleep spans of 240 and 210 minutes give 450, not the 480 minutes of the whole window.
        assertEquals(450, inputs.sleepDurationMinutes)
        assertFalse(inputs.sleepDurationEstimated)

        // Stages cover 4 of the 8 hours: the duration is left out, the time is kept.
        val sparse = map(sleep = listOf(staged.copy(coverage = listOf(ago(540) to ago(300)))))
        assertNull(sparse.sleepDurationMinutes)
        assertEquals(ago(60), sparse.sleepAt)
    }

    @Test
    fun `resting pulse and HRV take the latest plausible reading within their windows`() {
        val inputs = map(
            resting = listOf(HealthValue(ago(60), 25.0, "w"), HealthValue(ago(180), 55.4, "w")),
            hrv = listOf(HealthValue(ago(120), 350.0, "w"), HealthValue(ago(40 * 60), 45.6, "w")),
        )
        // 25 bpm is passed over as implausible, and 55.4 rounds to 55.
        assertEquals(55, inputs.restingHrNow)
        assertEquals(ago(180), inputs.restingHrAt)
        // 350 is passed over as implausible, and 45.6, taken 40 hours ago, rounds to 46.
        assertEquals(46, inputs.hrv?.lastNightAverage)
        assertEquals(ago(40 * 60), inputs.hrv?.at)
        // Resting pulse counts for 36 hours, HRV for 48.
        val old = map(resting = listOf(HealthValue(ago(37 * 60), 50.0, "w")), hrv = listOf(HealthValue(ago(49 * 60), 40.0, "w")))
        assertNull(old.restingHrNow)
        assertNull(old.hrv)
    }

    @Test
    fun `overlapping activities count once, keeping the one with heart rate`() {
        val plain = ReadinessActivity(ago(300), 30 * 60, "Running")
        val withHr = ReadinessActivity(ago(295), 40 * 60, "Running", avgHr = 150)
        val later = ReadinessActivity(ago(270), 30 * 60, "Walking")
        val empty = ReadinessActivity(ago(100), 0, "Exercise")
        val future = ReadinessActivity(now.plusSeconds(60), 1800, "Running")
        val inputs = map(exercise = listOf(plain, withHr, later, empty, future))
        // The zero-length and future activities are dropped as well.
        assertEquals(listOf(withHr, later), inputs.activities)
        // With exercise reported available, activitiesAvailable holds.
        assertTrue(inputs.activitiesAvailable)
    }
}
