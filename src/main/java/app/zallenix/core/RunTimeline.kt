package app.zallenix.core

/**
 * How a template unrolls into the flat stream of timed segments. Repeats are
 * expanded here, once.
 */
object RunTimeline {

    fun of(steps: List<Step>): List<TimedSegment> {
        val flat = steps.flatMap { step ->
            when (step) {
                is Step.Single -> listOf(step)
                is Step.Repeat -> List(step.times) { step.steps }.flatten()
            }
        }
        val out = mutableListOf<TimedSegment>()
        var cursor = 0
        for (step in flat) {
            val duration = spanSeconds(step)
            // Legs with no length are left out of the timeline.
            if (duration <= 0) continue
            out += TimedSegment(
                kind = step.kind,
                seconds = duration,
                startsAt = cursor,
                label = step.instruction ?: step.kind.label,
                meters = step.distanceMeters,
                pace = step.paceSecondsPerKm,
            )
            // Each kept leg starts where the previous one ended, so start times only grow.
            cursor += duration
        }
        return out
    }

    fun totalSeconds(segments: List<TimedSegment>): Int =
        segments.lastOrNull()?.let { it.startsAt + it.seconds } ?: 0

    /** Where in the stream the given moment lands, and how long is left there. */
    fun positionAt(segments: List<TimedSegment>, elapsed: Int): TimelinePosition {
        val total = totalSeconds(segments)
        // Past the end, index is one beyond the last leg.
        if (segments.isEmpty() || elapsed >= total) {
            return TimelinePosition(index = segments.size, segment = null, secondsLeft = 0, finished = true)
        }
        // The last leg starting at or before elapsed holds it: 75 s over two 60 s legs gives index
        // 1 with 45 left. Negative elapsed falls to the first.
        val index = segments.indexOfLast { it.startsAt <= elapsed }.coerceAtLeast(0)
        val segment = segments[index]
        return TimelinePosition(
            index = index,
            segment = segment,
            secondsLeft = segment.startsAt + segment.seconds - elapsed,
            finished = false,
        )
    }

    /** Seconds of running legs covered by [elapsed], summed over [segments]. */
    fun runningSecondsAt(segments: List<TimedSegment>, elapsed: Int): Int =
        segments.filter { it.kind.running }.sumOf { it.secondsSoFar(elapsed) }

    /** The longest unbroken run of running legs at that moment. */
    fun longestRunningBlockAt(segments: List<TimedSegment>, elapsed: Int): Int {
        var best = 0
        var current = 0
        for (segment in segments) {
            val countedOf = segment.secondsSoFar(elapsed)
            if (segment.kind.running) {
                current += countedOf
                best = maxOf(best, current)
            } else {
                // Any non-running leg ends the block, even one not yet reached.
                current = 0
            }
        }
        return best
    }

    /**
     * Legs not yet begun give 0, finished ones their full length.
     */
    private fun TimedSegment.secondsSoFar(elapsed: Int): Int =
        (minOf(elapsed, startsAt + seconds) - startsAt).coerceAtLeast(0)

    // A leg with no duration is timed from its distance at a fixed rate.
    private const val DISTANCE_SECONDS_PER_METRE = 0.45

    private fun spanSeconds(step: Step.Single): Int {
        if (step.seconds > 0) return step.seconds
        // With no distance either, this is 0 and the leg is dropped; 400 m gives 180 s.
        return ((step.distanceMeters ?: 0) * DISTANCE_SECONDS_PER_METRE).toInt()
    }
}
