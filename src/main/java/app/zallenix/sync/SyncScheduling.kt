/*
 * Schedules and cancels the watch sync as one named periodic WorkManager job whose worker runs
 * SyncCoordinator's sync with activity fetching on.
 */
package app.zallenix.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * The background sync: periodic work that sends the plan to the watch and asks
 * for new activities. Scheduling again restarts it, so a first run follows at once.
 */
object SyncScheduling {
    /**
     * schedule and cancel must share this name to address the same job.
     */
    private const val WORK = "bao-watch-sync"

    fun schedule(context: Context) {
        val request = PeriodicWorkRequest.Builder(SyncWorker::class.java, 6, TimeUnit.HOURS).build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, request)
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK)
    }
}

class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    /**
     * A false result asks WorkManager to retry with backoff instead of waiting for the next 6-hour
     * period.
     */
    override suspend fun doWork(): Result =
        if (SyncCoordinator.get(applicationContext).sync(fetchActivities = true)) Result.success() else Result.retry()
}
