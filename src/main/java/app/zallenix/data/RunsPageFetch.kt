/*
 * Fetches runs before a cursor with a more-pages flag; any failure yields null.
 */
package app.zallenix.data

import app.zallenix.core.Run

internal class RunsPageFetch(private val model: AppViewModel, private val before: String?) {
    suspend fun fetch(): Pair<List<Run>, Boolean>? {
        return runCatching { model.backend.runs(before) }.getOrNull()
    }
}
