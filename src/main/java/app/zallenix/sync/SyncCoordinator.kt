/*
 * Runs watch sync for the whole process through one shared instance that publishes a SyncStatus
 * flow for the UI. Every suspending operation runs on the IO dispatcher under one mutex, so setup
 * changes, imports and syncs never interleave, and each one ends by replacing the status snapshot.
 * A sync imports recorded activities from the provider into the backend, then fetches planned
 * workouts from the server and lets WorkoutSyncEngine send them over a provider connection, with
 * results kept in the file ledger. The summary message is built by counting ledger entries for the
 * current target.
 */
package app.zallenix.sync

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.zallenix.analytics.Analytics
import app.zallenix.backend.Backend
import app.zallenix.backend.DevClock
import app.zallenix.backend.OutboxWorker
import app.zallenix.backend.array
import app.zallenix.backend.number
import app.zallenix.backend.text
import app.zallenix.core.sync.PreparedWorkout
import app.zallenix.core.sync.SyncEntry
import app.zallenix.core.sync.TransferState
import app.zallenix.core.sync.WorkoutSyncEngine
import app.zallenix.data.RunRepository
import app.zallenix.data.fitContentId
import app.zallenix.sync.gadgetbridge.GadgetbridgeProvider
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.jsonObject

class SyncCoordinator private constructor(private val context: Context) {
    val preferences = SyncPreferences(context)
    private val repository = RunRepository(context)
    private val backend = Backend.get(context)
    /**
     * The ledger file sits in the app's private files directory and is read both by the engine
     * during sync and by every snapshot.
     */
    private val ledger = FileSyncLedger(File(context.filesDir, "training-sync.json"))
    /**
     * Providers are keyed by id; provider and authorizationIntent use getValue, so an unknown id
     * throws, while sync looks one up with [] and returns false instead.
     */
    private val providers: Map<String, TrainingProvider> = listOf(GadgetbridgeProvider(context)).associateBy { it.id }
    private val mutable = MutableStateFlow(snapshot())
    val status: StateFlow<SyncStatus> = mutable.asStateFlow()
    /**
     * Mutex is not reentrant, so code already holding it must call selectLocked rather than
     * select, or it would suspend forever.
     */
    private val mutex = Mutex()

    fun provider(id: String) = providers.getValue(id)
    fun authorizationIntent(id: String) = providers.getValue(id).authorizationIntent()

    suspend fun approved(id: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                val devices = provider(id).devices()
                mutable.value = snapshot(
                    if (devices.isEmpty()) "No approved watch found. Check access in Gadgetbridge."
                    else "Choose your watch."
                ).copy(devices = devices)
                // Only a single device is selected automatically, which replaces the "Choose your
                // watch." message; with several, the UI calls select.
                if (devices.size == 1) selectLocked(devices.single())
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                mutable.value = snapshot("Couldn't read your watches. Try approving access again.")
            }
        }
    }

    suspend fun select(device: SyncDevice) = withContext(Dispatchers.IO) { mutex.withLock { selectLocked(device) } }

    /**
     * The caller must already hold the mutex.
     */
    private fun selectLocked(device: SyncDevice) {
        preferences.select(device)
        mutable.value = snapshot("Automatic sync enabled")
        SyncScheduling.schedule(context)
    }

    suspend fun disable() = withContext(Dispatchers.IO) {
        mutex.withLock {
            preferences.disable()
            SyncScheduling.cancel(context)
            mutable.value = snapshot(
                "Automatic sync is off. Jobs already queued in Gadgetbridge may still transfer; revoke access there to stop them."
            )
        }
    }

    suspend fun chooseFolder(uri: Uri) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // The folder is read again on later syncs, so its read access is kept.
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            preferences.folder = uri.toString()
            // Remembered sources are cleared so files in the new folder are scanned as unknown on
            // the next sync.
            preferences.clearSources()
            mutable.value = snapshot("Run folder connected")
            SyncScheduling.schedule(context)
        }
    }

    suspend fun forgetFolder() = withContext(Dispatchers.IO) {
        mutex.withLock {
            preferences.folder = null
            mutable.value = snapshot("Run folder disconnected")
        }
    }

    /**
     * Runs outside the mutex because it only reschedules work.
     */
    fun planChanged() = SyncScheduling.schedule(context)

    suspend fun importFit(bytes: ByteArray): Boolean = withContext(Dispatchers.IO) {
        // chosen = true skips the duplicate check, so a file the user picks is always sent, even
        // if its content id was imported before.
        mutex.withLock { importRecording(fitContentId(bytes), bytes, chosen = true) }
    }

    /**
     * Automatic imports skip content ids already recorded. The id is saved only after
     * backend.importFit returns, so if that call throws, the recording stays unrecorded and is
     * tried again on a later scan.
     */
    private fun importRecording(id: String, bytes: ByteArray, chosen: Boolean = false): Boolean {
        if (!chosen && id in repository.imported()) return false
        backend.importFit(bytes, chosen)
        repository.saveImported(repository.imported() + id)
        OutboxWorker.schedule(context)
        return true
    }

    private fun serverWorkouts(): List<PreparedWorkout>? {
        // Any request failure gives null, which makes sync skip reconciling rather than pass an
        // empty plan. Errors while parsing or downloading an entry are not caught here and reach
        // sync's outer catch.
        val response = runCatching { backend.api.get("/functions/v1/workouts") }.getOrNull() ?: return null
        return response.array("workouts").map { it.jsonObject }.map { workout ->
            PreparedWorkout(
                "slot-${workout.number("slot")}",
                LocalDate.parse(workout.text("date")),
                backend.api.download(workout.text("href")!!),
            )
        }
    }

    suspend fun sync(retry: SyncEntry? = null, fetchActivities: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            // No chosen target, or sync turned off, counts as success rather than failure.
            val target = preferences.target ?: return@withContext true // nothing chosen → nothing to do yet
            if (!preferences.enabled) return@withContext true
            val provider = providers[target.provider] ?: return@withContext false
            mutable.value = snapshot("Syncing…").copy(syncing = true)
            var imported = 0
            var activityFailures = 0
            try {
                if (fetchActivities) provider.requestActivities(target)
                try {
                    // Known sources from earlier scans are passed in. Each source id is remembered
                    // after its callback, even when the activity had an error or its content was
                    // already imported; only an exception from importRecording skips that step.
                    provider.activitySource(target, preferences.folder?.let(Uri::parse))?.let { source ->
                        activityFailures = source.scan(preferences.knownSources()) { activity ->
                            if (activity.error == null && activity.bytes?.let { importRecording(activity.contentId, it) } == true) imported++
                            preferences.rememberSource(activity.sourceId)
                        }.failures
                    }
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    // A failure of the whole activity step counts as one unreadable file and does
                    // not stop the workout sync below.
                    activityFailures++
                    Analytics.error(cause, "watch_import")
                }
                val today = DevClock.today()
                val workouts = serverWorkouts()
                // use closes the connection even when retry or reconcile throws.
                provider.open(target).use { connection ->
                    val engine = WorkoutSyncEngine(ledger)
                    if (retry != null) {
                        // A retry entry for another target throws here, which the outer catch
                        // reports as "Sync couldn't finish" and returns false.
                        require(retry.target == target.key)
                        engine.retry(retry, connection)
                    }
                    if (workouts != null) engine.reconcile(target, workouts, today, connection)
                }
                // Settled entries from past days drop out of the summary
                val current = ledger.entries().filter {
                    // For example, a TRANSFERRED entry from yesterday with an empty note is
                    // dropped, while the same entry with a note stays.
                    it.target == target.key && (it.date >= today || it.note.isNotEmpty() || it.state == TransferState.UNCERTAIN || it.state in WorkoutSyncEngine.pending)
                }
                // Buckets may overlap: a pending entry with a note counts both here and in queued.
                val attention = current.count { it.state == TransferState.FAILED || it.state == TransferState.UNCERTAIN || it.note.isNotEmpty() }
                val queued = current.count { it.state in WorkoutSyncEngine.pending }
                val transferred = current.count { it.state == TransferState.TRANSFERRED }
                // For example, 2 transferred, 1 queued and 3 imports read "2 transferred · 1
                // queued · 3 runs imported".
                mutable.value = snapshot(
                    "$transferred transferred · $queued queued" +
                        (if (attention > 0) " · $attention to check" else "") +
                        (if (imported > 0) " · $imported runs imported" else "") +
                        (if (activityFailures > 0) " · $activityFailures files couldn't be read" else "")
                ).copy(lastSynced = Instant.now())
                true
            } catch (cause: CancellationException) {
                // On cancellation the previous message is kept and only the syncing flag is
                // cleared.
                mutable.value = mutable.value.copy(syncing = false)
                throw cause
            } catch (cause: Exception) {
                Analytics.error(cause, "watch_sync")
                // A SecurityException gets an access message; any other failure gets the general
                // retry message.
                mutable.value = snapshot(
                    if (cause is SecurityException) "Access needs attention. Check Gadgetbridge approval and the run folder."
                    else "Sync couldn't finish. Your plan is saved; Bao will try again."
                )
                false
            }
        }
    }

    suspend fun resetData(action: () -> Unit) = withContext(Dispatchers.IO) {
        mutex.withLock {
            preferences.disable()
            SyncScheduling.cancel(context)
            preferences.clearSources()
            // action runs while the lock is held and after scheduling is cancelled, so no sync
            // from this coordinator overlaps it.
            action()
            mutable.value = snapshot("Automatic sync is off")
        }
    }

    /**
     * Preferences are read fresh on each call; with no message, the default depends on whether
     * sync is enabled. If the ledger can't be read, entries is empty.
     */
    private fun snapshot(message: String? = null) = SyncStatus(
        enabled = preferences.enabled,
        target = preferences.target,
        deviceName = preferences.deviceName,
        message = message ?: if (preferences.enabled) "Ready to sync" else "Connect a watch to send your workouts.",
        entries = runCatching { ledger.entries() }.getOrDefault(emptyList()),
        folderConnected = preferences.folder != null,
    )

    companion object {
        @Volatile private var instance: SyncCoordinator? = null
        // Double-checked locking on a volatile field creates at most one instance, built from the
        // application context so it outlives any activity.
        fun get(context: Context): SyncCoordinator = instance ?: synchronized(this) {
            instance ?: SyncCoordinator(context.applicationContext).also { instance = it }
        }
    }
}
