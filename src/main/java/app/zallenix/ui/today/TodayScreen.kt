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

private val NoStreak = Streak(current = 0)

@Composable
fun TodayScreen(
    modifier: Modifier,
    app: AppState,
    viewModel: AppViewModel,
    onBack: () -> Unit = {},
    onOpenCoach: () -> Unit = {}
) {
    // Without a profile or coach the screen renders nothing at all.
    val profile = app.profile ?: return
    val coach = app.coach ?: return
    val day = app.plannedDay(app.today)
    val todaySession = day?.day
    // Recomputed only when app.revision changes.
    val pendingQuestions = remember(app.revision) { app.pendingCoachQuestions() }
    // This is the placeholder shown until today's plan has a coach message.
    val bao = day?.bao ?: CoachMessage(
        topic = CoachTopic.TODAY,
        mood = CoachMood.NEUTRAL,
        eyebrow = "Today",
        body = "Bao is still putting today together. Give it a moment."
    )
    var selectedQuestion by remember { mutableStateOf<Suggestion?>(null) }
    var clockDialog by remember { mutableStateOf(false) }
    val navigator = LocalNavigator.current

    if (clockDialog) {
        DevClockDialog(
            onDismiss = { clockDialog = false },
            onApply = { viewModel.refresh("Clock moved") }
        )
    }

    val milestone = app.snapshot?.celebrations?.firstOrNull { it.kind == "milestone" }
    // Keyed on the milestone id, so the event fires once per distinct milestone. A null milestone
    // sends nothing.
    LaunchedEffect(milestone?.id) {
        milestone?.let { Analytics.track("milestone_shown", mapOf("id" to it.id)) }
    }

    // logs every pending question once its id list changes
    LaunchedEffect(pendingQuestions.map { it.id }) {
        pendingQuestions.forEach {
            // Only the part of the id before the first colon is sent, or the whole id if it has
            // none.
            Analytics.track("question_shown", mapOf(
                "question" to it.id.substringBefore(":"),
                "title" to it.title,
                "recommended" to it.recommended.name
            ))
        }
    }

    // Looks across this week and next for the first day strictly after today that has a session
    // and is neither done nor skipped. It is null if none falls in those two weeks.
    val nextSession = (app.daysFor(app.today) + app.daysFor(app.today.plusWeeks(1)))
        .firstOrNull { it.date > app.today && it.session != null && !it.done && !it.skipped }

    // contentKey compares dayState(), so the transition runs only when the day's state changes,
    // not on every new session value.
    AnimatedContent(
        targetState = todaySession,
        transitionSpec = {
            (fadeIn(tween(260, delayMillis = 80)) +
                slideInVertically(tween(320, easing = FastOutSlowInEasing), initialOffsetY = { it / 12 }))
                .togetherWith(fadeOut(tween(140)))
        },
        label = "today",
        contentKey = { it.dayState() }
    ) { session ->
        val tone = AmbientTone.of(session, app.snapshot?.risk)
        AmbientScreen(tone) {
            ScreenFrame(
                screen = Screens.TODAY,
                modifier = modifier.padding(horizontal = 18.dp),
                active = "Today",
                cenotaphElevated = tone.inMourning,
                navLabel = tone.inMourning || app.courage.quick
            ) {
                TodayHeader(app, profile, coach.mood, tone.inMourning)

                // The handler is null when there is no session today.
                val openLibrary: (() -> Unit)? =
                    { navigator?.go(Destination.DayDetail(session?.date ?: app.today)) }
                        .takeIf { session != null }

                val pending = pendingQuestions.firstOrNull()
                if (pending != null) {
                    // The question opens only when the tone allows it. Otherwise a null handler is
                    // passed.
                    val onQuestion: (() -> Unit)? =
                        { selectedQuestion = pending }.takeIf { tone.questionWorthy }

                    CoachMorningLine(
                        state = coach.copy(message = bao, nextSession = nextSession),
                        onOpen = onOpenCoach,
                        pendingQuestion = pending,
                        onOpenQuestion = onQuestion,
                        onOpenLibrary = openLibrary
                    )
                } else {
                    CoachMorningLine(
                        state = coach.copy(message = bao, nextSession = nextSession),
                        onOpen = onOpenCoach,
                        onOpenLibrary = openLibrary
                    )
                }

                milestone?.let {
                    CelebrationBanner(it)
                    Spacer(Modifier.height(20.dp))
                }

                content(app, viewModel, navigator, clockDialog) { open -> clockDialog = open }

                Spacer(Modifier.height(12.dp))
            }
        }
    }

    CoachQuestionSheet(
        suggestion = selectedQuestion,
        onDismiss = { selectedQuestion = null },
        onChoice = { choice ->
            selectedQuestion?.let { viewModel.decide(it, choice) }
            selectedQuestion = null
        }
    )
}

@Composable
private fun TodayHeader(state: AppState, profile: Profile, mood: CoachMood, inMourning: Boolean) {
    val user = state.user
    val name: String = user?.displayName
        ?: CoachIdentity.defaultDisplayName
    // The snapshot's percent wins over the local one. toInt drops any fraction, so 67.9 shows as
    // 67.
    val done = (state.snapshot?.completion?.percent ?: state.percentComplete).toInt()
    HandCaption(name, subtitle = "$done% fitter than Monday")
}
