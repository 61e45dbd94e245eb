package app.zallenix.data

import kotlinx.coroutines.flow.FlowCollector

/** Surfaces why the backend refused, as a message built from the given reasons. */
internal class RefusedCollector(private val model: AppViewModel) : FlowCollector<List<String>> {
    /**
     * An empty reason list still goes to refusedMessage and gets reported.
     */
    override suspend fun emit(value: List<String>) {
        model.report(model.refusedMessage(value))
    }
}
