/*
 * Draws the phone tracker as a view of TrackerHub's published snapshot while TrackerService does
 * the timing. Before a run, a GPS warm-up feeds the map and TrackerHub.lastFix, and Start requests
 * permissions and hands the session's timeline to the service. The snapshot then selects the
 * countdown, the live run or the finished view, and the finished view builds the run, collects the
 * effort and closes the service.
 */
package app.zallenix.tracking

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import app.zallenix.components.BigMetric
import app.zallenix.components.PrimaryButton
import app.zallenix.components.QuietBack
import app.zallenix.components.RateRunSheet
import app.zallenix.components.ScreenHeading
import app.zallenix.components.SecondaryButton
import app.zallenix.components.SectionLabel
import app.zallenix.components.sessionName
import app.zallenix.core.Point
import app.zallenix.core.Run
import app.zallenix.core.RunTimeline
import app.zallenix.core.Session
import app.zallenix.core.TrackedRun
import app.zallenix.core.clock
import app.zallenix.core.preciseDistance
import app.zallenix.core.stepDistanceLabel
import app.zallenix.core.timeLabel
import app.zallenix.theme.BaoTheme

/**
 * Tracks [session] on this phone: GPS warm-up, countdown, the current segment and what comes
 * next, time, distance and the live map, the cue modes, then the effort rating.
 *
 * [onSave] gets the finished run and its effort (null when saved without rating); [onClose]
 * leaves the screen. The run itself lives in [TrackerService], so leaving mid-run keeps it going.
 */
@Composable
fun TrackerScreen(
    session: Session,
    detailed: Boolean,
    onSave: (Run, Int?) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // Recomposes on every snapshot the service publishes, which happens at least once a second
    // during a run.
    val snapshot by TrackerHub.state.collectAsState()
    val cues = remember(context) { CueOutput(context) }
    // A local copy of the modes, updated together with setModes so the chips reflect a change at
    // once.
    var modes by remember { mutableStateOf(cues.modes()) }
    // Starts from the last known position so the map can show a dot before the warm-up gets a new
    // one.
    var here by remember { mutableStateOf(TrackerHub.lastFix) }
    // Warm-up runs only while no run is active, when the service takes over location; storing each
    // position in TrackerHub.lastFix lets the service's first snapshot show it.
    val gps = rememberGpsWarmup(enabled = !snapshot.active) {
        TrackerHub.lastFix = it
        here = it
    }
    // Rebuilt only when the session changes, so recompositions don't recompute the timeline.
    val segments = remember(session) { RunTimeline.of(session.steps) }
    // Timing starts whatever the answer: without location the run is timed without a route.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        TrackerService.start(context, session.title, segments)
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        QuietBack("Back", onClose)
        // Order matters: a finished snapshot wins, then a countdown above zero, then the live run;
        // for example countdown 3, 2, 1 animates the number and 0 switches to the live view.
        when {
            snapshot.finished -> Finished(snapshot, detailed, onSave, onClose)
            snapshot.active && snapshot.countdown > 0 ->
                AnimatedContent(
                    targetState = snapshot.countdown,
                    modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
                    contentAlignment = Alignment.Center,
                    label = "countdown",
                    content = ComposableSingletonsTrackerScreen.countdownNumber,
                )
            snapshot.active -> {
                SectionLabel(snapshot.title)
                // Keyed by label, so two consecutive segments with the same label don't animate.
                AnimatedContent(
                    targetState = snapshot.current?.label ?: "",
                    label = "segment",
                    content = ComposableSingletonsTrackerScreen.segmentTitle,
                )
                BigMetric(clock(snapshot.secondsLeft), "left")
                // A step with a distance is described by it, otherwise by its duration; after the
                // last segment next is null and the finish is named.
                Text(
                    snapshot.next?.let { "Next: ${it.label} · ${length(it.seconds, it.meters)}" } ?: "Next: the finish",
                    style = MaterialTheme.typography.bodyLarge,
                    color = BaoTheme.colors.muted,
                )
                Text(
                    "${timeLabel(snapshot.elapsed)} · ${preciseDistance(snapshot.meters)}",
                    style = MaterialTheme.typography.titleMedium,
                    color = BaoTheme.colors.ink,
                )
                LiveMap(snapshot.route, snapshot.here)
                CueModes(modes) { cues.setModes(it); modes = it }
                // Only asks the service to finish; this view changes once the service publishes
                // the finished snapshot.
                SecondaryButton("Finish", { TrackerService.finish(context) }, Modifier.fillMaxWidth())
            }
            else -> {
                ScreenHeading("Track on this phone", sessionName(session))
                Text(gps.label, style = MaterialTheme.typography.bodyLarge, color = BaoTheme.colors.muted)
                // Before a run the route is empty, so the map shows only the current position.
                LiveMap(emptyList(), here)
                CueModes(modes) { cues.setModes(it); modes = it }
                // POST_NOTIFICATIONS is requested only from API 33, where it is a runtime
                // permission.
                PrimaryButton(
                    "Start",
                    onClick = {
                        permissions.launch(
                            listOfNotNull(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null,
                            ).toTypedArray(),
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/** The end of the run: rate it, save it without a rating, or discard it. */
@Composable
private fun Finished(snapshot: TrackerSnapshot, detailed: Boolean, onSave: (Run, Int?) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    // The service sets startedAt whenever it marks a run finished, so the non-null assertion holds
    // for its finished snapshots; remember keyed on the snapshot builds the run once per snapshot.
    val run = remember(snapshot) {
        TrackedRun.build(
            start = snapshot.startedAt!!,
            title = snapshot.title,
            segments = snapshot.segments,
            elapsedSeconds = snapshot.elapsed,
            meters = snapshot.meters,
            route = snapshot.route,
        )
    }
    // Starts true, so the rating sheet opens as soon as the finished view appears; dismissing
    // hides it and the button reopens it.
    var rating by remember { mutableStateOf(true) }
    // Discarding skips onSave, but every path closes the service, which resets the hub, and then
    // leaves the screen.
    fun end(save: Boolean, effort: Int?) {
        if (save) onSave(run, effort)
        TrackerService.close(context)
        onClose()
    }

    ScreenHeading(snapshot.title, "Run *done*.")
    BigMetric(timeLabel(snapshot.elapsed), preciseDistance(snapshot.meters))
    // A route needs two points to draw a line; fit frames the whole route.
    if (snapshot.route.size >= 2) LiveMap(snapshot.route, null, fit = true)
    PrimaryButton("How did it feel?", onClick = { rating = true }, modifier = Modifier.fillMaxWidth())
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = { end(true, null) }, content = ComposableSingletonsTrackerScreen.saveWithoutRatingLabel)
        TextButton(onClick = { end(false, null) }, content = ComposableSingletonsTrackerScreen.discardRunLabel)
    }
    // Rating saves the run with the chosen effort.
    if (rating) RateRunSheet(run, detailed, onRate = { end(true, it) }, onDismiss = { rating = false })
}

/**
 * Every map here is 240 dp tall and clipped to 24 dp corners.
 */
@Composable
private fun LiveMap(route: List<Point>, dot: Point?, fit: Boolean = false) =
    RunMap(route, dot, Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(24.dp)), fit)

/** Any set of the modes can be on; a change applies from the next cue. */
@Composable
private fun CueModes(modes: Set<CueMode>, onChange: (Set<CueMode>) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CueMode.entries.forEach { mode ->
            FilterChip(
                selected = mode in modes,
                onClick = { onChange(if (mode in modes) modes - mode else modes + mode) },
                label = { Text(mode.label) },
            )
        }
    }
}

/**
 * A non-null meters value wins; otherwise the seconds are shown as a clock.
 */
private fun length(seconds: Int, meters: Int?): String =
    meters?.let { stepDistanceLabel(it) } ?: clock(seconds)
