package app.zallenix.tracking

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import app.zallenix.core.Point

/** GPS readiness before a run, with the message shown for each state. */
enum class GpsWarmup(val label: String) {
    /**
     * Each label is the complete message shown for that state.
     */
    UNAVAILABLE("GPS starts when you do. Timing works without it."),

    SEARCHING("Finding GPS… You can start any time."),

    WEAK("GPS signal weak. It usually settles outside."),

    READY("GPS ready."),
}

/** 25 m is how close a fix has to be to count as one worth trusting. */
private const val MAX_ACCURACY_M = 25f

/**
 * Listens to the GPS while [enabled], reporting each fix to [onLocation] and tracking whether the
 * signal is good enough yet.
 */
@Composable
fun rememberGpsWarmup(
    enabled: Boolean,
    /** Called with every fix, and once with the last known one when listening starts. */
    onLocation: (Point) -> Unit = {},
): GpsWarmup {
    val context = LocalContext.current
    // Permission is read once, on first composition; a later grant leaves this starting value as
    // is.
    val state = remember { mutableStateOf(if (granted(context)) GpsWarmup.SEARCHING else GpsWarmup.UNAVAILABLE) }

    // Keyed on enabled: toggling it disposes the old listener before a new one registers.
    DisposableEffect(enabled) {
        val manager = context.getSystemService(LocationManager::class.java)!!
        val listener = LocationListener { loc ->
            onLocation(Point(loc.latitude, loc.longitude))
            state.value = when {
                // No accuracy, or worse than 25 m, counts as weak, but never drops READY back
                // down.
                !loc.hasAccuracy() || loc.accuracy > MAX_ACCURACY_M ->
                    if (state.value == GpsWarmup.READY) GpsWarmup.READY else GpsWarmup.WEAK
                else -> GpsWarmup.READY
            }
        }
        if (enabled && granted(context)) {
            // Report the last known fix before a new one arrives.
            runCatching {
                // GPS first, then network, then passive; the first non-null fix wins, and any
                // exception reports nothing.
                listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
                    .firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
                    ?.let { onLocation(Point(it.latitude, it.longitude)) }
            }
        }
        // True only when registration succeeded, so dispose removes only what was added.
        val on = enabled && granted(context) &&
            runCatching {
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener)
            }.isSuccess
        onDispose { if (on) manager.removeUpdates(listener) }
    }
    return state.value
}

private fun granted(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") ==
        PackageManager.PERMISSION_GRANTED
