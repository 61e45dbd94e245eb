package app.zallenix.backend

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.zallenix.R
import java.util.concurrent.TimeUnit

/**
 * A daily check of the cached snapshot that reminds the runner, by a notification, while a day of
 * their streak is at risk.
 */
class StreakReminder(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val streak = Backend.get(applicationContext).cached()?.streak ?: return Result.success()
        val risk = streak.atRisk.firstOrNull { !it.date.isBefore(DevClock.today()) }
        if (streak.runs > 0 && risk != null) notify(applicationContext, streak.runs, risk)
        return Result.success()
    }

    companion object {
        private const val CHANNEL = "streak"

        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(StreakReminder::class.java, 1, TimeUnit.DAYS).build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("bao-streak", ExistingPeriodicWorkPolicy.KEEP, request)
        }

        private fun notify(context: Context, runs: Int, risk: AtRisk) {
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL, "Streak reminders", NotificationManager.IMPORTANCE_DEFAULT)
            )
            val notification = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_monochrome)
                .setContentTitle("Your $runs-run streak is at risk")
                .setContentText("${risk.title} on ${risk.date} keeps it going.")
                .setAutoCancel(true)
                .build()
            // Without the notification permission nothing is shown.
            runCatching { NotificationManagerCompat.from(context).notify(CHANNEL.hashCode(), notification) }
        }
    }
}
