package app.zallenix.ui.today

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.zallenix.backend.DevClock
import app.zallenix.components.BaoSheet
import app.zallenix.components.SheetAction
import app.zallenix.core.Day
import app.zallenix.theme.BaoTheme
import app.zallenix.ui.run.Completion
import app.zallenix.ui.run.completion

import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
private fun LegendDot(color: Color, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Canvas(Modifier.size(6.dp)) { drawCircle(color) }
        Text(text, color = BaoTheme.colors.muted, style = MaterialTheme.typography.bodySmall)
    }
}

// Splits a note at blank lines: the first paragraph is the lead, the rest the story
fun splitCoachNote(note: String): CoachNoteParts {
    // Lines holding only whitespace also split paragraphs. A blank note gives an empty lead and an
    // empty story.
    val paragraphs = note.trim().split(Regex("\\n\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() }
    return CoachNoteParts(lead = paragraphs.firstOrNull().orEmpty(), story = paragraphs.drop(1).joinToString("\n\n"))
}

fun completionLabel(completion: Completion): String = when (completion) {
    Completion.FULL -> "Session complete"
    Completion.MOST -> "Mostly complete"
    Completion.SHORT -> "Cut short"
    Completion.UNPLANNED -> "Extra run"
}

private fun doneBubble(day: Day): String {
    // Adding 30 before the integer division rounds to the nearest minute: 89 s gives 1 and 90 s
    // gives 2.
    val actual = (day.runs.sumOf { it.seconds } + 30) / 60
    // With no session the planned total is 0, which only the messages for a planned session would
    // show.
    val planned = day.session?.minutes ?: 0
    return when (day.completion()) {
        Completion.FULL -> "That's today's session done."
        Completion.MOST -> "You did $actual of the $planned minutes planned."
        Completion.SHORT -> "That was $actual of the $planned minutes planned, so the session is still open. Have another go when you can."
        Completion.UNPLANNED -> "Nothing was planned today, so this one's extra. Keep it easy."
    }
}

private fun dayState(day: Day?): String = when {
    day == null -> "none"
    // Checked before skipped, so a day that has a run is reported by its completion, for example
    // "ran-FULL".
    day.ran -> "ran-${day.completion()}"
    day.skipped -> "skipped"
    day.session != null -> "session"
    else -> "rest"
}

// Developer sheet that shifts the app clock by an offset in minutes; "Reset to now"
// brings it back to real time.
@Composable
private fun DevClockDialog(onDismiss: () -> Unit, onChanged: () -> Unit) {
    val offsetMinutes = remember { mutableStateOf(DevClock.offset.toMinutes()) }
    val now = LocalDateTime.now().plusMinutes(offsetMinutes.value)
        .format(DateTimeFormatter.ofPattern("EEEE d MMMM, HH:mm", Locale.UK)) +
        (if (offsetMinutes.value == 0L) " \u00b7 real time"
        else " \u00b7 shifted ${offsetMinutes.value / 1440L} days ${offsetMinutes.value % 1440L / 60L} h")
    BaoSheet(onDismiss = onDismiss, title = "Developer clock", logo = "sun",
        subtitle = now,
        primary = SheetAction("Done", onAction = onDismiss),
        secondary = SheetAction("Reset to now") { shiftClock(onChanged, offsetMinutes, -offsetMinutes.value) }) {
        devClockContent(onChanged, offsetMinutes)
    }
}

private fun shiftClock(onChanged: () -> Unit, offsetMinutes: MutableState<Long>, by: Long) {
    offsetMinutes.value = offsetMinutes.value + by
    DevClock.set(offsetMinutes.value)
    onChanged()
}

// Moves the shifted clock to the given hour, on the hour, of the day it currently shows.
private fun setClockHour(offsetMinutes: MutableState<Long>, onChanged: () -> Unit, hour: Int) {
    val current = LocalDateTime.now().plusMinutes(offsetMinutes.value)
    // The seconds are kept, so the difference to the target is a whole number of minutes. An
    // earlier hour gives a negative shift on the same day.
    val target = current.withHour(hour).withMinute(0)
    shiftClock(onChanged, offsetMinutes, Duration.between(current, target).toMinutes())
}
