/*
 * Loads one page of run history off the main thread and merges it into state, restarting or
 * appending by fromStart.
 */
package app.zallenix.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HistoryLoad(
    private val model: AppViewModel,
    private val current: AppState,
    private val fromStart: Boolean,
) {
    suspend fun load() {
        // The paging cursor is the last loaded run's start; null, also for empty history, requests
        // the first page.
        val before = if (fromStart) null else current.history.lastOrNull()?.start?.toString()
        val page = withContext(Dispatchers.IO) { RunsPageFetch(model, before).fetch() }
        model.update {
            // A failed fetch only clears historyLoading.
            if (page == null) {
                it.copy(historyLoading = false)
            } else {
                it.copy(historyLoading = false, history = if (fromStart) page.first else it.history + page.first, historyMore = page.second)
            }
        }
    }
}
