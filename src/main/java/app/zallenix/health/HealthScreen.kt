/*
 * Renders the sleep and recovery screen: a connect prompt while Health Connect is off and no
 * recovery choice is pending, and otherwise a readiness summary, an optional choice between the
 * planned and an easier workout, the list of readings and links to two detail sheets. Everything
 * shown is derived from AppState on each recomposition. User actions go to AppViewModel through
 * refreshHealth, chooseRecovery and disconnectHealth, or to the navigation callbacks, and the
 * resulting state flows back in. Sheet visibility and the selected reading are local UI state kept
 * inside the composable, separate from AppState.
 */
package app.zallenix.health

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.zallenix.components.BaoCard
import app.zallenix.components.BaoIcon
import app.zallenix.components.BaoSheet
import app.zallenix.components.PrimaryButton
import app.zallenix.components.QuietBack
import app.zallenix.components.ScreenHeading
import app.zallenix.components.SecondaryButton
import app.zallenix.components.SectionLabel
import app.zallenix.components.SettingRow
import app.zallenix.components.tactileClick
import app.zallenix.core.SessionDecision
import app.zallenix.data.AppState
import app.zallenix.data.AppViewModel
import app.zallenix.data.recoveryDecision
import app.zallenix.theme.BaoTheme

/**
 * Row-scoped text content for a button's label slot.
 */
internal val privacyDataLabel: @Composable RowScope.() -> Unit = { Text("Privacy & data") }

internal val changeLabel: @Composable RowScope.() -> Unit = { Text("Change") }

internal val keepPlannedWorkoutLabel: @Composable RowScope.() -> Unit = { Text("Keep my planned workout") }

@Composable
fun HealthScreen(
    state: AppState, vm: AppViewModel, onConnect: () -> Unit, onManage: () -> Unit, onPrivacy: () -> Unit, onBack: () -> Unit, modifier: Modifier,
) {
    // Readiness, the recovery decision and the readings list are recomputed from state on every
    // recomposition, so they follow the latest AppState without any local caching.
    val readiness = state.readiness
    val enabled = state.healthEnabled
    val hasChoice = state.hasRecoveryChoice()
    val recovery = recoveryDecision(state)
    val readings = recoveryReadings(state)
    // These three only record which overlay is open; because they use plain remember, they reset
    // on configuration change and close any open sheet.
    var selectedReading by remember { mutableStateOf<RecoveryReading?>(null) }
    var showConnectionSheet by remember { mutableStateOf(false) }
    var showEstimateSheet by remember { mutableStateOf(false) }
    // Whether the user reopened the choice after keeping the planned workout today
    var reviewingChoice by rememberSaveable(state.today) { mutableStateOf(false) }
    // Becomes true once state.changes.readinessOverrides contains today, which switches the
    // adjusted case to the collapsed "Keeping your planned workout" row.
    val hasReadinessOverride = state.today in state.changes.readinessOverrides

    Column(modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            QuietBack(onBack = onBack)
            // Refresh is offered only when health reading is enabled, and it is disabled while a
            // refresh runs so taps can't stack requests; the true argument is passed straight to
            // refreshHealth.
            if (enabled) TextButton(onClick = { vm.refreshHealth(true) }, enabled = !state.healthRefreshing) {
                Text(if (state.healthRefreshing) "Checking\u2026" else "Refresh", style = MaterialTheme.typography.labelLarge)
            }
        }
        ScreenHeading("Sleep & recovery", "Your recovery\n*today*.")
        // A pending recovery choice keeps the full summary visible even when health reading is
        // switched off, so the user can still return to the original workout.
        if (!enabled && !hasChoice) {
            ConnectRecoveryCard(
                status = state.health.status,
                onConnect = onConnect,
                onManage = onManage,
            )
            TextButton(onClick = onPrivacy, contentPadding = PaddingValues(0.dp)) {
                Text("What data Bao uses", style = MaterialTheme.typography.labelLarge)
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    if (hasChoice) "An easier day" else recoveryTitle(readiness.level),
                    style = MaterialTheme.typography.headlineSmall,
                    color = BaoTheme.colors.ink,
                )
                Text(
                    if (hasChoice) "Your original workout is still available." else recoveryReason(readiness),
                    style = MaterialTheme.typography.bodyLarge,
                    color = BaoTheme.colors.muted,
                )
            }
            // In the pending-choice case the card shows only a "Use the original workout" button
            // wired to onChoose, which is why onChoose calls chooseRecovery(false) and
            // onKeepOriginal is empty, since that card never calls it.
            if (hasChoice && recovery != null) {
                RecoveryChoiceCard(
                    decision = recovery,
                    emphasizeRecovery = true,
                    hasStage = recovery.original.stage != null,
                    onChoose = { vm.chooseRecovery(false) },
                    onKeepOriginal = {},
                )
            } else if (recovery != null && recovery.adjusted) {
                // When the decision is adjusted and an override is already saved for today, a
                // one-line summary replaces the card until the user taps Change.
                if (hasReadinessOverride && !reviewingChoice) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "Keeping your planned workout",
                            style = MaterialTheme.typography.bodyMedium,
                            color = BaoTheme.colors.muted,
                            modifier = Modifier.weight(1f),
                        )
                        TextButton(onClick = { reviewingChoice = true }) {
                            Text("Change")
                        }
                    }
                } else {
                    // Both buttons reset reviewingChoice after reporting the choice, so once
                    // today's override is present the collapsed row returns.
                    RecoveryChoiceCard(
                        decision = recovery,
                        emphasizeRecovery = false,
                        hasStage = recovery.original.stage != null,
                        onChoose = {
                            vm.chooseRecovery(true)
                            reviewingChoice = false
                        },
                        onKeepOriginal = {
                            vm.chooseRecovery(false)
                            reviewingChoice = false
                        },
                    )
                }
            }
            BaoCard {
                SectionLabel("Your readings")
                Spacer(Modifier.height(8.dp))
                // Dividers go only between rows: with four readings, indexes 0 to 2 get one each
                // and the last gets none; an empty list leaves just the label.
                readings.forEachIndexed { index, reading ->
                    ReadingRow(reading) { selectedReading = reading }
                    if (index < readings.lastIndex) HorizontalDivider(color = BaoTheme.colors.border)
                }
            }
            // Shown only when there is no readiness level. An error status is checked first.
            // Otherwise, a value other than the dash placeholder in any of the first three
            // readings means data exists but there is not yet enough history, and all dashes mean
            // nothing has arrived.
            if (readiness.level == null) Text(when {
                state.health.status == HealthStatus.ERROR -> "Couldn't refresh your readings. You can try again above."
                readings.take(3).any { it.value != "—" } -> "Bao needs a few more days of readings to learn your usual ranges."
                else -> "Readings appear here when your sleep or watch app shares them with Health Connect."
            }, style = MaterialTheme.typography.bodyMedium, color = BaoTheme.colors.muted)
            Column {
                SettingRow(
                    "About this estimate",
                    "How Bao uses your readings",
                    "document",
                    { showEstimateSheet = true },
                )
                HorizontalDivider(color = BaoTheme.colors.border)
                SettingRow(
                    "Health Connect",
                    connectionLabel(state.health.status),
                    "heart",
                    { showConnectionSheet = true },
                )
            }
        }
    }
    // The sheets are placed after the scrolling column, so they are composed outside it; each
    // sheet's dismiss callback clears the state that opened it.
    selectedReading?.let { reading ->
        BaoSheet(
            title = reading.title,
            icon = "heart",
            onDismiss = { selectedReading = null },
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(reading.value, style = MaterialTheme.typography.displaySmall)
                Text(reading.note, style = MaterialTheme.typography.titleMedium, color = BaoTheme.colors.muted)
                Text(reading.explanation, style = MaterialTheme.typography.bodyLarge, color = BaoTheme.colors.muted)
                // A reading without a timestamp shows no time line.
                reading.at?.let {
                    Text("Reading from " + readingTime(it), style = MaterialTheme.typography.bodySmall, color = BaoTheme.colors.muted)
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }
    if (showConnectionSheet) {
        // Disconnecting calls the view model and then closes the sheet here, because
        // HealthConnectionSheet only forwards the tap.
        HealthConnectionSheet(
            state = state,
            onConnect = onConnect,
            onManage = onManage,
            onPrivacy = onPrivacy,
            onDisconnect = {
                vm.disconnectHealth()
                showConnectionSheet = false
            },
            onDismiss = { showConnectionSheet = false },
        )
    }
    if (showEstimateSheet) {
        // The whole ReadinessResult is passed so the sheet can show the score when there is one.
        EstimateSheet(result = readiness) { showEstimateSheet = false }
    }
}

/**
 * One tappable reading: title and note on the left, the value aligned right, and a chevron at the
 * end.
 */
@Composable
private fun ReadingRow(reading: RecoveryReading, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().tactileClick(RoundedCornerShape(12.dp), onClick = onClick).padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Weights of 1.2 to 1 give the text column about 55% and the value about 45% of the width
        // left after the icon and spacing.
        Column(Modifier.weight(1.2f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(reading.title, style = MaterialTheme.typography.titleMedium)
            Text(reading.note, style = MaterialTheme.typography.bodySmall, color = BaoTheme.colors.muted)
        }
        Text(reading.value, style = MaterialTheme.typography.titleLarge, color = BaoTheme.colors.ink, modifier = Modifier.weight(1f), textAlign = TextAlign.End)
        BaoIcon("right", tint = BaoTheme.colors.muted, modifier = Modifier.size(16.dp))
    }
}

/**
 * Offers a workout alternative in two modes. With emphasizeRecovery, the easier session is
 * presented as today's choice, and a single secondary button switches back to the original through
 * onChoose. Otherwise a primary button accepts the easier session and a text button keeps the
 * original.
 */
@Composable
private fun RecoveryChoiceCard(
    decision: SessionDecision,
    emphasizeRecovery: Boolean,
    hasStage: Boolean,
    onChoose: () -> Unit,
    onKeepOriginal: () -> Unit,
) {
    BaoCard {
        SectionLabel(if (emphasizeRecovery) "Today's choice" else "A gentler option")
        Spacer(Modifier.height(12.dp))
        Text(recoveryWorkoutLabel(decision.session), style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        // hasStage comes from whether the original session has a stage, and it only changes this
        // reassurance line.
        Text(
            if (hasStage) "Your Couch to 5K run can wait." else "Keep it comfortable. The original workout is saved.",
            style = MaterialTheme.typography.bodyMedium,
            color = BaoTheme.colors.muted,
        )
        Spacer(Modifier.height(16.dp))
        if (emphasizeRecovery) {
            SecondaryButton("Use the original workout", modifier = Modifier.fillMaxWidth(), onClick = onChoose)
        } else {
            PrimaryButton("Choose this instead", modifier = Modifier.fillMaxWidth(), onClick = onChoose)
            TextButton(onClick = onKeepOriginal, modifier = Modifier.fillMaxWidth()) {
                Text("Keep the original workout", style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
