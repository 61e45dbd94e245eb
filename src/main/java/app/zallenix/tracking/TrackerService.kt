/*
 * Runs the tracker as a foreground service: a start picks up the pending title and segments, shows
 * the notification, starts location updates and counts down, then ticks once per elapsed second
 * until the timeline ends or a finish request arrives. Every change goes through publish, which
 * applies a copy to TrackerHub's current snapshot, so the screen only reads state. Service
 * callbacks, the Handler and location updates all run on the main looper, so the fields need no
 * locking. After finishing, the service keeps running without its notification until close stops
 * it and resets the hub.
 */
package app.zallenix.tracking

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.time.Instant

import app.zallenix.R
import app.zallenix.core.Geo
import app.zallenix.core.Point
import app.zallenix.core.RunTimeline
import app.zallenix.core.TimedSegment

/**
 * Keeps a run going with the screen off. The foreground service owns the countdown, the run's
 * clock, the location updates and the cues, and publishes every moment to [TrackerHub].
 *
 * It starts the run left in [TrackerHub.pending]; the screen stops it once the run is saved or
 * discarded.
 */
class TrackerService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var cues: CueOutput
    private var segments: List<TimedSegment> = emptyList()
    /**
     * Measured on elapsedRealtime, which is monotonic and unaffected by changes to the wall clock.
     */
    private var startedRealtime = 0L
    /**
     * Starts at -1 so the first segment, index 0, is always cued.
     */
    private var cuedIndex = -1
    private var headsUpIndex = -1
    private var halfwayCued = false
    /**
     * Tracks whether updates were registered, so stopListening removes them only then.
     */
    private var listening = false
    private val listener = LocationListener { loc -> fix(Point(loc.latitude, loc.longitude)) }

    /**
     * Not bindable; the service is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        cues = CueOutput(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_FINISH) {
            finish()
            return START_NOT_STICKY
        }
        // A second start while a run is on leaves that run as it is.
        if (TrackerHub.state.value.active) return START_NOT_STICKY
        // With no pending run there is nothing to track, so the service stops itself.
        val (title, pending) = TrackerHub.pending ?: run {
            stopSelf()
            return START_NOT_STICKY
        }
        segments = pending
        // A service started with startForegroundService must call startForeground promptly or the
        // system ends it, so this comes before the rest of the setup.
        foreground(title)
        cues.newRun(System.currentTimeMillis())
        TrackerHub.publish(
            TrackerSnapshot(active = true, title = title, segments = segments, here = TrackerHub.lastFix),
        )
        // Listening starts before the countdown, so positions move the dot while startedAt is
        // still null but don't extend the route.
        listen()
        countdown(COUNTDOWN_SECONDS)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Removes pending countdown and tick posts so none runs after the service is gone.
        handler.removeCallbacksAndMessages(null)
        stopListening()
        cues.release()
        super.onDestroy()
    }

    private fun countdown(n: Int) {
        // With n = 3: publish 3, cue, repeat a second later with 2 and 1, then n = 0 begins the
        // run about three seconds after the start.
        if (n == 0) return begin()
        publish { it.copy(countdown = n) }
        cues.countdown()
        handler.postDelayed({ countdown(n - 1) }, 1000L)
    }

    private fun begin() {
        startedRealtime = SystemClock.elapsedRealtime()
        publish { it.copy(countdown = 0, startedAt = Instant.now()) }
        tick()
    }

    /** Runs on each whole second of the run: cues the moments it reaches and publishes them. */
    private fun tick() {
        val ms = SystemClock.elapsedRealtime() - startedRealtime
        val elapsed = (ms / 1000).toInt()
        val position = RunTimeline.positionAt(segments, elapsed)
        // positionAt gives no segment once elapsed passes the timeline's end, which ends the run.
        val segment = position.segment ?: return finish()
        // Cues a segment once, on the first tick that reaches its index.
        if (position.index != cuedIndex) {
            cuedIndex = position.index
            cues.segmentStarted(segment)
        }
        // A heads-up for what comes next, in segments long enough not to crowd their own cue.
        if (position.secondsLeft <= HEADS_UP_SECONDS && segment.seconds > 2 * HEADS_UP_SECONDS &&
            headsUpIndex != position.index
        ) {
            // For example a 60 s segment gets one heads-up at 10 s left, since 60 > 20; a 20 s
            // segment gets none.
            headsUpIndex = position.index
            val next = segments.getOrNull(position.index + 1)
            // True when this running segment has no running segment after it.
            val lastRun = segment.kind.running && segments.drop(position.index + 1).none { it.kind.running }
            cues.headsUp(next, lastRun)
        }
        // With 1800 s in total the halfway cue comes at elapsed 900; elapsed > 0 stops it firing
        // at the start, as it would with a total of 0.
        if (!halfwayCued && elapsed > 0 && elapsed * 2 >= RunTimeline.totalSeconds(segments)) {
            halfwayCued = true
            cues.halfway()
        }
        publish { it.copy(elapsed = elapsed, index = position.index, secondsLeft = position.secondsLeft) }
        // Aligns the next tick to the next whole second: at ms = 5230 the delay is 770 ms, landing
        // near 6000, so delays don't accumulate drift.
        handler.postDelayed(::tick, 1000L - ms % 1000)
    }

    /** Ends the run at the end of its timeline or when the runner finishes early. */
    private fun finish() {
        val snapshot = TrackerHub.state.value
        // Returns when no run is active or it already ended, so repeated finish requests do
        // nothing.
        if (!snapshot.active || snapshot.finished) return
        handler.removeCallbacksAndMessages(null)
        stopListening()
        // Finishing during the countdown records 0 seconds.
        val elapsed = if (snapshot.startedAt == null) 0
        else ((SystemClock.elapsedRealtime() - startedRealtime) / 1000).toInt()
        val position = RunTimeline.positionAt(segments, elapsed)
        publish {
            it.copy(
                countdown = 0,
                startedAt = it.startedAt ?: Instant.now(),
                elapsed = elapsed,
                index = position.index,
                secondsLeft = position.secondsLeft,
                finished = true,
            )
        }
        cues.finished()
        // Removes the notification, but the service keeps running until close stops it.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    /** Fixes move the dot at any time and add to the route while the run's clock runs. */
    private fun fix(point: Point) {
        // Every position is kept as the last known one, even outside a run.
        TrackerHub.lastFix = point
        publish {
            // Before the start or after the finish only the dot moves; during the run the first
            // point adds 0 m and each later one adds Geo.metres from the previous point.
            if (it.startedAt == null || it.finished) it.copy(here = point)
            else it.copy(
                here = point,
                route = it.route + point,
                meters = it.meters + (it.route.lastOrNull()?.let { last -> Geo.metres(last, point) } ?: 0.0),
            )
        }
    }

    private fun listen() {
        // Without fine location no updates are requested and the run is timed without a route.
        if (!located()) return
        val manager = getSystemService(LocationManager::class.java) ?: return
        listening = runCatching {
            // GPS at most once a second with no minimum distance; if the call throws, listening
            // stays false.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper())
        }.isSuccess
    }

    private fun stopListening() {
        if (listening) getSystemService(LocationManager::class.java)?.removeUpdates(listener)
        listening = false
    }

    private fun located(): Boolean =
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun foreground(title: String) {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, "Run tracking", NotificationManager.IMPORTANCE_LOW),
        )
        // Tapping the notification brings the app back to the tracker.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            // Android 12 and later require a mutability flag on PendingIntent; with no launch
            // intent open is null and the notification has no tap action.
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(title)
            .setContentText("Bao is timing your run.")
            .setOngoing(true)
            .setContentIntent(open)
            .build()
        // The location type is declared only with the permission granted, since newer Android
        // versions reject a location foreground service without it.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification,
            if (located()) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0,
        )
    }

    /**
     * Applies the change to the current snapshot; all callers run on the main thread, so no update
     * is lost between read and publish.
     */
    private fun publish(change: (TrackerSnapshot) -> TrackerSnapshot) =
        TrackerHub.publish(change(TrackerHub.state.value))

    companion object {
        const val ACTION_FINISH = "app.zallenix.tracking.FINISH"
        private const val CHANNEL = "tracking"
        private const val NOTIFICATION_ID = 7
        private const val COUNTDOWN_SECONDS = 3
        private const val HEADS_UP_SECONDS = 10

        /** Starts [segments] as a run called [title], after the countdown. */
        fun start(context: Context, title: String, segments: List<TimedSegment>) {
            // The run is handed over through TrackerHub, so the intent carries no extras.
            TrackerHub.pending = title to segments
            ContextCompat.startForegroundService(context, Intent(context, TrackerService::class.java))
        }

        /** Ends the run now, keeping what was timed and tracked. */
        fun finish(context: Context) {
            context.startService(Intent(context, TrackerService::class.java).setAction(ACTION_FINISH))
        }

        /** Stops the service and clears the run once it is saved or discarded. */
        fun close(context: Context) {
            context.stopService(Intent(context, TrackerService::class.java))
            // Resetting after the stop means the next tracker screen sees no active or finished
            // run.
            TrackerHub.reset()
        }
    }
}
