/*
 * Renders two account states from caller-supplied values, holding no state of its own: a
 * full-screen placeholder for when no plan is available, and a one-line status banner. In the
 * placeholder, the fetching flag alone picks the headline, the mascot's mood and animation, the
 * bubble text, and whether a retry button appears. The banner builds its text from the offline
 * flag and the queued-change count, using a private helper for singular or plural wording.
 */
package app.zallenix.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.zallenix.components.Headline
import app.zallenix.components.PrimaryButton
import app.zallenix.components.SpeechBubble
import app.zallenix.core.CoachMood
import app.zallenix.mascot.ReactiveBao
import app.zallenix.theme.BaoTheme

/** Shown while there is no plan to display yet: either fetching it, or
 *  explaining that the server can't be reached and offering a retry. */
@Composable
fun WaitingForPlan(fetching: Boolean, onRetry: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .background(BaoTheme.colors.paper)
            .statusBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
    ) {
        Headline(
            if (fetching) "Fetching your *plan*." else "Bao needs a *connection*."
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The mascot animates only while fetching and rests when offline.
            ReactiveBao(if (fetching) CoachMood.THINKING else CoachMood.RESTING, size = 64.dp, animate = fetching)
            SpeechBubble(
                if (fetching) {
                    "One moment while I get your plan."
                } else {
                    "I can't reach the server, and this phone doesn't have your plan yet. Once it has, I'll keep a copy here for runs without signal."
                },
                Modifier.weight(1f),
            )
        }
        // The retry button appears only when not fetching; tapping it just calls onRetry, so the
        // caller decides what retrying does.
        if (!fetching) PrimaryButton("Try again", onRetry, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Emits nothing when online with no queued changes; otherwise one status line, e.g. offline with
 * count 3 gives "Offline. 3 changes will send when you're back online."
 */
@Composable
fun PendingBanner(offline: Boolean, count: Int) {
    if (!offline && count == 0) return
    // The offline-with-changes case is checked before plain offline so a pending count is never
    // hidden behind the generic offline text.
    val text = when {
        offline && count > 0 -> "Offline. ${waiting(count)} will send when you're back online."
        offline -> "Offline. Showing your saved plan."
        else -> "${waiting(count)} to send."
    }
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .background(BaoTheme.colors.surface)
            .statusBarsPadding()
            .padding(horizontal = 24.dp, vertical = 8.dp),
        color = BaoTheme.colors.muted,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Exactly 1 gives "1 change", and any other count, e.g. 4, gives "4 changes".
 */
private fun waiting(count: Int) = if (count == 1) "1 change" else "$count changes"
