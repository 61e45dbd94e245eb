package app.zallenix.core

import java.time.Instant

/** Turns a phone-tracked run into the shared `Run` model. */
object TrackedRun {
    /**
     * The id is built from the start millisecond alone. Heart rate stays null, the route fills
     * route and laps stay empty.
     */
    fun build(
        start: Instant,
        title: String,
        segments: List<TimedSegment>,
        elapsedSeconds: Int,
        meters: Double,
        route: List<Point>,
    ): Run =
        Run(
            id = "phone-${start.toEpochMilli()}",
            start = start,
            seconds = elapsedSeconds,
            meters = meters,
            avgHr = null,
            maxHr = null,
            ascent = null,
            workout = title,
            laps = emptyList(),
            runningSeconds = RunTimeline.runningSecondsAt(segments, elapsedSeconds),
            longestRunning = RunTimeline.longestRunningBlockAt(segments, elapsedSeconds),
            hrRise = null,
            route = route,
        )
}
