/*
 * Renders a tappable Recovery row under a divider, with a colored status dot and a one-line label,
 * or nothing when health is off and no recovery choice exists. Label and color follow a
 * precedence: a recovery choice beats the readiness level, and the level beats the data check.
 */
package app.zallenix.health

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.zallenix.components.BaoIcon
import app.zallenix.components.tactileClick
import app.zallenix.core.ReadinessLevel
import app.zallenix.data.AppState
import app.zallenix.theme.BaoTheme

@Composable
fun ReadinessSummary(state: AppState, onDetails: () -> Unit) {
    val hasRecoveryChoice = state.hasRecoveryChoice()
    // Either flag alone keeps the row visible; with both false this composable emits no UI.
    if (!state.healthEnabled && !hasRecoveryChoice) return
    val readiness = state.readiness
    val level = readiness.level
    val label = if (hasRecoveryChoice) {
        "Easier session"
    } else {
        // A null level means no readiness tier is available, so fallback text replaces the title.
        when (level) {
            null -> "Not enough readings"
            else -> recoveryTitle(level)
        }
    }
    val color = when {
        hasRecoveryChoice -> BaoTheme.colors.blue
        // Checked before hasData, so REDUCED or REST shows the accent even with data; a null level
        // with hasData true falls through to sage.
        level in setOf(ReadinessLevel.REDUCED, ReadinessLevel.REST) -> BaoTheme.colors.accent
        readiness.hasData -> BaoTheme.colors.sage
        else -> BaoTheme.colors.border
    }
    Column(modifier = Modifier.padding(top = 16.dp)) {
        HorizontalDivider(color = BaoTheme.colors.border)
        // The click sits on the Row, so tapping the text, dot or arrow calls onDetails; heightIn
        // keeps it at least 48dp tall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .tactileClick(
                    shape = RoundedCornerShape(12.dp),
                    onClick = onDetails,
                )
                .heightIn(min = 48.dp)
                .padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "Recovery",
                modifier = Modifier.weight(1f),
                color = BaoTheme.colors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            Canvas(Modifier.size(6.dp)) { drawCircle(color = color) }
            // Weights 1 to 1.8 split the width left after the 6dp dot and 14dp icon, giving the
            // label 1.8/2.8, about 64%.
            Text(
                label,
                modifier = Modifier.weight(1.8f),
                color = BaoTheme.colors.ink,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.labelLarge,
            )
            BaoIcon("right", tint = BaoTheme.colors.muted, modifier = Modifier.size(14.dp))
        }
    }
}
