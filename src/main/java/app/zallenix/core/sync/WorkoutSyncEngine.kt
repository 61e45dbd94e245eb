/*
 * Keeps a ledger of workout transfers for one target in step with a planned list of workouts and a
 * remote. reconcile first walks the target's ledger entries, refreshing pending ones from the
 * remote, cancelling or annotating entries that are no longer planned and dropping old finished
 * ones. It then compares each planned workout's digest with its prior entry and submits a new
 * request only when the content changed or the prior entry was cancelled. retry marks a failed or
 * uncertain entry CANCELLED so the next reconcile resubmits it.
 */
package app.zallenix.core.sync

import android.os.RemoteException
import java.time.LocalDate
import java.util.UUID

class WorkoutSyncEngine(
    private val ledger: SyncLedger,
    private val newId: () -> String = { UUID.randomUUID().toString() }
) {
    fun reconcile(
        target: SyncTarget,
        desired: List<PreparedWorkout>,
        today: LocalDate,
        remote: WorkoutRemote
    ) {
        // Keys must be unique, since associateBy and the per-key lookup below keep only one entry
        // per key.
        require(desired.map { it.remoteKey }.distinct().size == desired.size)
        // A remote without upload support may only be reconciled with an empty plan, which then
        // only tidies the ledger.
        require(remote.capabilities.uploadWorkouts || desired.isEmpty())
        val desiredByKey = desired.associateBy { it.remoteKey }

        for (existing in ledger.entries().filter { it.target == target.key }) {
            var entry = existing
            if (entry.state in pending) {
                // A pending transfer whose status cannot be read, or whose status call fails,
                // becomes UNCERTAIN instead of staying pending.
                val live = try {
                    remote.status(entry.request)
                } catch (e: RemoteException) {
                    null
                } ?: TransferResult(
                    TransferState.UNCERTAIN,
                    "Result unavailable"
                )
                // The live state and error replace the stored ones, while the note is kept.
                entry = entry.copy(state = live.state, error = live.error)
                ledger.put(entry)
            }

            val current = desiredByKey[entry.remoteKey]
            // The state returned by cancel is stored, so the checks below see it.
            if (current == null && entry.state == TransferState.QUEUED && remote.capabilities.cancelQueued) {
                val cancelled = remote.cancel(entry.request)
                entry = entry.copy(state = cancelled.state, error = cancelled.error)
                ledger.put(entry)
            }
            if (current == null &&
                entry.state in setOf(
                    TransferState.TRANSFERRED,
                    TransferState.TRANSFERRING,
                    TransferState.UNCERTAIN
                )
            ) {
                entry = entry.copy(note = "Removed from the plan. The copy on your watch may remain.")
                ledger.put(entry)
            }
            // Old finished entries that are no longer planned are dropped from the ledger.
            if (entry.date < today.minusDays(14) &&
                entry.state in terminal &&
                entry.state != TransferState.UNCERTAIN &&
                current == null
            ) {
                // Dropping is strict, so an entry dated 15 days before today goes and one dated
                // exactly 14 days before stays.
                remote.forget(entry.request)
                ledger.remove(entry)
            }
        }

        desired.forEach { workout ->
            val hash = workoutDigest(workout.bytes)
            // The ledger is read again because the first pass may have changed or removed this
            // entry.
            val prior = ledger.entries().firstOrNull {
                it.target == target.key && it.remoteKey == workout.remoteKey
            }
            // Unchanged content is not resent, and only its date and note are refreshed. A
            // CANCELLED entry with the same hash falls through and is submitted again.
            if (prior?.hash == hash && prior.state != TransferState.CANCELLED) {
                if (prior.note.isNotEmpty() || prior.date != workout.date) {
                    ledger.put(prior.copy(date = workout.date, note = ""))
                }
                return@forEach
            }

            var old = prior
            if (old?.state == TransferState.QUEUED && remote.capabilities.cancelQueued) {
                val cancelled = remote.cancel(old.request)
                old = old.copy(state = cancelled.state, error = cancelled.error)
                ledger.put(old)
            }
            // If the cancel result is still pending, the replacement waits for a later reconcile.
            if (old?.state in pending) {
                ledger.put(old!!.copy(note = "Waiting for the previous transfer."))
                return@forEach
            }
            if (old?.state == TransferState.UNCERTAIN) {
                ledger.put(old.copy(note = "Check the watch before sending the replacement."))
                return@forEach
            }
            old?.let { remote.forget(it.request) }

            var entry = SyncEntry(
                target.key,
                workout.remoteKey,
                workout.date,
                newId(),
                hash,
                TransferState.SUBMITTING
            )
            // The entry is stored as SUBMITTING before submit, so if submit throws, a pending
            // entry remains for the next reconcile to check.
            ledger.put(entry)
            val submitted = remote.submit(entry.request, workout)
            entry = entry.copy(state = submitted.state, error = submitted.error)
            ledger.put(entry)
        }
    }

    // Returns false while the remote reports the request as pending, or when the entry is neither
    // FAILED nor UNCERTAIN.
    fun retry(entry: SyncEntry, remote: WorkoutRemote): Boolean {
        val live = remote.status(entry.request)
        // A null status is not in pending, so the retry goes ahead.
        if (live?.state in pending) return false
        if (entry.state !in setOf(TransferState.FAILED, TransferState.UNCERTAIN)) return false
        remote.forget(entry.request)
        ledger.put(entry.copy(state = TransferState.CANCELLED, error = "", note = ""))
        return true
    }

    companion object {
        val pending = setOf(
            TransferState.SUBMITTING,
            TransferState.QUEUED,
            TransferState.TRANSFERRING
        )
        /**
         * UNCERTAIN counts as terminal here but is still excluded from the age-based removal in
         * reconcile.
         */
        val terminal = setOf(
            TransferState.TRANSFERRED,
            TransferState.FAILED,
            TransferState.UNCERTAIN,
            TransferState.CANCELLED
        )
    }
}
