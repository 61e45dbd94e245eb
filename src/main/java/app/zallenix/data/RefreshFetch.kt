package app.zallenix.data

import app.zallenix.backend.CoachSnapshot

// Drain pending items (recording the dropped ones in refused), then fetch the latest snapshot.
fun AppViewModel.drainAndFetch(refused: kotlin.jvm.internal.Ref.ObjectRef<List<String>>): kotlin.Result<CoachSnapshot> {
    // refused is set only when drain succeeds and stays set if fetch then fails.
    return try { refused.element = backend.drain().dropped; kotlin.Result.success(backend.fetch()) } catch (e: Throwable) { kotlin.Result.failure(e) }
}
