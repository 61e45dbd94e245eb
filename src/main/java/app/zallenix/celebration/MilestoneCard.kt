/*
 * Shows a celebration card with the mascot, a title, a body text and a full-width continue button,
 * and gives haptic feedback when it appears. The big flag switches the card to a stronger variant:
 * a second haptic pulse, different label and button text, and a confetti layer drawn over the
 * card.
 */
package app.zallenix.celebration

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp

import app.zallenix.components.BaoCard
import app.zallenix.components.PrimaryButton
import app.zallenix.components.SectionLabel
import app.zallenix.core.CoachMood
import app.zallenix.mascot.BaoCelebrating
import app.zallenix.theme.BaoTheme

import kotlinx.coroutines.delay

@Composable
fun MilestoneCard(title: String, body: String, big: Boolean = false, onContinue: () -> Unit) {
    val haptics = LocalHapticFeedback.current
    // Keyed on title, so the haptics run on first composition and again only when title changes,
    // not on every recomposition; a change to big alone does not restart them.
    LaunchedEffect(title) {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        if (big) {
            // The 180 ms pause lets the two long-press pulses be felt as separate buzzes.
            delay(180)
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }
    Box {
        BaoCard {
            SectionLabel(if (big) "You did it" else "New milestone")
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                BaoCelebrating(CoachMood.CHEERING, 72.dp)
                Spacer(Modifier.width(14.dp))
                // weight(1f) gives the text column whatever width remains after the 72 dp mascot
                // and 14 dp spacer.
                Column(Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.headlineSmall, color = BaoTheme.colors.ink)
                    Spacer(Modifier.height(6.dp))
                    Text(body, style = MaterialTheme.typography.bodyMedium, color = BaoTheme.colors.muted)
                }
            }
            Spacer(Modifier.height(16.dp))
            PrimaryButton(if (big) "What's next?" else "Keep going", onContinue, modifier = Modifier.fillMaxWidth())
        }
        // Drawn after BaoCard inside the Box, so the confetti sits on top, and matchParentSize
        // sizes it to the card without changing the Box's measured size.
        if (big) {
            Confetti(modifier = Modifier.matchParentSize())
        }
    }
}
