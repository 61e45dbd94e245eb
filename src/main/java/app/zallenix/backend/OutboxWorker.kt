package app.zallenix.backend

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.withContext

/**
 * Background retry of the outbox, so pending writes still reach the server
 * when the app isn't open. Runs only with a network connection.
 */
class OutboxWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val backend = Backend.get(applicationContext)
        // Signed out counts as success, so no retry; entries wait for the next schedule().
        if (!backend.signedIn) return@withContext Result.success()
        val outcome = backend.drain()
        // No replay: codes emitted while nothing collects are not kept.
        if (outcome.dropped.isNotEmpty()) refused.tryEmit(outcome.dropped)
        // Backoff is exponential from 30 seconds, so 30, 60, 120 seconds and on.
        if (outcome.stopped) return@withContext Result.retry()
        // Keep the screen fresh after background-delivered writes.
        runCatching { backend.fetch() }.onSuccess { updated.tryEmit(Unit) }
        Result.success()
    }

    companion object {
        private val updated = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
        private val refused = MutableSharedFlow<List<String>>(extraBufferCapacity = 4)

        /** Emits after a background drain and a successful fetch. */
        val snapshotUpdated: SharedFlow<Unit> = updated

        /** Error codes of writes the drain dropped as refused. */
        val writesRefused: SharedFlow<List<String>> = refused

        fun schedule(context: Context) {
            val request = OneTimeWorkRequest.Builder(OutboxWorker::class.java)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                "bao-outbox", ExistingWorkPolicy.APPEND_OR_REPLACE, request
            )
        }
    }
}
