/*
 * Draws one day of the training plan from app state. It finds the day through daysFor and the plan
 * entry through plannedDay, then shows a heading, the runs recorded that day, the workout card or
 * a rest message, and controls to move or skip the session. Changes go through the view model
 * (loadHistory, deleteRun, skip, move) and page changes through LocalNavigator. The only local
 * state is showMove, which opens the move sheet.
 */
package app.zallenix.ui.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.zallenix.components.BaoCard
import app.zallenix.components.BaoSheet
import app.zallenix.components.PrimaryButton
import app.zallenix.components.QuietBack
import app.zallenix.components.ScreenHeading
import app.zallenix.components.SecondaryButton
import app.zallenix.components.SectionLabel
import app.zallenix.components.SessionMetric
import app.zallenix.components.BigMetric
import app.zallenix.components.SheetAction
import app.zallenix.components.WorkoutShape
import app.zallenix.components.StepList
import app.zallenix.components.dayLabel
import app.zallenix.components.shortDate
import app.zallenix.components.sessionName
import app.zallenix.core.Coach
import app.zallenix.core.simpleGuidance
import app.zallenix.data.AppState
import app.zallenix.data.AppViewModel
import app.zallenix.data.daysFor
import app.zallenix.data.plannedDay
import app.zallenix.health.ReadinessSummary
import app.zallenix.navigation.LocalNavigator
import app.zallenix.sync.SyncStatus
import app.zallenix.sync.WorkoutSyncStatus
import app.zallenix.theme.BaoTheme
import app.zallenix.ui.run.RunDetailContent
import app.zallenix.ui.run.completion
import app.zallenix.ui.run.doneHeadline

import java.time.LocalDate

/**
 * The session screen: the day's target, the shape of the workout, any runs
 * recorded that day and, where the plan allows, controls for moving or
 * skipping the session.
 */
@Composable
fun SessionDetail(
    state: AppState,
    date: LocalDate,
    vm: AppViewModel,
    modifier: Modifier,
    onReadinessClick: () -> Unit = {},
    onSyncClick: () -> Unit = {},
    onTrack: () -> Unit = {},
    status: SyncStatus = SyncStatus(),
) {
    // With no profile the composable returns before drawing anything, so the screen stays empty.
    val profile = state.profile ?: return
    // Only the entry whose date matches is kept. When none matches, day is null, and every later
    // branch checks for that.
    val day = daysFor(state, date).firstOrNull { it.date == date }
    val navigator = LocalNavigator.current
    val session = day?.session
    // Keyed on date, so opening a different day starts with the sheet closed.
    var showMove by remember(date) { mutableStateOf(false) }
    val planned = plannedDay(state, date)
    // A missing plan entry counts as not skippable, because null == true is false.
    val canSkip = planned?.canSkip == true

    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        QuietBack("Back") { navigator.back() }

        val heading = "${dayLabel(date)} \u00b7 ${shortDate(date)}"
        // Branch order decides the headline. A day that is both skipped and run shows the done
        // headline, because ran is checked first.
        val headline = when {
            day != null && day.ran -> doneHeadline(completion(day))
            day != null && day.skipped -> "A little room to *breathe*."
            session != null -> sessionName(session)
            else -> "Time to *recharge*."
        }
        ScreenHeading(heading, headline)

        // Each run recorded on this day gets its own detail above the target.
        if (day != null && day.ran) {
            // This assumes a coach is always set when the day has runs. A null coach throws here.
            val coach = state.coach!!
            val guidance = simpleGuidance(profile, coach)

            // Reload the history only when one of this day's runs is not in it yet.
            LaunchedEffect(date) {
                // Keyed on the date, so this check runs once per day shown, not on every
                // recomposition. A history holding all of the runs skips the reload.
                if (day.runs.any { run -> state.history.none { it.id == run.id } }) {
                    vm.loadHistory(true)
                }
            }
            day.runs.forEach { run ->
                val summary = state.history.firstOrNull { it.id == run.id }
                // The history summary supplies the route. A run not yet in history is shown
                // without a route until loadHistory fills the history and the screen recomposes.
                val detailed = summary?.let { run.copy(route = it.route) } ?: run
                RunDetailContent(
                    detailed,
                    session,
                    state.snapshot?.debriefs?.get(detailed.id),
                    guidance,
                    // Leave the page once its last run is deleted.
                    {
                        vm.deleteRun(detailed)
                        // The day is the one captured in this composition. A size of 1 therefore
                        // means the run being deleted was the only one. With two runs, the page
                        // stays open.
                        if (day.runs.size == 1) navigator.back()
                    },
                )
            }
        }

        // A done day or a day with no session gets only the rest text. In the else branch, session
        // is smart-cast to non-null.
        if ((day != null && day.done) || session == null) {
            Text("There's no workout today. A gentle walk is fine if you feel like moving.", style = MaterialTheme.typography.bodyLarge, color = BaoTheme.colors.muted)
        } else {
            BaoCard {
                SectionLabel(when {
                    day != null && day.skipped -> "Skipped session"
                    day != null && day.ran -> "Still to do"
                    else -> "The workout"
                })
                Spacer(Modifier.height(8.dp))

                // A 5 km course shows the course distance instead of the usual metric.
                if (session.courseDistanceMeters == 5000) {
                    BigMetric("5", "km course")
                } else {
                    SessionMetric(session)
                }

                // The stage is an index into Coach.stages. An index out of range gives null from
                // getOrNull, and the week and run line is left out.
                session.stage?.let { index ->
                    Coach.stages.getOrNull(index)?.let { stage ->
                        Text("Week ${stage.week} · Run ${stage.run}", style = MaterialTheme.typography.bodyMedium, color = BaoTheme.colors.muted)
                    }
                }
                Spacer(Modifier.height(12.dp))
                WorkoutShape(session.steps)

                Spacer(Modifier.height(24.dp))
                // The second argument is the negation of simpleGuidance. This line also relies on
                // the coach being non-null.
                StepList(session.steps, !simpleGuidance(profile, state.coach!!))
                // Readiness is shown only for today.
                if (date == state.today) {
                    ReadinessSummary(state, onReadinessClick)
                }
            }

            // The plan's note for the day, falling back to the session's own reason.
            val note = planned?.note?.text?.takeIf { it.isNotBlank() }
                ?: session.why.takeIf { it.isNotBlank() }
            if (note != null) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    SectionLabel("A note from Bao")
                    Text(note, style = MaterialTheme.typography.bodyLarge, color = BaoTheme.colors.muted)
                }
            }

            PrimaryButton("Track on this phone", onClick = onTrack, modifier = Modifier.fillMaxWidth())
            // The sync row appears only when sync is enabled, and it sits below the track button.
            if (status.enabled) WorkoutSyncStatus(status, date, onSyncClick)
        }

        // Move and skip controls, shown when the plan allows skipping this day.
        if (canSkip && day != null) {
            HorizontalDivider(color = BaoTheme.colors.border)
            SectionLabel("Make it work for you")

            val moveDays = planned?.canMoveTo.orEmpty()
            if (moveDays.isNotEmpty()) {
                // The button appears only when there is at least one target day, so the sheet
                // normally opens with choices.
                SecondaryButton("Move to another day", onClick = { showMove = true }, modifier = Modifier.fillMaxWidth())
            }

            // Passing the inverse of the current flag lets the same button both skip and restore
            // the session.
            TextButton({ vm.skip(date, !day.skipped) }, modifier = Modifier.fillMaxWidth()) {
                Text(
                    if (day.skipped) "Put this session back" else "Skip this session",
                    style = MaterialTheme.typography.labelLarge, color = BaoTheme.colors.muted,
                )
            }
        }
    }

    // The sheet is emitted after the column rather than inside it, so it is not part of the
    // scrolling content.
    if (showMove) {
        // This list is recomputed because the earlier moveDays only exists inside the skip block.
        // The empty-list subtitle covers canMoveTo being empty.
        val moveDays = planned?.canMoveTo.orEmpty()
        BaoSheet(
            onDismiss = { showMove = false },
            title = "Move this session",
            icon = "calendar",
            subtitle = if (moveDays.isEmpty()) "There's no day it can move to." else "Up to three days either way.",
            primary = SheetAction("Cancel", onClick = { showMove = false }),
        ) {
            moveDays.forEach { target ->
                SecondaryButton(
                    "${dayLabel(target)} · ${shortDate(target)}",
                    onClick = { vm.move(date, target, "session"); navigator.back(); navigator.openDay(target); showMove = false },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
