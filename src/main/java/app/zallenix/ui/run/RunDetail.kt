package app.zallenix.ui.run

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.zallenix.components.BaoCard
import app.zallenix.components.BaoSheet
import app.zallenix.components.PrimaryButton
import app.zallenix.components.SecondaryButton
import app.zallenix.components.SectionLabel
import app.zallenix.components.SheetAction
import app.zallenix.components.SpeechBubble
import app.zallenix.components.dayLabel
import app.zallenix.components.sessionName
import app.zallenix.components.shortDate
import app.zallenix.components.BigMetric
import app.zallenix.core.CoachMood
import app.zallenix.core.Day
import app.zallenix.core.Run
import app.zallenix.core.RunTimeline
import app.zallenix.core.Session
import app.zallenix.core.Units
import app.zallenix.core.seconds
import app.zallenix.core.paceLabel
import app.zallenix.core.timeLabel
import app.zallenix.mascot.BaoCharacter
import app.zallenix.theme.BaoTheme
import app.zallenix.tracking.RunMap
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** How much of its plan [day] covered, as a fraction — null when the day has no session. Measured by
 * distance when the session has an estimated distance, every running segment has metres and some run has
 * distance; otherwise by time against the planned seconds. */
fun Day.share(): Float? {
    val session = session ?: return null
    val distanceKm = session.estimatedDistanceKm
    if (distanceKm != null && distanceKm > 0) {
        val running = RunTimeline.of(session.steps).filter { it.kind.running }
        // Without any logged metres, a distance share would be 0, so such days are measured by
        // time instead.
        val paced = runs.any { it.meters > 0 }
        if (running.isNotEmpty() && running.all { it.meters != null } && paced) {
            // Distance share, e.g. 4200 m logged against a 5 km plan gives 0.84, which is just
            // short of FULL.
            return (runs.sumOf { it.meters } / 1000.0 / distanceKm).toFloat()
        }
    }
    val plannedSeconds = session.steps.seconds
    // Time share, e.g. 1800 s against 2400 s planned gives 0.75 (MOST). Zero planned seconds gives
    // null, so the day counts as UNPLANNED.
    return if (plannedSeconds > 0) runs.sumOf { it.seconds }.toFloat() / plannedSeconds else null
}

/** A full session from 85% of the plan, most of it from halfway. */
fun completion(day: Day): Completion = when (val share = day.share()) {
    // Thresholds are inclusive: a share of exactly 0.85 is FULL, and exactly 0.5 is MOST.
    null -> Completion.UNPLANNED
    else -> when {
        share >= 0.85f -> Completion.FULL
        share >= 0.5f -> Completion.MOST
        else -> Completion.SHORT
    }
}

fun doneHeadline(completion: Completion): String = when (completion) {
    Completion.FULL -> "Session *done*."
    Completion.MOST -> "Most of it *done*."
    Completion.SHORT -> "Not quite the *session*."
    Completion.UNPLANNED -> "An extra *run*."
}

/** Everything we know about one logged run, shown in a sheet.
 *
 * [onFeel], when given, closes the sheet first and then runs. */
@Composable
fun RunDetailSheet(
    run: Run,
    session: Session?,
    speech: String?,
    isPlanned: Boolean,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
    onFeel: (() -> Unit)? = null,
) {
    BaoSheet(
        onDismiss = onDismiss,
        title = "${dayLabel(run.date())} · ${shortDate(run.date())}",
        icon = "shoe",
    ) {
        // After a confirmed delete, the whole detail sheet closes too, since the run it shows no
        // longer exists.
        RunDetailContent(
            run = run, session = session, speech = speech, isPlanned = isPlanned,
            onDelete = {
                onDelete()
                onDismiss()
            },
            onFeel = onFeel?.let { feel -> { onDismiss(); feel() } },
        )
    }
}

@Composable
fun RunDetailContent(
    run: Run,
    session: Session?,
    speech: String?,
    isPlanned: Boolean,
    onDelete: () -> Unit,
    onFeel: (() -> Unit)? = null,
) {
    var confirmDelete by remember { mutableStateOf(false) }
    val colors = BaoTheme.colors

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Where the run went, when there's a route to show.
        if (run.route.size >= 2) RunMap(run.route, null, Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(24.dp)), true)

        BaoCard {
            // The workout name wins, then the session's name, then a generic label.
            SectionLabel((run.workout ?: session?.let { sessionName(it) } ?: "Your run") + " · " + startTime(run))
            Spacer(Modifier.height(8.dp))
            // A planned run, or one under 50 m, shows its minutes; otherwise the distance.
            if (isPlanned || run.meters < 50) {
                // Integer division truncates, so 359 s shows as 5 min.
                BigMetric(((run.seconds / 60).toString()), "min")
            } else {
                // Locale.UK always formats with a decimal point, whatever the device locale.
                BigMetric(String.format(Locale.UK, "%.2f", (Units.of(run.meters / 1000.0))), Units.short)
            }
            val detail = buildList {
                add(timeLabel(run.seconds))
                // Pace in seconds per km, e.g. 1500 s over 5000 m gives 300. It is shown only from
                // 500 m, so tiny distances never produce huge paces.
                if (!isPlanned && run.meters >= 500) add(paceLabel(run.seconds / (run.meters / 1000.0)))
                run.avgHr?.let { add("$it bpm") }
                session?.let { add("${it.minutes} min planned") }
            }.joinToString(" · ")
            Text(detail, color = colors.muted, style = MaterialTheme.typography.bodyMedium)
        }

        // Bao's line about the run, when there is one.
        speech?.let { line ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                BaoCharacter(
                    mood = if (line.contains("done", ignoreCase = true) || line.contains("Job done")) CoachMood.HAPPY else CoachMood.THINKING,
                    size = 72.dp,
                    animate = true,
                )
                SpeechBubble(line, modifier = Modifier.weight(1f))
            }
        }

        // Only asked while the run has no effort recorded yet.
        if (run.effort == null && onFeel != null) {
            PrimaryButton("How did it feel?", onFeel, modifier = Modifier.fillMaxWidth())
        }

        SecondaryButton(label = "Delete this run", onClick = { confirmDelete = true }, modifier = Modifier.fillMaxWidth())
    }

    if (confirmDelete) {
        BaoSheet(
            onDismiss = { confirmDelete = false },
            title = "Delete this run?",
            icon = "shoe",
            message = "It's removed from your history and Bao's plan for good, and won't come back from a watch or Health Connect sync.",
            accent = colors.error,
            primary = SheetAction("Delete run", destructive = true) {
                // The flag is cleared before the callback, so the confirm sheet closes even though
                // the caller tears down this content.
                confirmDelete = false
                onDelete()
            },
            secondary = SheetAction("Keep it") { confirmDelete = false },
        )
    }
}

/** When the run started, in the system time zone, as HH:mm. */
fun startTime(run: Run): String = run.start.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))
