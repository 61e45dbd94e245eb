package app.zallenix.data

import app.zallenix.backend.CoachSnapshot

// Drain pending items (adding the dropped ones to refused), then fetch the latest snapshot.
fun AppViewModel.drainAndFetch(refused: MutableList<String>): kotlin.Result<CoachSnapshot> {
    // refused grows only when drain succeeds and keeps them if fetch then fails.
    return try { refused += backend.drain().dropped; kotlin.Result.success(backend.fetch()) } catch (e: Throwable) { kotlin.Result.failure(e) }
}
