/*
 * Builds the Health Connect pieces of the recovery feature: a card that asks the user to connect,
 * a bottom sheet for managing the connection, a sheet explaining the readiness estimate, and the
 * mapping from status to text that they share. Each composable takes plain callbacks and reads
 * AppState or a ReadinessResult without changing it, so every action goes back to the caller.
 * HealthScreen also uses connectionLabel, which keeps the status wording the same on the screen
 * row and inside the connection sheet.
 */
package app.zallenix.health

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.zallenix.theme.BaoTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.zallenix.components.BaoCard
import app.zallenix.components.BaoSheet
import app.zallenix.components.PrimaryButton
import app.zallenix.components.SectionLabel
import app.zallenix.components.SettingRow
import app.zallenix.core.ReadinessResult
import app.zallenix.data.AppState
import java.util.Locale

/**
 * Row-scoped content for a button's label slot, drawn in the theme's error colour, the same colour
 * the connection sheet uses for its own disconnect text.
 */
internal val disconnectLabel: @Composable RowScope.() -> Unit =
    { Text("Disconnect", color = BaoTheme.colors.error) }

@Composable
fun ConnectRecoveryCard(status: HealthStatus, onConnect: () -> Unit, onManage: () -> Unit) = BaoCard {
    // Only UNAVAILABLE and UPDATE_REQUIRED count as needing attention; every other status,
    // including DISCONNECTED and ERROR, keeps the connect wording and routes the button to
    // onConnect.
    val unavailable = status in setOf(HealthStatus.UNAVAILABLE, HealthStatus.UPDATE_REQUIRED)
    SectionLabel("Health Connect")
    Spacer(Modifier.height(12.dp)); Text(if (unavailable) "Health Connect needs attention" else "Connect your readings", style = MaterialTheme.typography.titleLarge); Spacer(Modifier.height(10.dp))
    Text(if (unavailable) "Install or update Health Connect on this device to bring in recovery readings." else "See sleep, resting pulse and HRV here. You choose what to share.", color = BaoTheme.colors.muted, style = MaterialTheme.typography.bodyLarge)
    // The button's callback follows the same flag as the text, so in the attention case it calls
    // onManage instead of asking for permissions.
    Spacer(Modifier.height(20.dp)); PrimaryButton(if (unavailable) "Open Android health settings" else "Connect", if (unavailable) onManage else onConnect, modifier = Modifier.fillMaxWidth())
    Spacer(Modifier.height(10.dp)); Text("Optional · read-only · stays on your phone", color = BaoTheme.colors.muted, style = MaterialTheme.typography.bodySmall)
}

@Composable
fun HealthConnectionSheet(state: AppState, onConnect: () -> Unit, onManage: () -> Unit, onPrivacy: () -> Unit, onDisconnect: () -> Unit, onDismiss: () -> Unit) {
    // Held with remember rather than rememberSaveable, so the body section closes again whenever
    // the sheet leaves composition or the activity is recreated.
    var showBody by remember { mutableStateOf(false) }
    val p = state.health
    BaoSheet(onDismiss, "Health Connect", "heart") {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(connectionLabel(p.status), color = BaoTheme.colors.muted, style = MaterialTheme.typography.bodyMedium)
            // When nothing is granted, no line is shown rather than a zero count.
            if (p.granted.isNotEmpty()) Text("${p.granted.size} categories shared", color = BaoTheme.colors.muted, style = MaterialTheme.typography.bodySmall)
            p.updatedAt?.let { Text("Checked ${readingTime(it)}", color = BaoTheme.colors.muted, style = MaterialTheme.typography.bodySmall) }
            // The permissions row reuses onConnect, so choosing what to share goes through the
            // same path as connecting for the first time.
            Column { SettingRow("Sharing permissions", "Choose which readings Bao can use", "sliders", onConnect); HorizontalDivider(color = BaoTheme.colors.border); SettingRow("Open Health Connect", "Manage your connected apps and data", "heart", onManage); HorizontalDivider(color = BaoTheme.colors.border); SettingRow("Privacy & data", "How Bao uses your readings", "document", onPrivacy) }
            TextButton(onClick = { showBody = !showBody }, contentPadding = PaddingValues(0.dp)) { Text(if (showBody) "Hide body measurements" else "Body measurements") }
            if (showBody) {
                // Health Connect readings take precedence; the profile values are the fallback
                val weight = p.weight?.value ?: state.profile?.weightKg
                val height = p.height?.value ?: state.profile?.heightCm
                // Locale.UK fixes the decimal point and one decimal place whatever the device
                // locale, so 72.46 becomes "72.5 kg"; if neither source has a value, a dash is
                // shown.
                Text("Weight · ${weight?.let { String.format(Locale.UK, "%.1f kg", it) } ?: "—"}", style = MaterialTheme.typography.titleMedium)
                // The caption depends only on whether the Health Connect reading carries a
                // timestamp; without one, the line reads "From your profile".
                Text(p.weight?.at?.let(::readingTime) ?: "From your profile", color = BaoTheme.colors.muted, style = MaterialTheme.typography.bodySmall)
                // toInt truncates rather than rounds, so 179.9 shows as "179 cm".
                Text("Height · ${height?.toInt()?.let { "$it cm" } ?: "—"}", style = MaterialTheme.typography.titleMedium)
                Text(p.height?.at?.let(::readingTime) ?: "From your profile", color = BaoTheme.colors.muted, style = MaterialTheme.typography.bodySmall)
                Text("These measurements provide profile context. They don't directly change the training dose yet.", color = BaoTheme.colors.muted, style = MaterialTheme.typography.bodySmall)
            }
            // Each stored error message becomes its own line in the error colour; an empty list
            // adds nothing.
            p.errors.forEach { Text(it, color = BaoTheme.colors.error, style = MaterialTheme.typography.bodySmall) }
            // The sheet only forwards the tap; the caller's onDisconnect is responsible for
            // closing the sheet after disconnecting.
            TextButton(onClick = onDisconnect, contentPadding = PaddingValues(0.dp)) { Text("Disconnect readings", color = BaoTheme.colors.error) }
            Spacer(Modifier.height(12.dp))
        }
    }
}

@Composable
fun EstimateSheet(result: ReadinessResult, onDismiss: () -> Unit) = BaoSheet(onDismiss, "How Bao reads the day", "sun") {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Bao considers sleep, resting pulse, HRV and recent recorded activity. Your usual ranges matter more than comparisons with other people.", color = BaoTheme.colors.muted, style = MaterialTheme.typography.bodyLarge)
        Text("Missing readings are left out. Resting pulse and HRV need enough earlier readings to establish a personal reference.", color = BaoTheme.colors.muted, style = MaterialTheme.typography.bodyLarge)
        // The divider and score line appear only when the result has a score, so a day without
        // enough data shows just the explanatory text.
        result.score?.let { score -> HorizontalDivider(color = BaoTheme.colors.border); Text("Current estimate · $score/100", style = MaterialTheme.typography.titleMedium) }
        Text("This is Bao's estimate. The Health Connect connection doesn't supply Garmin's Training Readiness or Body Battery.", color = BaoTheme.colors.muted, style = MaterialTheme.typography.bodyMedium)
        Text("It can't diagnose illness or decide whether exercise is safe. How you feel matters, and workout changes are always your choice.", color = BaoTheme.colors.muted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * This is a when expression without an else branch, so adding a HealthStatus value will not
 * compile until it gets a label here.
 */
fun connectionLabel(status: HealthStatus) = when (status) {
    HealthStatus.CONNECTED -> "Connected"; HealthStatus.PARTIAL -> "Some readings unavailable"; HealthStatus.ERROR -> "Couldn't refresh readings"; HealthStatus.DISCONNECTED -> "Review your sharing permissions"; HealthStatus.UNAVAILABLE -> "Unavailable on this device"; HealthStatus.UPDATE_REQUIRED -> "Update needed"; HealthStatus.AVAILABLE -> "Ready to connect"
}
