/*
 * Drives WorkoutSyncEngine.reconcile against an in-memory ledger and watch to check when planned
 * workouts are sent, resent, held back, cancelled or forgotten. Each sync passes the full list of
 * planned workouts for one target. The engine matches them to ledger entries by remote key and
 * byte digest, polls the watch for each known request, and writes the outcome back to the ledger.
 * Tests steer the watch by editing its jobs map between syncs. They then assert on what was
 * submitted or forgotten, and on each entry's state, request, note and error.
 */
package app.zallenix.core.sync

import android.os.RemoteException
import app.zallenix.core.sync.TransferState.CANCELLED
import app.zallenix.core.sync.TransferState.FAILED
import app.zallenix.core.sync.TransferState.QUEUED
import app.zallenix.core.sync.TransferState.TRANSFERRED
import app.zallenix.core.sync.TransferState.UNCERTAIN
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WorkoutSyncEngineTest {
    /** Keyed like the app's file ledger: put replaces by target and remote key, remove goes by request. */
    private class MemoryLedger : SyncLedger {
        /**
         * The ledger's contents, which the tests read directly through the entry helper.
         */
        val list = mutableListOf<SyncEntry>()
        override fun put(entry: SyncEntry) {
            list.removeAll { it.target == entry.target && it.remoteKey == entry.remoteKey }
            list += entry
        }
        override fun entries() = list.toList()
        override fun remove(entry: SyncEntry) {
            list.removeAll { it.target == entry.target && it.request == entry.request }
        }
    }

    /** A watch holding jobs by request; a job it does not know has no status. */
    private class FakeWatch(cancelQueued: Boolean = false) : WorkoutRemote {
        override val capabilities = SyncCapabilities(uploadWorkouts = true, cancelQueued = cancelQueued)
        val jobs = mutableMapOf<String, TransferState>()
        val submitted = mutableListOf<String>()
        val forgotten = mutableListOf<String>()
        /**
         * The state every new submission takes; tests set it to FAILED to make the watch reject
         * sends.
         */
        var accept = QUEUED
        override fun submit(request: String, workout: PreparedWorkout): TransferResult {
            submitted += request
            jobs[request] = accept
            return TransferResult(accept)
        }
        var unreachable = false
        /**
         * Returns null for a request the watch does not hold and throws while unreachable, the two
         * cases the engine records as UNCERTAIN.
         */
        override fun status(request: String) =
            if (unreachable) throw RemoteException("watch gone") else jobs[request]?.let { TransferResult(it) }
        override fun cancel(request: String): TransferResult {
            // Only a queued job can be cancelled, and an unknown request answers UNCERTAIN.
            if (jobs[request] == QUEUED) jobs[request] = CANCELLED
            return TransferResult(jobs[request] ?: UNCERTAIN)
        }
        override fun forget(request: String) {
            forgotten += request
            jobs.remove(request)
        }
    }

    private val today = LocalDate.of(2025, 5, 1)
    private val target = SyncTarget("gadgetbridge", "", "watch")
    private val ledger = MemoryLedger()
    private var ids = 0
    /**
     * Request ids come from a counter the test owns, so they run r1, r2 and onward across every
     * watch used in one test.
     */
    private val engine = WorkoutSyncEngine(ledger) { "r${++ids}" }
    private val monday = PreparedWorkout("mon", today, byteArrayOf(1))
    private val changed = monday.copy(bytes = byteArrayOf(2))

    private fun FakeWatch.sync(vararg workouts: PreparedWorkout) = engine.reconcile(target, workouts.toList(), today, this)
    /**
     * Exactly one ledger entry per remote key is expected, and single fails otherwise.
     */
    private fun entry(key: String = "mon") = ledger.list.single { it.remoteKey == key }

    @Test
    fun sendsOnceAndResendsOnlyChangedBytes() {
        val watch = FakeWatch()
        watch.sync(monday)
        assertEquals(QUEUED to workoutDigest(monday.bytes), entry().state to entry().hash)
        // The watch now reports the first request as delivered.
        watch.jobs["r1"] = TRANSFERRED
        // Only the date changes, so nothing is sent, and the entry takes the new date and the
        // refreshed state.
        watch.sync(monday.copy(date = today.plusDays(1)))
        assertEquals(TRANSFERRED to today.plusDays(1), entry().state to entry().date)
        // New bytes give a new digest, so the delivered copy is forgotten on the watch and r2 is
        // sent in its place.
        watch.sync(changed)
        assertEquals(listOf("r1", "r2"), watch.submitted)
        assertEquals(listOf("r1"), watch.forgotten)
        assertEquals("r2", entry().request)
    }

    @Test
    fun aChangedWorkoutWaitsWhileTheOldCopyIsPendingOrUncertain() {
        val slow = FakeWatch()
        slow.sync(monday)
        // Without cancelQueued the watch cannot withdraw r1, so the changed bytes wait.
        slow.sync(changed)
        assertEquals(listOf("r1"), slow.submitted)
        assertEquals("Waiting for the previous transfer.", entry().note)

        // A status that cannot be read turns the pending copy uncertain.
        slow.jobs.clear()
        slow.sync(changed)
        assertEquals(UNCERTAIN to "Result unavailable", entry().state to entry().error)
        assertEquals("Check the watch before sending the replacement.", entry().note)
        assertEquals(listOf("r1"), slow.submitted)

        ledger.list.clear()
        val cancelling = FakeWatch(cancelQueued = true)
        cancelling.sync(monday)
        // With cancelQueued, the pending r2 is cancelled and forgotten and r3 is sent at once. The
        // ids continue from the first half because the counter is shared.
        cancelling.sync(changed)
        assertEquals(listOf("r2", "r3"), cancelling.submitted)
        assertEquals(listOf("r2"), cancelling.forgotten)
        assertEquals(QUEUED to "r3", entry().state to entry().request)

        // So does a status call that fails.
        ledger.list.clear()
        val gone = FakeWatch()
        gone.sync(monday)
        gone.unreachable = true
        gone.sync(changed)
        assertEquals(UNCERTAIN to "Result unavailable", entry().state to entry().error)
    }

    @Test
    fun workoutsLeavingThePlanAreCancelledNotedOrDropped() {
        val watch = FakeWatch(cancelQueued = true)
        // Seeds the ledger and the watch with the same state for one request, and a negative
        // daysAgo puts the day in the future.
        fun put(key: String, state: TransferState, daysAgo: Long, on: SyncTarget = target) {
            ledger.put(SyncEntry(on.key, key, today.minusDays(daysAgo), "$key-1", workoutDigest(byteArrayOf(1)), state))
            watch.jobs["$key-1"] = state
        }
        put("queued", QUEUED, -1)
        put("sent", TRANSFERRED, 1)
        put("old", FAILED, 15)
        put("unsure", UNCERTAIN, 30)
        put("elsewhere", FAILED, 30, SyncTarget("gadgetbridge", "", "other"))
        // An empty plan, so every entry of this target has left it.
        watch.sync()

        val removed = "Removed from the plan. The copy on your watch may remain."
        // The queued copy is withdrawn, while delivered and uncertain copies stay and are only
        // noted.
        assertEquals(CANCELLED, entry("queued").state)
        assertEquals(removed, entry("sent").note)
        assertEquals(removed, entry("unsure").note)
        assertEquals(UNCERTAIN, entry("unsure").state)
        // The failed entry from 15 days ago is dropped from the ledger and forgotten on the watch,
        // the only forget of this sync.
        assertTrue(ledger.list.none { it.remoteKey == "old" })
        // Entries of another target are untouched.
        assertEquals(FAILED, entry("elsewhere").state)
        assertEquals(listOf("old-1"), watch.forgotten)

        // Planned again with the same bytes: the note goes and nothing is resent.
        watch.sync(PreparedWorkout("sent", today.minusDays(1), byteArrayOf(1)))
        assertEquals("", entry("sent").note)
        assertTrue(watch.submitted.isEmpty())
    }

    @Test
    fun retryResendsAFailedTransferOnce() {
        val watch = FakeWatch()
        watch.accept = FAILED
        // A plain sync does not resend a failed transfer.
        watch.sync(monday)
        watch.sync(monday)
        assertEquals(listOf("r1"), watch.submitted)

        // retry cancels the failed entry so that the next sync submits it afresh.
        assertTrue(engine.retry(entry(), watch))
        assertEquals(CANCELLED, entry().state)
        watch.accept = QUEUED
        watch.sync(monday)
        assertEquals(listOf("r1", "r2"), watch.submitted)
        // Nothing to retry while the watch still reports the transfer pending.
        assertFalse(engine.retry(entry().copy(state = FAILED), watch))
    }

    /**
     * Two workouts with the same remote key in one sync are rejected.
     */
    @Test(expected = IllegalArgumentException::class)
    fun remoteKeysMustBeUnique() {
        FakeWatch().sync(monday, changed)
    }
}
