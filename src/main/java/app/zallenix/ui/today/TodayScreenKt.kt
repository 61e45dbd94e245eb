package app.zallenix.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.zallenix.backend.DevClock
import app.zallenix.backend.Streak
import app.zallenix.components.BaoCard
import app.zallenix.components.Headline
import app.zallenix.components.PrimaryButton
import app.zallenix.components.Reveal
import app.zallenix.components.SectionLabel
import app.zallenix.components.SessionMetric
import app.zallenix.components.BigMetric
import app.zallenix.components.subtitleUnderMetric
import app.zallenix.components.SpeechBubble
import app.zallenix.components.WorkoutShape
import app.zallenix.components.tactileClick
import app.zallenix.core.Coach
import app.zallenix.core.CoachMessage
import app.zallenix.core.CoachMood
import app.zallenix.core.CoachState
import app.zallenix.core.Day
import app.zallenix.core.Goal
import app.zallenix.core.Profile
import app.zallenix.core.RunTimeline
import app.zallenix.core.SessionKind
import app.zallenix.core.Suggestion
import app.zallenix.mascot.ReactiveBao
import app.zallenix.theme.BaoTheme
import app.zallenix.ui.run.Completion
import app.zallenix.ui.run.completion
import app.zallenix.ui.run.doneHeadline
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// Lays out the Today screen: the date header, the coach bubble, the headline, the session,
// skipped or up-next card, the week card and the coach notes.
@Composable
private fun TodayPresentation(
    modifier: Modifier,
    profile: Profile,
    date: LocalDate,
    day: Day?,
    state: CoachState,
    note: CoachMessage,
    reply: CoachMessage?,
    suggestions: List<Suggestion>,
    hint: String,
    onStart: () -> Unit,
    onPickSuggestion: (Suggestion) -> Unit,
    footer: @Composable () -> Unit = {},
    extra: (@Composable () -> Unit)? = null,
    week: List<Day> = emptyList(),
    upNext: Day? = null,
    onSelectDay: (LocalDate) -> Unit = {},
    streak: Streak = Streak(0),
    onDateTap: () -> Unit = {},
    onSecondaryAction: () -> Unit = {},
    banner: @Composable () -> Unit = {},
) {
    val colors = BaoTheme.colors
    // Keyed on the text, so the note is only split again when its text changes.
    val parts = remember(note.text) { splitCoachNote(note.text) }
    val session = day?.session
    val stage = session?.stage?.let { Coach.stages.getOrNull(it) }
    // An out-of-range stage index gives null from getOrNull and falls back here. Only a CONTINUOUS
    // goal shows the current state's label; other goals show nothing.
    val stageLabel = stage?.let { "Week ${it.week} \u00b7 Run ${it.run}" }
        ?: if (profile.plan.goal == Goal.CONTINUOUS) state.current?.label ?: "" else ""
    // The locale is fixed, so day and month names are English whatever the device locale is.
    val dateLabel = date.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.UK))

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
            .padding(top = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Tap count and time of the last tap on the date header.
        val tapState = remember { mutableStateOf(0 to 0L) }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                listOf(dateLabel, stageLabel).filter { it.isNotBlank() }.joinToString(" \u00b7 "),
                modifier = Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = remember(onDateTap) {
                        {
                            tapState.value = (tapState.value.first + 1) to System.currentTimeMillis()
                            onDateTap()
                        }
                    },
                ),
                color = colors.muted,
                style = MaterialTheme.typography.labelSmall,
            )
            // This badge marks that the clock has been shifted, so dates on screen may not be
            // today.
            if (DevClock.shifted) {
                Text(
                    "DEV CLOCK",
                    modifier = Modifier
                        .background(colors.butter, RoundedCornerShape(50))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = colors.ink,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        banner()

        Headline(
            when {
                day != null && day.ran -> doneHeadline(completion(day))
                day != null && day.skipped -> "A skipped session is *okay*."
                session?.kind in setOf(SessionKind.RUN_WALK, SessionKind.TIME_ON_FEET) -> "Slow is *still* running."
                session?.kind == SessionKind.WALK -> "A walk *counts* today."
                session?.kind == SessionKind.LONG -> "Take the long way *easy*."
                session == null -> "Rest is part of the *plan*."
                else -> "One step at a *time*."
            },
        )
        extra?.let { content -> Reveal { content() } }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A short completed run is checked before the done check, so it gets NEUTRAL rather
            // than CHEERING. Pending suggestions outrank the resting mood.
            val mood = when {
                day != null && day.ran && completion(day) == Completion.SHORT -> CoachMood.NEUTRAL
                day != null && day.done -> CoachMood.CHEERING
                suggestions.isNotEmpty() -> CoachMood.THINKING
                session == null -> CoachMood.RESTING
                else -> note.mood
            }
            Box(Modifier.size(72.dp), contentAlignment = Alignment.Center) {
                ReactiveBao(mood, 72.dp)
            }
            // A coach reply shows its last paragraph until the day is run or skipped.
            SpeechBubble(
                if (reply != null && day?.ran != true && day?.skipped != true) {
                    // When the reply has no blank line, substringAfterLast returns the whole text.
                    reply.text.substringAfterLast("\n\n")
                } else {
                    todayBubble(day, session, parts.firstParagraph)
                },
                Modifier.weight(1f),
            )
        }

        val doneCard: @Composable (Day) -> Unit = { shownDay ->
            Reveal {
                BaoCard(Modifier.tactileClick(onClick = onStart)) {
                    SectionLabel("Today")
                    shownDay.session?.let { SessionMetric(it) }
                    footer()
                }
            }
        }

        // A day that was run but is not done shows this card and then falls through to the "Still
        // to do" session card below, so both appear.
        if (day != null && day.ran && !day.done) doneCard(day)

        when {
            day != null && day.done -> doneCard(day)
            day != null && day.skipped -> BaoCard {
                SectionLabel("Today")
                Text(
                    "Session skipped",
                    color = colors.ink,
                    style = MaterialTheme.typography.titleLarge,
                )
                Text("You can review the rest of your plan in Plan.")
                footer()
            }
            session != null -> {
                BaoCard(Modifier.tactileClick(onClick = onStart)) {
                    SectionLabel(if (day != null && day.ran) "Still to do" else "Today's session")
                    Spacer(Modifier.height(8.dp))
                    // A 5000 m course is shown as "5 km" instead of the usual session metric.
                    if (session.courseDistanceMeters == 5000) {
                        BigMetric("5", "km course")
                    } else {
                        SessionMetric(session)
                    }
                    Text(
                        subtitleUnderMetric(session),
                        color = colors.muted,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.height(12.dp))
                    WorkoutShape(session.steps)
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        LegendDot(colors.accent, "Run")
                        // The Walk legend appears only if some timeline step is not running.
                        if (RunTimeline.of(session.steps).any { !it.kind.running }) {
                            LegendDot(colors.walk, "Walk")
                        }
                    }
                    footer()
                }
                // The button and the card tap both call onStart.
                PrimaryButton("See today's workout", onStart, modifier = Modifier.fillMaxWidth())
            }
            else -> {
                // Rest days with no upcoming day show only the footer.
                upNext?.let { next ->
                    UpNextCard(next, remember(onSelectDay, next) { { onSelectDay(next.date) } })
                }
                footer()
            }
        }

        // An empty week, or one with no sessions, hides the week card.
        if (week.any { it.session != null }) {
            WeekCard(week, date, streak)
        }

        // Notes show only for a pending session, and only when text remains after the first
        // paragraph.
        if (session != null && day?.ran != true && day?.skipped != true && parts.remainingText.isNotBlank()) {
            BaoCard {
                SectionLabel("Coach's notes")
                Spacer(Modifier.height(10.dp))
                Text(
                    parts.remainingText,
                    color = colors.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
