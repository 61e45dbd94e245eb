package app.zallenix.core

import java.time.Instant

/** Turns a phone-tracked run into the shared `Run` model. */
object TrackedRun {
    /**
     * The digest is built from the start millisecond alone. Heart rate and calories stay null, and
     * the route fills gpsPoints while points stays empty.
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
            digest = "phone-${start.toEpochMilli()}",
            start = start,
            activeSeconds = elapsedSeconds,
            meters = meters,
            calories = null,
            avgHr = null,
            maxHr = null,
            name = title,
            points = emptyList(),
            runningSeconds = RunTimeline.runningSecondsAt(segments, elapsedSeconds),
            longestRunningBlockSeconds = RunTimeline.longestRunningBlockAt(segments, elapsedSeconds),
            currentSegmentIndex = null,
            gpsPoints = route,
        )
}
