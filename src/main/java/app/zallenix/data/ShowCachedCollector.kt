package app.zallenix.data

import kotlinx.coroutines.flow.FlowCollector

/** Each emission re-paints the cached state. */
internal class ShowCachedCollector(private val model: AppViewModel) : FlowCollector<Unit> {
    /**
     * The emitted value carries nothing; every emission repaints the same cached state.
     */
    override suspend fun emit(value: Unit) {
        model.showCached()
    }
}
