/*
 * Holds a position on a workout timeline: segment index, segment, seconds remaining, finished
 * flag.
 */
package app.zallenix.core

data class TimelinePosition(
    val index: Int,
    val segment: TimedSegment?,
    val secondsLeft: Int,
    val finished: Boolean,
)
