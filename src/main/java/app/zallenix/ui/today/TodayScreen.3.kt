package app.zallenix.ui.today

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.zallenix.backend.Streak
import app.zallenix.components.BaoCard
import app.zallenix.components.Sfx
import app.zallenix.components.SectionLabel
import app.zallenix.components.SessionMetric
import app.zallenix.components.WorkoutShape
import app.zallenix.components.onFirstVisible
import app.zallenix.components.rememberSound
import app.zallenix.components.subtitleUnderMetric
import app.zallenix.components.tactileClick
import app.zallenix.core.Coach
import app.zallenix.core.CoachState
import app.zallenix.core.Day
import app.zallenix.core.Profile
import app.zallenix.core.Session
import app.zallenix.core.SessionKind
import app.zallenix.core.preciseDistance
import app.zallenix.core.simpleGuidance
import app.zallenix.core.timeLabel
import app.zallenix.data.Remembered
import app.zallenix.theme.BaoColors
import app.zallenix.theme.BaoTheme
import app.zallenix.ui.run.completion
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

private fun tapState(state: MutableState<Pair<Int, Long>>): Pair<Int, Long> = state.value

// Five taps, each within 600 ms of the one before, reset the count and call onTrigger.
private fun registerTap(onTrigger: () -> Unit, state: MutableState<Pair<Int, Long>>) {
    val now = System.currentTimeMillis()
    // A gap under 600 ms adds to the count. A first or late tap starts again at 1.
    val count = if (now - tapState(state).second < 600L) 1 + tapState(state).first else 1
    setTapState(state, count to now)
    if (count >= 5) {
        // Resetting the time to 0 makes the next tap start a fresh count, because its gap is far
        // over 600 ms.
        setTapState(state, 0 to 0L)
        onTrigger()
    }
}

// Content of today's card: how the day went, each recorded run, and the extra content once done.
@Composable
private fun ColumnScope.todayPresentationContent(
    day: Day,
    colors: BaoColors,
    whenDone: @Composable () -> Unit,
    profile: Profile,
    state: CoachState,
) {
    SectionLabel("Today")
    Text(completionLabel(completion(day)), color = colors.ink, style = MaterialTheme.typography.titleLarge)
    for (run in day.runs) {
        // Integer division drops partial minutes, so 150 s shows "2 minutes".
        Text(
            if (simpleGuidance(profile, state)) {
                "${run.seconds / 60} minutes recorded"
            } else {
                "${preciseDistance(run.meters)} · ${timeLabel(run.seconds)} · ${run.avgHr ?: "—"} bpm"
            }
        )
    }
    Text("Tap for details", color = colors.muted, style = MaterialTheme.typography.bodySmall)
    if (day.done) whenDone()
}

private fun openDay(onDayClick: (LocalDate) -> Unit, day: Day) {
    onDayClick(day.date)
}

private fun todayBubble(day: Day?, session: Session?, fallback: String): String {
    // A run takes priority over a skip on the same day.
    if (day != null && day.ran) return doneBubble(day)
    if (day != null && day.skipped) return "Pick up with the next one."
    if (session == null) return fallback.ifBlank { "Rest day." }
    if (session.kind in setOf(SessionKind.RUN_WALK, SessionKind.TIME_ON_FEET)) return "Take every walk break."
    if (session.kind == SessionKind.LONG) return "A little longer, at an easy pace."
    return fallback
}

// The next session with its shape; shows nothing when the day has no session.
@Composable
private fun UpNextCard(day: Day, onClick: () -> Unit) {
    val session = day.session ?: return
    BaoCard(modifier = Modifier.tactileClick(onClick = onClick)) {
        // Locale.UK keeps day names in English whatever the device locale.
        SectionLabel("Up next · ${day.date.format(DateTimeFormatter.ofPattern("EEEE", Locale.UK))}")
        Spacer(Modifier.height(8.dp))
        SessionMetric(session)
        Text(subtitleUnderMetric(session), color = BaoTheme.colors.muted, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
        WorkoutShape(session.steps)
    }
}

// The week: days with a session or already done, and a sound once the whole week is done.
@Composable
private fun WeekCard(list: List<Day>, date: LocalDate, streak: Streak) {
    val shown = list.filter { it.session != null || it.done }
    val doneCount = shown.count { it.done }
    // An empty week never counts as done.
    val allDone = shown.isNotEmpty() && doneCount >= shown.size
    val play = rememberSound()
    // One celebration per week.
    val context = LocalContext.current
    val remembered = remember { Remembered(context) }
    // Every date in the same week gives the same key.
    val weekKey = Coach.weekStart(date).toString()
    // The sound waits until the card has been seen.
    val seen = remember { mutableStateOf(false) }
    // This is recomputed only when allDone or the week changes. A week already stored as
    // celebrated never plays again.
    val celebrate = remember(allDone, weekKey) { allDone && remembered.weekCelebrated != weekKey }
    LaunchedEffect(celebrate, seen.value) {
        if (celebrate && seen.value) {
            // If the card leaves composition during this wait, the effect is cancelled. The week
            // stays uncelebrated, so the sound can play on a later visit.
            delay(700)
            play(Sfx.STREAK)
            // This is stored only after the sound plays.
            remembered.weekCelebrated = weekKey
        }
    }
    val colors = BaoTheme.colors
    BaoCard(modifier = Modifier.onFirstVisible { seen.value = true }) {
        weekCardContent(streak, allDone, shown, doneCount, colors, celebrate, weekKey, seen, date, this)
    }
}
