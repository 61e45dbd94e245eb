package app.zallenix.tracking

import app.zallenix.core.Point
import app.zallenix.core.TimedSegment
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** In-process holder of the latest [TrackerSnapshot]. */
object TrackerHub {
    private val mutable = MutableStateFlow(TrackerSnapshot())
    val state: StateFlow<TrackerSnapshot> = mutable.asStateFlow()

    // Persistence bookkeeping shared through this object.
    var lastFix: Point? = null
    var pending: Pair<String, List<TimedSegment>>? = null

    fun publish(snapshot: TrackerSnapshot) { mutable.value = snapshot }

    /**
     * Clears pending and the published snapshot, but leaves lastFix as it was.
     */
    fun reset() {
        pending = null
        mutable.value = TrackerSnapshot()
    }
}

/** What the tracker shows: the countdown, where the run is on its timeline, and the route. */
data class TrackerSnapshot(
    /** True from the start of the countdown until the run is saved or discarded. */
    val active: Boolean = false,
    val title: String = "",
    val segments: List<TimedSegment> = emptyList(),
    /** Seconds left before the start; 0 once the run is under way. */
    val countdown: Int = 0,
    /** When the first segment began; null during the countdown. */
    val startedAt: Instant? = null,
    val elapsed: Int = 0,
    /** Index into [segments] of the current one; segments.size once past the end. */
    val index: Int = 0,
    val secondsLeft: Int = 0,
    val finished: Boolean = false,
    val meters: Double = 0.0,
    val route: List<Point> = emptyList(),
    /** The latest fix, also before the start. */
    val here: Point? = null,
) {
    val current: TimedSegment? get() = segments.getOrNull(index)
    val next: TimedSegment? get() = segments.getOrNull(index + 1)
}
