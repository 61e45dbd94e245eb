package app.zallenix.core

import org.junit.Assert.assertEquals
import org.junit.Test

class RunTimelineTest {
    @Test
    fun repeatsUnrollAndPositionsLandInTheirLeg() {
        val steps = listOf(
            Step.Repeat(2, listOf(Step.Single(Step.Kind.RUN, 60), Step.Single(Step.Kind.WALK, 60))),
        )
        val segments = RunTimeline.of(steps)
        assertEquals(4, segments.size)
        assertEquals(listOf(0, 60, 120, 180), segments.map { it.startsAt })
        val at = RunTimeline.positionAt(segments, 75)
        assertEquals(1, at.index)
        assertEquals(45, at.secondsLeft)
    }
}
