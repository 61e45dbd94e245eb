package app.zallenix.components

import app.zallenix.core.Step
import app.zallenix.core.Step.Kind
import app.zallenix.core.Units
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WorkoutPartsTest {
    @Test
    fun `the shape unrolls repeats into bars as wide as their share of the time`() {
        val steps = listOf(
            Step.Repeat(2, listOf(Step.Single(Kind.RUN, 60), Step.Single(Kind.WALK, 90))),
            Step.Single(Kind.WALK, 300),
        )
        val bars = shapeBars(steps)
        assertEquals(listOf(Kind.RUN, Kind.WALK, Kind.RUN, Kind.WALK, Kind.WALK), bars.map { it.kind })
        assertEquals(listOf(0.1f, 0.15f, 0.1f, 0.15f, 0.5f), bars.map { it.weight })
    }

    @Test
    fun `a step shows its distance before its time, and its targets when it has any`() {
        Units.miles = false
        assertEquals("400 m", stepAmount(Step.Single(Kind.FAST, 90, distanceMeters = 400)))
        assertEquals("1:30", stepAmount(Step.Single(Kind.FAST, 90)))
        val targeted = Step.Single(Kind.EASY, 600, hr = 130..145, paceSecondsPerKm = 330..360)
        assertEquals("130–145 bpm · 5:30–6:00 /km", stepTargets(targeted))
        assertNull(stepTargets(Step.Single(Kind.WALK, 60)))
    }
}
