package app.zallenix.tracking

import app.zallenix.core.Point
import app.zallenix.core.TimedSegment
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
