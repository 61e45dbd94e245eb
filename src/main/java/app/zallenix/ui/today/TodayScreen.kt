/*
 * Renders the Today screen of a running-coach app from AppState. The first TodayScreen resolves
 * today's planned day, the coach message and the pending questions, then passes them to
 * TodayPresentation inside an AnimatedContent that replays its transition only when the day's
 * coarse state changes. TodayPresentation picks the headline, the mascot mood and the speech
 * bubble, draws one of the done, skipped, session or up-next cards, and adds a WeekCard and the
 * coach's notes below. Five quick taps on the date header open a developer sheet that shifts
 * DevClock by minutes and asks the view model to refresh. RunCelebration is a separate full-screen
 * overlay for a just-finished run, ended through the view model's finishCelebration.
 */
package app.zallenix.ui.today

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

import app.zallenix.analytics.Analytics
import app.zallenix.backend.Streak
import app.zallenix.core.CoachMessage
import app.zallenix.core.CoachMood
import app.zallenix.core.CoachTopic
import app.zallenix.core.Day
import app.zallenix.core.Profile
import app.zallenix.core.Suggestion
import app.zallenix.data.AppState
import app.zallenix.data.AppViewModel
import app.zallenix.data.daysFor
import app.zallenix.data.plannedDay
import app.zallenix.navigation.LocalNavigator
import app.zallenix.ui.shared.CoachQuestionSheet
import app.zallenix.ui.shared.pendingCoachQuestions
import app.zallenix.backend.Celebration
import app.zallenix.backend.DevClock
import app.zallenix.backend.PlannedDay
import app.zallenix.celebration.BadgeMedal
import app.zallenix.celebration.Confetti
import app.zallenix.celebration.MilestoneCard
import app.zallenix.celebration.ProgressRing
import app.zallenix.celebration.Sparkles
import app.zallenix.celebration.StreakChip
import app.zallenix.components.BaoCard
import app.zallenix.components.BaoIcon
import app.zallenix.components.BaoSheet
import app.zallenix.components.BigMetric
import app.zallenix.components.Headline
import app.zallenix.components.PrimaryButton
import app.zallenix.components.Reveal
import app.zallenix.components.SecondaryButton
import app.zallenix.components.SectionLabel
import app.zallenix.components.SessionMetric
import app.zallenix.components.Sfx
import app.zallenix.components.SheetAction
import app.zallenix.components.SpeechBubble
import app.zallenix.components.WorkoutShape
import app.zallenix.components.onFirstVisible
import app.zallenix.components.rememberSound
import app.zallenix.components.subtitleUnderMetric
import app.zallenix.components.tactileClick
import app.zallenix.core.Coach
import app.zallenix.core.CoachState
import app.zallenix.core.Goal
import app.zallenix.core.RunTimeline
import app.zallenix.core.Session
import app.zallenix.core.SessionKind
import app.zallenix.core.preciseDistance
import app.zallenix.core.simpleGuidance
import app.zallenix.core.timeLabel
import app.zallenix.data.Remembered
import app.zallenix.health.ReadinessSummary
import app.zallenix.mascot.BaoCelebrating
import app.zallenix.mascot.ReactiveBao
import app.zallenix.navigation.Navigator
import app.zallenix.navigation.Route
import app.zallenix.theme.BaoColors
import app.zallenix.theme.BaoTheme
import app.zallenix.ui.run.Completion
import app.zallenix.ui.run.completion
import app.zallenix.ui.run.doneHeadline
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Entry point that works straight from AppState and the view model, keeping the picked question
 * and the clock sheet flag as its own local state.
 */
@Composable
fun TodayScreen(
    modifier: Modifier,
    app: AppState,
    viewModel: AppViewModel,
    onBack: () -> Unit = {},
    onOpenCoach: () -> Unit = {}
) {
    // Returning here draws nothing, not even the question sheet, until both the profile and the
    // coach state exist.
    val profile = app.profile ?: return
    val coach = app.coach ?: return
    // When plannedDay gives null, todaySession is null and the placeholder message below stands in
    // for the coach note.
    val day = plannedDay(app, app.today)
    val todaySession = day?.day
    // Rebuilt only when app.revision changes, so the list stays the same between revisions.
    val pendingQuestions = remember(app.revision) { pendingCoachQuestions(app) }
    val bao = day?.bao ?: CoachMessage(
        topic = CoachTopic.TODAY,
        mood = CoachMood.NEUTRAL,
        title = "Today",
        text = "Bao is still putting today together. Give it a moment."
    )
    // Non-null while a question is open in CoachQuestionSheet; both dismissing and choosing set it
    // back to null.
    var selectedQuestion by remember { mutableStateOf<Suggestion?>(null) }
    // Set by the date header's tap trigger and cleared by the sheet's dismiss.
    var clockDialog by remember { mutableStateOf(false) }
    val navigator = LocalNavigator.current

    if (clockDialog) {
        // Every offset change refreshes the view model with the "Clock moved" reason, so the plan
        // and today's day follow the shifted date.
        DevClockDialog(
            onDismiss = { clockDialog = false },
            onChanged = { viewModel.refresh("Clock moved") }
        )
    }

    // Only the first celebration of kind "milestone" is shown, even if the snapshot holds several.
    val milestone = app.snapshot?.celebrations?.firstOrNull { it.kind == "milestone" }
    // Keyed on the id, so the event is tracked once per distinct milestone rather than on each
    // recomposition. With no milestone the key is null and nothing is tracked.
    LaunchedEffect(milestone?.id) {
        milestone?.let { Analytics.track("milestone_shown", mapOf("id" to it.id)) }
    }

    // logs every pending question once its id list changes
    LaunchedEffect(pendingQuestions.map { it.id }) {
        pendingQuestions.forEach {
            // The question id is cut at its first colon, so an id "swap:42" is logged as "swap",
            // and an id with no colon is logged whole.
            Analytics.track("question_shown", mapOf(
                "question" to it.id.substringBefore(":"),
                "title" to it.title,
                "recommended" to it.recommended.name
            ))
        }
    }

    // Searches the days returned for today and for the same date a week later. It takes the first
    // day after today that has a session and is neither done nor skipped, or null when there is
    // none, which hides the up-next card.
    val nextSession = (daysFor(app, app.today) + daysFor(app, app.today.plusWeeks(1)))
        .firstOrNull { it.date > app.today && it.session != null && !it.done && !it.skipped }

    // contentKey uses dayState, so moving from "session" to "ran-FULL" animates, while a new Day
    // object in the same state swaps without a transition.
    AnimatedContent(
        targetState = todaySession,
        transitionSpec = {
            (fadeIn(tween(260, delayMillis = 80)) +
                slideInVertically(tween(320, easing = FastOutSlowInEasing), initialOffsetY = { it / 12 }))
                .togetherWith(fadeOut(tween(140)))
        },
        label = "today",
        contentKey = { dayState(it) }
    ) { session ->
        val openSession: (() -> Unit)? =
            { navigator.openDay(session?.date ?: app.today) }
                .takeIf { session != null }

        // openSession is null when there is no session, so onStart becomes a no-op. The trailing
        // lambda fills TodayPresentation's banner slot, not its footer. The footer is the
        // readiness summary, which opens the Health route.
        TodayPresentation(
            modifier = modifier,
            profile = profile,
            date = app.today,
            day = session,
            state = coach,
            note = bao,
            reply = day?.note,
            suggestions = pendingQuestions,
            hint = app.message.orEmpty(),
            onStart = openSession ?: {},
            onPickSuggestion = { selectedQuestion = it },
            footer = { ReadinessSummary(app) { navigator.open(Route.Health) } },
            extra = milestone?.let {
                {
                    // The third argument is true only for milestone ids ending in "graduation";
                    // missing titles and bodies become empty strings.
                    MilestoneCard(it.title ?: "", it.body ?: "", it.id.endsWith("graduation")) {
                        // Acknowledging goes to the view model by celebration id.
                        viewModel.acknowledge(it.id)
                    }
                }
            },
            week = daysFor(app, app.today),
            upNext = nextSession,
            onSelectDay = { date -> navigator.openDay(date) },
            streak = app.snapshot?.streak ?: NoStreak,
            onDateTap = { clockDialog = true },
            onSecondaryAction = onOpenCoach,
        ) {
            // Refreshes without a reason, unlike the clock sheet's "Clock moved" refresh.
            PromptTiles(app, viewModel, { navigator.open(Route.Health) }) { viewModel.refresh() }
        }
    }

    // The sheet always stays composed and receives null while nothing is picked. A choice is sent
    // through decide with the picked suggestion before it is cleared.
    CoachQuestionSheet(
        suggestion = selectedQuestion,
        onDismiss = { selectedQuestion = null },
        onChoose = { choice ->
            selectedQuestion?.let { viewModel.decide(it, choice) }
            selectedQuestion = null
        }
    )
}

/**
 * The Today screen. Animates between days and renders each one through [TodayPresentation].
 */
@Composable
fun TodayScreen(
    state: AppState,
    model: AppViewModel,
    navigator: Navigator,
    profile: Profile,
    coachState: CoachState,
    coachMessage: CoachMessage,
    plannedDay: PlannedDay?,
    selectedDay: Day,
    weekDays: List<Day>,
    recentDays: List<Day>,
    localTomorrow: Day?,
    onRefresh: () -> Unit,
    onOpenHealth: () -> Unit,
    modifier: Modifier = Modifier,
    celebration: Celebration? = null,
) {
    var pickedSuggestion by remember { mutableStateOf<Suggestion?>(null) }
    var showStreak by remember { mutableStateOf(false) }

    // Keyed on the Day itself with the default transition, so any unequal selectedDay animates.
    // The arguments are positional up to reply. onStart always opens state.today, not the selected
    // day, and is remembered per navigator and state so its identity holds across recompositions.
    AnimatedContent(targetState = selectedDay) { day ->
        TodayPresentation(
            modifier,
            profile,
            state.today,
            day,
            coachState,
            coachMessage,
            plannedDay?.note,
            suggestions = coachState.suggestions,
            week = weekDays,
            hint = state.message.orEmpty(),
            onStart = remember(navigator, state) { { navigator.openDay(state.today) } },
            onPickSuggestion = remember { { pickedSuggestion = it } },
            footer = { ReadinessSummary(state, onOpenHealth) },
            extra = celebration?.let { event ->
                {
                    // The acknowledge lambda is remembered per model and event, so the card keeps
                    // the same callback between recompositions.
                    MilestoneCard(
                        event.title ?: "",
                        event.body ?: "",
                        event.id.endsWith("graduation"),
                        remember(model, event) { { model.acknowledge(event.id) } },
                    )
                }
            },
            upNext = localTomorrow,
            onSelectDay = remember(navigator) { { date -> navigator.openDay(date) } },
            streak = state.snapshot?.streak ?: NoStreak,
            onDateTap = remember { { showStreak = true } },
            onSecondaryAction = onRefresh,
        ) {
            // Fills the banner slot under the date header, using the caller's health and refresh
            // callbacks.
            PromptTiles(state, model, onOpenHealth, onRefresh)
        }
    }
}

// Shown when the snapshot carries no streak.
private val NoStreak = Streak(0)

// Five taps, each within 600 ms of the one before, reset the count and call onTrigger.
private fun registerTap(onTrigger: () -> Unit, state: MutableState<Pair<Int, Long>>) {
    val now = System.currentTimeMillis()
    // A tap adds to the count only if it comes under 600 ms after the previous one. For example,
    // taps at 0, 400 and 900 ms give counts 1, 2 and 3, and a tap at 1,600 ms starts again at 1.
    // The initial time of 0 makes the first tap count as 1.
    val count = if (now - state.value.second < 600L) 1 + state.value.first else 1
    state.value = count to now
    if (count >= 5) {
        // Clearing both parts makes the next tap start a new run at 1, instead of a sixth tap
        // firing again.
        state.value = 0 to 0L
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
    // completion(day) classifies the recorded runs against the plan, and completionLabel turns
    // that into the title.
    Text(completionLabel(completion(day)), color = colors.ink, style = MaterialTheme.typography.titleLarge)
    for (run in day.runs) {
        // With simple guidance, integer division drops the leftover seconds, so 1,790 s reads "29
        // minutes recorded". Otherwise the line shows distance, time and average heart rate, with
        // a dash when avgHr is null.
        Text(
            if (simpleGuidance(profile, state)) {
                "${run.seconds / 60} minutes recorded"
            } else {
                "${preciseDistance(run.meters)} · ${timeLabel(run.seconds)} · ${run.avgHr ?: "—"} bpm"
            }
        )
    }
    Text("Tap for details", color = colors.muted, style = MaterialTheme.typography.bodySmall)
    // The caller passes its footer here, so the readiness summary appears only on a finished day.
    if (day.done) whenDone()
}

private fun openDay(onDayClick: (LocalDate) -> Unit, day: Day) {
    onDayClick(day.date)
}

/**
 * The checks run in order: a day with runs wins over a skipped one, and the session kind is looked
 * at only when neither applies.
 */
private fun todayBubble(day: Day?, session: Session?, fallback: String): String {
    if (day != null && day.ran) return doneBubble(day)
    if (day != null && day.skipped) return "Pick up with the next one."
    // A rest day uses the coach note's first paragraph, or "Rest day." when that paragraph is
    // blank.
    if (session == null) return fallback.ifBlank { "Rest day." }
    if (session.kind in setOf(SessionKind.RUN_WALK, SessionKind.TIME_ON_FEET)) return "Take every walk break."
    if (session.kind == SessionKind.LONG) return "A little longer, at an easy pace."
    // Other kinds, such as WALK, also fall back to the coach's first paragraph.
    return fallback
}

// The next session with its shape; shows nothing when the day has no session.
@Composable
private fun UpNextCard(day: Day, onClick: () -> Unit) {
    val session = day.session ?: return
    BaoCard(modifier = Modifier.tactileClick(onClick = onClick)) {
        // "EEEE" with Locale.UK gives the full English weekday, such as "Up next · Monday",
        // whatever the device locale is.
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
    // Rest days that were never run are left out, so the ring, the dots and the counts all cover
    // the same days.
    val shown = list.filter { it.session != null || it.done }
    val doneCount = shown.count { it.done }
    // An empty week never counts as complete.
    val allDone = shown.isNotEmpty() && doneCount >= shown.size
    val play = rememberSound()
    // One celebration per week.
    val context = LocalContext.current
    val remembered = remember { Remembered(context) }
    // The week is identified by the string form of its start, so every day of one week shares one
    // key.
    val weekKey = Coach.weekStart(date).toString()
    // The sound waits until the card has been seen.
    val seen = remember { mutableStateOf(false) }
    // Computed only when allDone or the week changes. After the sound stores the key, celebrate
    // stays true in this composition, so the sparkles remain, while a later composition reads the
    // stored key and gets false.
    val celebrate = remember(allDone, weekKey) { allDone && remembered.weekCelebrated != weekKey }
    // Restarts whenever either key flips. If the card leaves composition during the 700 ms delay,
    // the coroutine is cancelled before the week is stored, so the celebration can happen on a
    // later visit.
    LaunchedEffect(celebrate, seen.value) {
        if (celebrate && seen.value) {
            delay(700)
            play(Sfx.STREAK)
            remembered.weekCelebrated = weekKey
        }
    }
    val colors = BaoTheme.colors
    // seen only ever goes from false to true, which starts both the ring fill and the pending
    // sound.
    BaoCard(modifier = Modifier.onFirstVisible { seen.value = true }) {
        WeekCardContent(shown, doneCount, allDone, streak, celebrate, weekKey, seen, date, colors)
    }
}

// Body of the week card: the week label with the streak chip, the progress ring,
// the day dots and the summary line.
@Composable
private fun ColumnScope.WeekCardContent(
    days: List<Day>,
    doneCount: Int,
    weekDone: Boolean,
    streak: Streak,
    celebrate: Boolean,
    sparkleSeed: String,
    revealed: MutableState<Boolean>,
    today: LocalDate,
    colors: BaoColors,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            SectionLabel(if (weekDone) "Week complete" else "This week")
        }
        // The chip is hidden when the streak has no runs, as with NoStreak.
        if (streak.runs > 0) {
            StreakChip(streak.runs)
        }
    }

    Spacer(Modifier.height(16.dp))

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The ring stays empty until the card has been seen, then fills to done over shown.
            // For example, 3 of 4 gives 0.75. The isNotEmpty check guards the division.
            ProgressRing(
                progress = if (revealed.value && days.isNotEmpty()) doneCount.toFloat() / days.size else 0f,
                size = 84.dp,
                strokeWidth = 8.dp,
                progressColor = if (weekDone) colors.accent else colors.sage,
            ) {
                // A finished week swaps the count for a check mark in the accent colour.
                if (weekDone) {
                    BaoIcon("check", tint = colors.accent, modifier = Modifier.size(32.dp))
                } else {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // "lnum" asks the font for lining figures, so the count sits evenly inside
                        // the ring.
                        Text(
                            doneCount.toString(),
                            style = MaterialTheme.typography.headlineMedium.copy(
                                fontFeatureSettings = "lnum",
                            ),
                            color = colors.ink,
                        )
                        Text(
                            "of ${days.size}",
                            style = MaterialTheme.typography.labelSmall,
                            color = colors.muted,
                        )
                    }
                }
            }
            // Sparkles need both a pending celebration and a seen card, and are seeded with the
            // week key.
            if (celebrate && revealed.value) {
                Sparkles(modifier = Modifier.matchParentSize(), seed = sparkleSeed)
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One dot per shown day, in list order.
                days.forEach { day ->
                    val isToday = day.date == today
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier
                            .size(28.dp)
                            .background(
                                when {
                                    // Fill order: done takes sage first, then skipped takes the
                                    // border colour, and any other day gets paper.
                                    day.done -> colors.sage
                                    day.skipped -> colors.border
                                    else -> colors.paper
                                },
                                CircleShape,
                            )
                            .border(
                                width = if (isToday && !day.done) 2.dp else 1.dp,
                                color = when {
                                    // Today, while not done, gets a 2 dp accent outline; a done
                                    // today shows the sage outline like other done days.
                                    isToday && !day.done -> colors.accent
                                    day.done -> colors.sage
                                    else -> colors.border
                                },
                                shape = CircleShape,
                            ),
                    ) {
                        if (day.done) {
                            BaoIcon("check", tint = colors.surface, modifier = Modifier.size(14.dp))
                        } else {
                            // "EEEEE" is the narrow weekday form, a single letter such as "M".
                            Text(
                                day.date.format(DateTimeFormatter.ofPattern("EEEEE", Locale.UK)),
                                style = MaterialTheme.typography.labelSmall,
                                color = if (isToday) colors.accentStrong else colors.muted,
                            )
                        }
                    }
                }
            }
            Text(
                when {
                    // A finished week is checked first. Then, with 4 days shown, 0 done gives "4
                    // sessions this week.", 3 done gives "One to go." and 1 done gives "3 to go."
                    weekDone -> "Every session done."
                    doneCount == 0 -> "${days.size} sessions this week."
                    days.size - doneCount == 1 -> "One to go."
                    else -> "${days.size - doneCount} to go."
                },
                style = MaterialTheme.typography.bodyMedium,
                color = colors.muted,
            )
        }
    }
}

@Composable
private fun LegendDot(color: Color, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Canvas(Modifier.size(6.dp)) { drawCircle(color) }
        Text(text, color = BaoTheme.colors.muted, style = MaterialTheme.typography.bodySmall)
    }
}

// Splits a note at blank lines: the first paragraph is the lead, the rest the story
fun splitCoachNote(note: String): CoachNoteParts {
    // Splits on a newline, optional whitespace and another newline, so lines holding only spaces
    // also break paragraphs. For example, "Hi.\n  \nRun easy.\n\nDrink." gives lead "Hi." and
    // story "Run easy.\n\nDrink.". A blank note gives two empty strings.
    val paragraphs = note.trim().split(Regex("\\n\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() }
    return CoachNoteParts(firstParagraph = paragraphs.firstOrNull().orEmpty(), remainingText = paragraphs.drop(1).joinToString("\n\n"))
}

/**
 * As a when expression over the enum, it must cover every Completion value, so adding one will not
 * compile until a label is given.
 */
fun completionLabel(completion: Completion): String = when (completion) {
    Completion.FULL -> "Session complete"
    Completion.MOST -> "Mostly complete"
    Completion.SHORT -> "Cut short"
    Completion.UNPLANNED -> "Extra run"
}

private fun doneBubble(day: Day): String {
    // Adding 30 before dividing rounds to the nearest minute: 1,770 s gives 30 and 1,769 s gives
    // 29. With no session, planned reads as 0.
    val actual = (day.runs.sumOf { it.seconds } + 30) / 60
    val planned = day.session?.minutes ?: 0
    return when (completion(day)) {
        Completion.FULL -> "That's today's session done."
        Completion.MOST -> "You did $actual of the $planned minutes planned."
        Completion.SHORT -> "That was $actual of the $planned minutes planned, so the session is still open. Have another go when you can."
        Completion.UNPLANNED -> "Nothing was planned today, so this one's extra. Keep it easy."
    }
}

/**
 * These strings are the AnimatedContent keys. A day with runs is checked before skipped, and its
 * completion is part of the key, such as "ran-SHORT", so a change in completion also animates.
 */
private fun dayState(day: Day?): String = when {
    day == null -> "none"
    day.ran -> "ran-${completion(day)}"
    day.skipped -> "skipped"
    day.session != null -> "session"
    else -> "rest"
}

// Developer sheet that shifts the app clock by an offset in minutes; "Reset to now"
// brings it back to real time.
@Composable
private fun DevClockDialog(onDismiss: () -> Unit, onChanged: () -> Unit) {
    // Read once per opening, because the sheet leaves composition when closed and the next opening
    // reads DevClock again.
    val offsetMinutes = remember { mutableStateOf(DevClock.offset.toMinutes()) }
    // The subtitle adds the offset to the real time. 1,500 minutes reads "shifted 1 days 1 h".
    // Kotlin division truncates toward zero, so -90 minutes reads "0 days -1 h".
    val now = LocalDateTime.now().plusMinutes(offsetMinutes.value)
        .format(DateTimeFormatter.ofPattern("EEEE d MMMM, HH:mm", Locale.UK)) +
        (if (offsetMinutes.value == 0L) " \u00b7 real time"
        else " \u00b7 shifted ${offsetMinutes.value / 1440L} days ${offsetMinutes.value % 1440L / 60L} h")
    // Reset shifts by the negative of the current offset, which brings the total back to 0 through
    // the same path as the other buttons.
    BaoSheet(onDismiss = onDismiss, title = "Developer clock", icon = "sun",
        subtitle = now,
        primary = SheetAction("Done", onClick = onDismiss),
        secondary = SheetAction("Reset to now") { shiftClock(onChanged, offsetMinutes, -offsetMinutes.value) }) {
        DevClockDialogContent(onChanged, offsetMinutes)
    }
}

private fun shiftClock(onChanged: () -> Unit, offsetMinutes: MutableState<Long>, by: Long) {
    // The local state is updated first so the subtitle recomposes. DevClock then gets the new
    // total, not the step, and onChanged triggers the refresh.
    offsetMinutes.value = offsetMinutes.value + by
    DevClock.set(offsetMinutes.value)
    onChanged()
}

// Moves the shifted clock to the given hour, on the hour, of the day it currently shows.
private fun setClockHour(offsetMinutes: MutableState<Long>, onChanged: () -> Unit, hour: Int) {
    // withMinute(0) keeps the seconds, so the difference is whole minutes. At a shown 14:37, hour
    // 8 gives 08:00 the same day, a shift of -397 minutes, so an earlier hour moves the clock
    // backward.
    val current = LocalDateTime.now().plusMinutes(offsetMinutes.value)
    val target = current.withHour(hour).withMinute(0)
    shiftClock(onChanged, offsetMinutes, Duration.between(current, target).toMinutes())
}

// Sheet content of the developer clock dialog: moves the clock offset (in minutes) by a day,
// a week or an hour, or jumps to a fixed hour of the day.
@Composable
private fun ColumnScope.DevClockDialogContent(onChanged: () -> Unit, offsetMinutes: MutableState<Long>) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // 1,440 minutes is one day.
        SecondaryButton("\u22121 day", { shiftClock(onChanged, offsetMinutes, -1440L) }, modifier = Modifier.weight(1f))
        SecondaryButton("+1 day", { shiftClock(onChanged, offsetMinutes, 1440L) }, modifier = Modifier.weight(1f))
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // 10,080 minutes is seven days.
        SecondaryButton("+1 week", { shiftClock(onChanged, offsetMinutes, 10080L) }, modifier = Modifier.weight(1f))
        SecondaryButton("+1 hour", { shiftClock(onChanged, offsetMinutes, 60L) }, modifier = Modifier.weight(1f))
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // setClockHour takes the offset state before the callback, the reverse of shiftClock's argument
        // order; the hour uses a 24-hour clock, so 20 matches the 8 pm label.
        SecondaryButton("8 am", { setClockHour(offsetMinutes, onChanged, 8) }, modifier = Modifier.weight(1f))
        SecondaryButton("8 pm", { setClockHour(offsetMinutes, onChanged, 20) }, modifier = Modifier.weight(1f))
    }
}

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
    streak: Streak = NoStreak,
    onDateTap: () -> Unit = {},
    onSecondaryAction: () -> Unit = {},
    banner: @Composable () -> Unit = {},
) {
    val colors = BaoTheme.colors
    // Re-split only when the note text changes.
    val parts = remember(note.text) { splitCoachNote(note.text) }
    val session = day?.session
    // The stage is an index into Coach.stages, and an out-of-range index gives null, as a missing
    // stage does.
    val stage = session?.stage?.let { Coach.stages.getOrNull(it) }
    // A stage gives "Week 2 · Run 3". Without one, a continuous-goal plan shows the current coach
    // label, and any other plan shows an empty string, which the header drops.
    val stageLabel = stage?.let { "Week ${it.week} \u00b7 Run ${it.run}" }
        ?: if (profile.plan.goal == Goal.CONTINUOUS) state.current?.label ?: "" else ""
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
            // indication = null gives the hidden tap no ripple, so the header looks like plain
            // text.
            Text(
                listOf(dateLabel, stageLabel).filter { it.isNotBlank() }.joinToString(" \u00b7 "),
                modifier = Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = remember(onDateTap) {
                        { registerTap(onDateTap, tapState) }
                    },
                ),
                color = colors.muted,
                style = MaterialTheme.typography.labelSmall,
            )
            // The badge shows whenever DevClock reports a shift, whatever screen state is shown.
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
                // A day with runs is checked before a skipped one, then the session kind. A null
                // session never matches the set or the equality checks, so it reaches the rest
                // line.
                day != null && day.ran -> doneHeadline(completion(day))
                day != null && day.skipped -> "A skipped session is *okay*."
                session?.kind in setOf(SessionKind.RUN_WALK, SessionKind.TIME_ON_FEET) -> "Slow is *still* running."
                session?.kind == SessionKind.WALK -> "A walk *counts* today."
                session?.kind == SessionKind.LONG -> "Take the long way *easy*."
                session == null -> "Rest is part of the *plan*."
                else -> "One step at a *time*."
            },
        )
        // The extra content, such as a milestone card, sits under the headline and is wrapped in
        // Reveal.
        extra?.let { content -> Reveal { content() } }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Priority order: a cut-short run shows NEUTRAL before the done check can show
            // CHEERING, and pending questions show THINKING before a rest day can show RESTING.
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
                    // substringAfterLast returns the whole reply when it has no blank-line break.
                    reply.text.substringAfterLast("\n\n")
                } else {
                    todayBubble(day, session, parts.firstParagraph)
                },
                Modifier.weight(1f),
            )
        }

        // One lambda serves both the ran-but-unfinished case and the done case, so both show the
        // same tappable summary.
        val doneCard: @Composable (Day) -> Unit = { shownDay ->
            Reveal {
                BaoCard(Modifier.tactileClick(onClick = onStart)) {
                    todayPresentationContent(shownDay, colors, footer, profile, state)
                }
            }
        }

        // A day with runs that is not done yet, for example cut short, shows its summary above the
        // "Still to do" session card below.
        if (day != null && day.ran && !day.done) doneCard(day)

        when {
            // Only one branch runs: done, then skipped, then a planned session, then the rest-day
            // fallback.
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
                    // The title changes once runs exist, so an unfinished day reads "Still to do".
                    SectionLabel(if (day != null && day.ran) "Still to do" else "Today's session")
                    Spacer(Modifier.height(8.dp))
                    // A course of exactly 5,000 metres is shown as "5 km course" instead of the
                    // session's own metric.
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
                        // The Walk legend appears only when the timeline has at least one
                        // non-running segment.
                        if (RunTimeline.of(session.steps).any { !it.kind.running }) {
                            LegendDot(colors.walk, "Walk")
                        }
                    }
                    footer()
                }
                // The button and the card share onStart, so both open the same day.
                PrimaryButton("See today's workout", onStart, modifier = Modifier.fillMaxWidth())
            }
            else -> {
                // With no session and no done or skipped day, the next planned day is shown if one
                // exists; its click lambda is remembered per handler and day.
                upNext?.let { next ->
                    UpNextCard(next, remember(onSelectDay, next) { { onSelectDay(next.date) } })
                }
                footer()
            }
        }

        // The week card is left out when none of the days has a session, even if some were run.
        if (week.any { it.session != null }) {
            WeekCard(week, date, streak)
        }

        // The notes only show before the day is run or skipped, and only when the note has more
        // than one paragraph.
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

/**
 * The post-run celebration, shown over the app while [AppState.celebratingRun] is set: Bao
 * cheering in the confetti, the run's milestone and the badges it earned. Continue ends it.
 */
@Composable
fun RunCelebration(app: AppState, viewModel: AppViewModel) {
    // Nothing is drawn unless a run is being celebrated.
    val run = app.celebratingRun ?: return
    val celebrations = app.snapshot?.celebrations ?: emptyList()
    // The run's own celebration is found by the id "run:" followed by the run id. It can be
    // missing, in which case the fallbacks below apply.
    val event = celebrations.firstOrNull { it.id == "run:${run.id}" }
    // A badge still waiting in the celebrations is one this run has just earned.
    val badges = (app.snapshot?.badges ?: emptyList()).filter { badge -> celebrations.any { it.id == badge.id } }
    Box(Modifier.fillMaxSize().background(BaoTheme.colors.paper)) {
        Confetti(Modifier.matchParentSize())
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BaoCelebrating(CoachMood.CHEERING, 120.dp)
            if (badges.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    badges.forEach { BadgeMedal(it) }
                }
            }
            // Without a matching event, the card reads "Run saved" with the run's distance and
            // time. The third argument is true when badges were earned.
            MilestoneCard(
                event?.title ?: "Run saved",
                event?.body ?: "${preciseDistance(run.meters)} in ${timeLabel(run.seconds)}.",
                badges.isNotEmpty(),
            ) {
                // Continue passes the run and the ids of the badges shown, so the view model can
                // end the celebration.
                viewModel.finishCelebration(run, badges.map { it.id })
            }
        }
    }
}
