package app.zallenix.data

import app.zallenix.backend.ApiFailure
import app.zallenix.core.Run

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the run's route as GPX and hands the bytes to [done]; a failure is reported
 * to the user instead.
 */
internal class ExportGpxTask(
    private val model: AppViewModel,
    private val run: Run,
    private val done: (ByteArray) -> Unit,
) {
    suspend fun export() {
        // Only the fetch runs on IO; done and report run in the caller's context.
        withContext(Dispatchers.IO) { GpxRouteFetch(model, run).fetch() }
            .onSuccess(done)
            .onFailure {
                // Only the no_route API code means no route; other failures read as connectivity.
                model.report(
                    if (it is ApiFailure && it.code == "no_route") {
                        "This run has no route to export"
                    } else {
                        "Couldn't get the route. Check your connection and try again."
                    },
                )
            }
    }
}
