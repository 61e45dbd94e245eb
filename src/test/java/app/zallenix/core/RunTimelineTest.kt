/*
 * Checks how RunTimeline turns steps into timed segments and reads them at a given elapsed second.
 * RunTimeline.of unrolls repeats, drops legs with neither time nor distance, gives distance legs a
 * time and gives each segment a start. positionAt, runningSecondsAt and longestRunningBlockAt then
 * query that segment list, so every check builds segments first and asks about them second.
 */
package app.zallenix.core

import app.zallenix.core.Step.Kind.EASY
import app.zallenix.core.Step.Kind.FAST
import app.zallenix.core.Step.Kind.RUN
import app.zallenix.core.Step.Kind.WALK
import app.zallenix.core.Step.Kind.WARMUP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
        // 75 s falls in the walk leg spanning 60 to 120 s, so index 1 with 120 - 75 = 45 s left.
        assertEquals(1, at.index)
        assertEquals(45, at.secondsLeft)
    }

    @Test
    fun emptyLegsAreDroppedAndDistanceLegsTimed() {
        val segments = RunTimeline.of(
            listOf(
                Step.Single(WARMUP, 0),
                Step.Single(FAST, 0, distanceMeters = 400, instruction = "400 m fast"),
                Step.Single(WALK, 90),
            ),
        )
        // The zero-second warmup is gone, the 400 m leg is given 180 s, and the walk starts where
        // that leg ends.
        assertEquals(listOf(0 to 180, 180 to 90), segments.map { it.startsAt to it.seconds })
        assertEquals(listOf("400 m fast", "Walk"), segments.map { it.label })
        assertEquals(270, RunTimeline.totalSeconds(segments))
    }

    @Test
    fun positionsAtTheEdges() {
        val segments = RunTimeline.of(listOf(Step.Single(RUN, 60), Step.Single(WALK, 60)))
        val before = RunTimeline.positionAt(segments, -5)
        // Before the start the first leg still holds, and the seconds left count from the elapsed
        // value: 60 - (-5) = 65.
        assertEquals(0 to 65, before.index to before.secondsLeft)
        val boundary = RunTimeline.positionAt(segments, 60)
        // A leg's start second belongs to that leg, not to the one before it.
        assertEquals(1 to 60, boundary.index to boundary.secondsLeft)
        val end = RunTimeline.positionAt(segments, 120)
        // Past the last leg the index equals the segment count.
        assertEquals(2, end.index)
        assertTrue(end.finished)
        assertNull(end.segment)
        assertTrue(RunTimeline.positionAt(emptyList(), 0).finished)
    }

    @Test
    fun runningTotalsCountRunningLegsOnly() {
        val steps = listOf(
            Step.Single(RUN, 60), Step.Single(EASY, 60), Step.Single(WALK, 30), Step.Single(RUN, 200),
        )
        val segments = RunTimeline.of(steps)
        // EASY counts as running: 60 s of run plus 30 s of easy at 90 s, in one unbroken block.
        assertEquals(90 to 90, totals(segments, 90))
        // A walk ends the block: 120 s before it, 50 s after.
        assertEquals(170 to 120, totals(segments, 200))
        // Every leg but the walk counts, 60 + 60 + 200 = 320, and the longest block is the final
        // 200 s run.
        assertEquals(320 to 200, totals(segments, 1_000))
        assertEquals(320, steps.runningSeconds)
    }

    private fun totals(segments: List<TimedSegment>, elapsed: Int) =
        RunTimeline.runningSecondsAt(segments, elapsed) to RunTimeline.longestRunningBlockAt(segments, elapsed)
}
