package app.zallenix.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HistoryLoad(
    private val model: AppViewModel,
    private val current: AppState,
    private val fromStart: Boolean,
) {
    suspend fun load() {
        // The cursor is the last loaded run's start; null requests the first page.
        val before = if (fromStart) null else current.history.lastOrNull()?.start?.toString()
        val page = withContext(Dispatchers.IO) { RunsPageFetch(model, before).fetch() }
        model.update {
            // A failed fetch keeps the existing history and only clears loading.
            if (page == null) {
                copy(loading = false)
            } else {
                copy(loading = false, history = if (fromStart) page.first else history + page.first, hasMore = page.second)
            }
        }
    }
}
