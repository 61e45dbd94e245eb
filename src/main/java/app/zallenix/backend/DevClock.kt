package app.zallenix.backend

import android.content.Context
import android.content.SharedPreferences
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * Simulated time: an offset from the real clock, persisted in preferences
 * so it survives a restart.
 *
 * On-device reads of "now"/"today" go through `now()`/`today()` here
 * rather than `Instant.now()`/`LocalDate.now()` directly.
 */
object DevClock {
    private var prefs: SharedPreferences? = null

    /**
     * Volatile so that an offset set on one thread is seen by now() on others without locking.
     */
    @Volatile var offset: Duration = Duration.ZERO
        private set

    fun load(context: Context) {
        prefs = context.getSharedPreferences("bao-dev", Context.MODE_PRIVATE)
        offset = Duration.ofMinutes(prefs!!.getLong("clock-offset-minutes", 0))
    }

    fun set(minutes: Long) {
        offset = Duration.ofMinutes(minutes)
        // Before load() prefs is null, so the new offset applies in memory only and is lost on
        // restart.
        prefs?.edit()?.putLong("clock-offset-minutes", minutes)?.apply()
    }

    val shifted: Boolean get() = !offset.isZero

    fun now(): Instant = Instant.now().plus(offset)
    /**
     * The conversion uses the device's current zone, so a zone change alters today() without
     * touching the offset.
     */
    fun today(): LocalDate = now().atZone(ZoneId.systemDefault()).toLocalDate()
    fun timeOfDay(): LocalTime = now().atZone(ZoneId.systemDefault()).toLocalTime()
}
