package app.zallenix

import android.app.Application
import androidx.work.Configuration

import app.zallenix.analytics.Analytics
import app.zallenix.backend.DevClock
import app.zallenix.backend.StreakReminder

/**
 * App-wide one-time wiring. Runs once per process, before any Activity
 * or Composable, so analytics and dev time are set up before the first
 * screen reads them.
 */
class BaoApplication : Application(), Configuration.Provider {
    // WorkManager initialises on demand from this, as no manifest provider starts it.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // start() stores the context that agreed() reads; until it runs, every consent check
        // fails.
        Analytics.start(this)
        DevClock.load(this)
        StreakReminder.schedule(this)
    }
}
