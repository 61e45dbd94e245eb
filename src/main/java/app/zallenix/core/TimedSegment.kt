package app.zallenix.core

/** One timed segment of a workout timeline. */
data class TimedSegment(
    val kind: Step.Kind,
    val seconds: Int,
    val startsAt: Int,
    val label: String,
    val meters: Int? = null,
    val pace: IntRange? = null,
)
