/*
 * Draws the Plan tab for one week: a pager that moves between weeks, a list of the week's days
 * with a session or a run, a line naming the rest days, Bao's written view of the week, the races
 * card and a button to adjust the plan. PlanScreen reads everything from AppState and sends
 * changes through AppViewModel (changeWeek, addBRace, removeBRace, decide). WeekArrow and DayRow
 * are private pieces used only by PlanScreen. The coach question sheet is driven by a local prompt
 * state that the question card sets and the sheet clears.
 */
package app.zallenix.ui.plan

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.zallenix.components.BaoCard
import app.zallenix.components.BaoIcon
import app.zallenix.components.SecondaryButton
import app.zallenix.components.SectionLabel
import app.zallenix.components.SelectionCard
import app.zallenix.components.dayLabel
import app.zallenix.components.sessionKindLabel
import app.zallenix.components.sessionName
import app.zallenix.components.sessionTint
import app.zallenix.components.shortDate
import app.zallenix.components.rememberReducedMotion
import app.zallenix.components.tactileClick
import app.zallenix.core.Coach
import app.zallenix.core.CoachMood
import app.zallenix.core.Day
import app.zallenix.core.Suggestion
import app.zallenix.core.simpleGuidance
import app.zallenix.data.AppState
import app.zallenix.data.AppViewModel
import app.zallenix.data.daysFor
import app.zallenix.data.weekBrief
import app.zallenix.mascot.BaoCharacter
import app.zallenix.navigation.LocalNavigator
import app.zallenix.theme.BaoTheme
import app.zallenix.ui.run.Completion
import app.zallenix.ui.run.completion
import app.zallenix.ui.shared.CoachQuestionSheet
import app.zallenix.ui.shared.pendingCoachQuestions
import app.zallenix.ui.today.completionLabel

import java.time.LocalDate

// The Plan tab: a week pager, the days of the week, Bao's reading of the week and the races.
@Composable
fun PlanScreen(
    state: AppState,
    vm: AppViewModel,
    modifier: Modifier,
    onCalendar: () -> Unit = {},
    onEdit: () -> Unit,
) {
    // Without a profile or coach the screen returns early and draws nothing, so everything below
    // can use both without null checks.
    val profile = state.profile ?: return
    val coach = state.coach ?: return
    val nav = LocalNavigator.current
    // The displayed week is keyed by its start date, and weekEnd is six days later, so the range
    // covers seven days.
    val weekStart = Coach.weekStart(state.week)
    val weekEnd = weekStart.plusDays(6)
    val days = daysFor(state, weekStart)
    val questions = pendingCoachQuestions(state)
    // Holds the suggestion handed to the question sheet; the question card sets it and both
    // dismissing and choosing set it back to null.
    var prompt by remember { mutableStateOf<Suggestion?>(null) }
    // Days with a session or a run get a row; the rest days are listed on one line below.
    val shown = days.filterNot { it.session == null && !it.ran }
    // This predicate is the exact negation of the filter above, so every day lands in exactly one
    // of shown and rest.
    val rest = days.filter { it.session == null && !it.ran }
    // RoundedCornerShape with an Int takes a percentage, and 50 percent rounds each end into a
    // full half circle.
    val pillShape = RoundedCornerShape(50)

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Week pager: arrows either side of the plan title and date range, with a link back to this week.
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The arrows ask the view model for a week step of -1 or +1; the displayed week comes
            // back through state.week.
            WeekArrow(side = "left") { vm.changeWeek(-1) }
            Column(
                Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // When simpleGuidance holds, a fixed program title replaces the plan's own title.
                Text(
                    if (simpleGuidance(profile, coach)) "Couch to 5K"
                    else profile.plan.title(),
                    color = BaoTheme.colors.muted,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    "${shortDate(weekStart)} – ${shortDate(weekEnd)}",
                    style = MaterialTheme.typography.titleMedium,
                )
                // The link only appears while the displayed week differs from the week containing
                // today, and it passes 0 where the arrows pass -1 and +1.
                if (Coach.weekStart(state.today) != weekStart) {
                    TextButton(
                        onClick = { vm.changeWeek(0) },
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        Text("This week", color = BaoTheme.colors.accentStrong, style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
            WeekArrow(side = "right") { vm.changeWeek(1) }
        }

        // Section header: the week heading plus the calendar door, on one row.
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight takes the spare width, which pushes the calendar pill to the right edge.
            Box(Modifier.weight(1f)) { SectionLabel("Your week") }
            // The semantics description gives screen readers a fuller purpose than the visible
            // "Calendar" text.
            Row(
                Modifier
                    .tactileClick(pillShape, onClick = { onCalendar() })
                    .background(BaoTheme.colors.surface, pillShape)
                    .border(1.dp, BaoTheme.colors.border, pillShape)
                    .padding(horizontal = 14.dp, vertical = 8.dp)
                    .semantics { contentDescription = "Open the calendar to move runs" },
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BaoIcon("pencil", BaoTheme.colors.accentStrong, Modifier.size(16.dp))
                Text("Calendar", color = BaoTheme.colors.ink, style = MaterialTheme.typography.labelLarge)
            }
        }

        // A pending coach question opens the question sheet.
        if (questions.isNotEmpty()) {
            // Only the first pending question is offered at a time, and the card always shows as
            // unselected.
            SelectionCard(
                title = "A question from Bao",
                detail = questions.first().title,
                selected = false,
                onClick = { prompt = questions.first() },
            )
        }

        // Read here because transitionSpec is not a composable scope and cannot call a remember
        // function itself.
        val reducedMotion = rememberReducedMotion()
        // Switching weeks slides the list in from the side you are moving toward; the pager
        // stays put at the top. Keyed on the week start date.
        AnimatedContent(
            targetState = weekStart to shown,
            transitionSpec = {
                val forward = targetState.first > initialState.first
                if (reducedMotion) {
                    // Reduced motion: change week without sliding.
                    EnterTransition.None togetherWith ExitTransition.None
                } else {
                    (slideInHorizontally { w -> if (forward) w / 3 else -w / 3 } + fadeIn()) togetherWith
                        (slideOutHorizontally { w -> if (forward) -w / 3 else w / 3 } + fadeOut())
                }
            },
            contentKey = { it.first },
            label = "week",
        ) { (_, list) ->
            // The week list, one row per day. Navigates to the day screen on tap.
            Column {
                // A divider goes between rows only, so a list of n rows gets n - 1 dividers.
                list.forEachIndexed { i, d ->
                    DayRow(d, state.today, onClick = { nav.openDay(d.date) })
                    if (i < list.lastIndex) HorizontalDivider(color = BaoTheme.colors.border)
                }
                // Shown only when no day of the week has a session or a run.
                if (list.isEmpty()) {
                    Text(
                        "No sessions this week.",
                        Modifier.padding(vertical = 18.dp),
                        color = BaoTheme.colors.muted,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
        // Skipped when the list is empty, since the empty message already covers an all-rest week.
        // Each day is shortened to the first three characters of its dayLabel.
        if (rest.isNotEmpty() && shown.isNotEmpty()) {
            Text(
                "Rest: " + rest.joinToString(", ") { dayLabel(it.date).take(3) },
                color = BaoTheme.colors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Bao's coaching reading of the week, above the races. The card is hidden when
        // there is no brief.
        weekBrief(state, weekStart)?.takeUnless { it.isBlank() }?.let { label ->
            BaoCard {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The thinking mood pairs the mascot with a commentary card rather than a
                    // result.
                    BaoCharacter(mood = CoachMood.THINKING, size = 36.dp, animate = true)
                    SectionLabel("Bao's view of the week")
                }
                Spacer(Modifier.height(8.dp))
                // Here label is the brief text itself, already checked to be non-blank.
                Text(label, color = BaoTheme.colors.muted, style = MaterialTheme.typography.bodyMedium)
            }
        }

        // Races: B-races are added and removed here (see RacesCard).
        RacesCard(profile.plan, state.today, vm::addBRace, vm::removeBRace)
        // Opening the plan editor is left to the caller through onEdit.
        SecondaryButton("Adjust my plan", onEdit, Modifier.fillMaxWidth())
    }
    // Placed outside the scrolling Column, so the sheet is not laid out inside the scrolled
    // content. onChoose passes the current suggestion and the user's answer to vm.decide before
    // clearing it, and prompt?.let skips the call if nothing is set.
    CoachQuestionSheet(
        suggestion = prompt,
        onDismiss = { prompt = null },
        onChoose = { accepted ->
            prompt?.let { vm.decide(it, accepted) }
            prompt = null
        }
    )

}

/**
 * The side string names the icon and picks the spoken label; any value other than "left" is
 * described as "Next week".
 */
@Composable
private fun WeekArrow(side: String, onClick: () -> Unit) {
    // The 48 dp size gives a full touch target around the icon, with a thin circular border drawn
    // on it.
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(48.dp)
            .border(1.dp, BaoTheme.colors.border, CircleShape)
            .semantics { contentDescription = if (side == "left") "Previous week" else "Next week" },
    ) {
        BaoIcon(side)
    }
}

/**
 * One row of the week list: a date column, a title and detail in the middle, and a status mark at
 * the end.
 */
@Composable
private fun DayRow(day: Day, today: LocalDate, onClick: () -> Unit) {
    val session = day.session
    // Uses the same test as the shown filter, so rows passed in by PlanScreen are clickable; a
    // rest day would get no click handler.
    val clickable = session != null || day.ran
    Row(
        Modifier
            .fillMaxWidth()
            .then(
                if (clickable)
                    Modifier.tactileClick(RoundedCornerShape(12.dp), pressedScale = 0.98f, onClick = onClick)
                else Modifier,
            )
            .padding(vertical = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.width(44.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Three uppercase letters of the day name sit above the day of the month.
            Text(dayLabel(day.date).take(3).uppercase(), color = BaoTheme.colors.muted, style = MaterialTheme.typography.labelSmall)
            // Today's date number is drawn in the accent colour so it stands out in the list.
            Text(
                day.date.dayOfMonth.toString(),
                color = if (day.date == today) BaoTheme.colors.accentStrong else BaoTheme.colors.ink,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The first matching case wins: a day that ran shows its completion even if it is also
            // marked skipped, and a skip hides the planned session name.
            Text(
                when {
                    day.ran -> completionLabel(completion(day))
                    day.skipped -> "Session skipped"
                    session != null -> sessionName(session)
                    else -> "Rest & recover"
                },
                color = if (session == null && !day.ran) BaoTheme.colors.muted else BaoTheme.colors.ink,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                when {
                    day.ran -> {
                        // Seconds across all of the day's runs, rounded to the nearest minute below.
                        val secs = day.runs.sumOf { it.seconds } + 30
                        // Worked example: runs of 100 and 25 seconds give 125 + 30 = 155, and 155
                        // / 60 is 2 minutes.
                        when (completion(day)) {
                            Completion.FULL -> "Done as planned"
                            // A short run keeps the session open, and the detail line says so.
                            Completion.SHORT -> "${secs / 60} of ${session?.minutes} min, so it's still open"
                            Completion.UNPLANNED -> "${secs / 60} min, not in the plan"
                            else -> "${secs / 60} of ${session?.minutes} min"
                        }
                    }
                    day.skipped -> "Another day is a fresh start"
                    // A session with a stage index shows that stage's label from Coach.stages; a
                    // null stage, or an index outside the list, falls back to the session kind
                    // label.
                    session != null -> "${session.minutes} min · ${session.stage?.let { Coach.stages.getOrNull(it)?.label } ?: sessionKindLabel(session.kind)}"
                    else -> "Room to recharge"
                },
                color = BaoTheme.colors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            // Shown only when the session was moved here from another day.
            day.movedFrom?.let {
                Text(
                    "Moved from ${dayLabel(it)}",
                    color = BaoTheme.colors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // A done day shows only the check; a planned session that is not done gets its kind colour
        // dot and a chevron, and any other day has no end mark.
        if (day.done) BaoIcon("check", tint = BaoTheme.colors.sage)
        else if (session != null) {
            Box(Modifier.size(8.dp).background(sessionTint(session.kind), CircleShape))
            BaoIcon("right", BaoTheme.colors.muted, Modifier.size(16.dp))
        }
    }
}
