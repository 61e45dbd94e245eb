package app.zallenix.ui.today

import androidx.compose.animation.AnimatedContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.zallenix.backend.Celebration
import app.zallenix.backend.PlannedDay
import app.zallenix.backend.Streak
import app.zallenix.celebration.MilestoneCard
import app.zallenix.core.CoachMessage
import app.zallenix.core.CoachState
import app.zallenix.core.Day
import app.zallenix.core.Profile
import app.zallenix.core.Suggestion
import app.zallenix.data.AppState
import app.zallenix.data.AppViewModel
import app.zallenix.health.ReadinessSummary
import app.zallenix.navigation.Navigator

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

    // Each displayed day renders from the lambda's own day, not from selectedDay, so outgoing
    // content keeps showing its old day while the transition runs. The callbacks passed below are
    // remembered so they keep their identity across recompositions.
    AnimatedContent(targetState = selectedDay) { day ->
        TodayPresentation(
            modifier,
            profile,
            state.today,
            day,
            coachState,
            coachMessage,
            plannedDay?.note,
            weekDays,
            state.message,
            remember(navigator, state) { { navigator.openDay(state.today) } },
            remember { { pickedSuggestion = it } },
            { ReadinessSummary(state, onOpenHealth) },
            celebration?.let { event ->
                {
                    // A missing title or body shows as empty text. Any id ending in "graduation"
                    // sets the flag, so "run-graduation" gives true. The acknowledge callback is
                    // rebuilt when model or event changes, so it acknowledges the event currently
                    // shown.
                    MilestoneCard(
                        event.title ?: "",
                        event.body ?: "",
                        event.id.endsWith("graduation"),
                        remember(model, event) { { model.acknowledge(event.id) } },
                    )
                }
            },
            recentDays,
            localTomorrow,
            remember(navigator) { { date -> navigator.openDay(date) } },
            state.snapshot?.streak ?: NoStreak,
            remember { { showStreak = true } },
            onRefresh,
        ) {
            PromptTiles(state, model, onOpenHealth, onRefresh)
        }
    }
}

// Shown when the snapshot carries no streak.
private val NoStreak = Streak(0)
