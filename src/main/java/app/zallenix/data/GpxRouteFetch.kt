/*
 * Fetches a run's GPX route, returning any thrown failure inside the Result.
 */
package app.zallenix.data

import app.zallenix.core.Run

internal class GpxRouteFetch(private val model: AppViewModel, private val run: Run) {
    suspend fun fetch(): kotlin.Result<ByteArray> {
        return runCatching { model.backend.gpx(run.id) }
    }
}
