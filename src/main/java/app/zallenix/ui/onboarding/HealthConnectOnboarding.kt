/*
 * Renders the optional Health Connect step of onboarding and a sample layout that hosts it. The
 * caller passes four flags, and `onboardingHealthState` collapses them into one state value. That
 * value drives Bao's mood, the speech bubble and the status line near the end. The screen keeps
 * only two pieces of its own saveable state: an error message from trying to open Health Connect
 * settings, and whether the help card is expanded. `HealthConnectPreviewContent` wraps the screen
 * in a scrolling column above a fixed button row, and the two private preview wrappers render that
 * content inside `ZalleNixTheme`.
 */
package app.zallenix.ui.onboarding

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.health.connect.client.HealthConnectClient
import app.zallenix.components.Headline
import app.zallenix.components.PrimaryButton
import app.zallenix.components.SectionLabel
import app.zallenix.components.SpeechBubble
import app.zallenix.components.tactileClick
import app.zallenix.core.CoachMood
import app.zallenix.health.HealthStatus
import app.zallenix.mascot.BaoCharacter
import app.zallenix.theme.ZalleNixTheme
import app.zallenix.theme.BaoTheme
import kotlin.runCatching

/**
 * Optional Health Connect onboarding step: explains which readings Bao may use,
 * opens the Health Connect settings and reports the current connection state.
 */
@Composable
fun HealthConnectOnboarding(
    status: HealthStatus,
    connecting: Boolean,
    denied: Boolean,
    permissionGranted: Boolean,
    partialNote: String?,
    footnote: String?,
    onPrivacy: () -> Unit,
) {
    // The context is read here, during composition, because `LocalContext` can't be read inside
    // the `onClick` lambda below; the lambda captures this value instead.
    val context = LocalContext.current
    // Holds the text shown after a failed attempt to open Health Connect settings, with null
    // meaning nothing is shown. `rememberSaveable` keeps it across configuration changes such as
    // rotation.
    var message by rememberSaveable { mutableStateOf<String?>(null) }
    // Whether the help card shows its long explanation; it starts collapsed and flips on each tap
    // of the card.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // Recomputed on every recomposition from the caller's flags; all state-dependent UI below
    // reads this value, not the raw flags.
    val state = onboardingHealthState(status, connecting, denied, permissionGranted)
    SectionLabel("A little more context")
    Headline("Let Bao see how you're *recovering*.")
    Text(
        "A few optional readings can help Bao shape a gentler day when you need one.",
        color = BaoTheme.colors.muted,
        style = MaterialTheme.typography.bodyMedium,
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // CONNECTED and PARTIAL both count as a success here, giving HAPPY; every other state
        // gives NEUTRAL. The speech bubble below uses the same test, so change both together.
        BaoCharacter(
            if (state == OnboardingHealthState.CONNECTED || state == OnboardingHealthState.PARTIAL) {
                CoachMood.HAPPY
            } else {
                CoachMood.NEUTRAL
            },
            64.dp,
            particles = true,
        )
        SpeechBubble(
            if (state == OnboardingHealthState.CONNECTED || state == OnboardingHealthState.PARTIAL) {
                "Thanks. I'll use only what you choose to share."
            } else {
                "Only if it feels useful. Your plan works without this."
            },
        )
    }

    SectionLabel("Why connect")
    WelcomeNote(
        "heart",
        "Recovery context",
        "Sleep, resting heart rate and HRV can help shape an easier day.",
    )
    WelcomeNote("watch", "Effort guidance", "Resting heart rate can help set heart-rate targets.")
    WelcomeNote("check", "A little less typing", "Weight and height can fill in the next page for you to check.")
    Text(
        "Sleep, heart rate, HRV, workouts, weight and height are separate optional categories. " +
            "Bao only reads; data stays on this phone. Change or revoke access in Settings. " +
            "Bao works without Health Connect.",
        color = BaoTheme.colors.muted,
        style = MaterialTheme.typography.bodyMedium,
    )
    // The whole card is a single tap target. `mergeDescendants` makes accessibility services treat
    // it as one button whose title and body are read together.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {
                role = Role.Button
                // This is derived from `expanded`, so the announced state follows each toggle.
                stateDescription = if (expanded) "Expanded" else "Collapsed"
            }
            .tactileClick(RoundedCornerShape(16.dp)) { expanded = !expanded },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = BaoTheme.colors.surface),
        border = BorderStroke(1.dp, BaoTheme.colors.border),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "How do I get my other apps' data in?",
                style = MaterialTheme.typography.titleSmall,
            )
            // The collapsed summary is replaced by the longer guide, not shown alongside it.
            if (!expanded) {
                Text(
                    "Apps share data through Health Connect; Bao can only read what they send.",
                    color = BaoTheme.colors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text(
                    "Health Connect is where Android health apps share data. Bao can only see data " +
                        "another app has written there. If you use a watch or health app such as " +
                        "Garmin Connect, Samsung Health, Fitbit, Oura, Polar Flow or Gadgetbridge, " +
                        "open that app's settings and look for Health Connect, often under connected " +
                        "apps or data sharing. Allow it to share sleep, heart rate and workouts. Apps " +
                        "share different amounts. Some share workouts and heart rate but not sleep or " +
                        "HRV. Bao can't create data that isn't there.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

    // If no activity resolves the settings action, the message is set and nothing is launched.
    // Otherwise the launch runs inside `runCatching`, because `startActivity` can still throw even
    // after a successful resolve; any failure becomes the second message instead of a crash.
    TextButton(
        onClick = {
            val intent = Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
            if (intent.resolveActivity(context.packageManager) == null) {
                message = "Health Connect settings aren't available on this phone. You can skip this step."
            } else {
                runCatching { context.startActivity(intent) }
                    .onFailure {
                        message = "Health Connect settings couldn't be opened. You can skip this step."
                    }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        content = { Text("Open Health Connect") },
    )
    // Appears only after one of the two failure paths above has set a message.
    message?.let {
        Text(it, color = BaoTheme.colors.muted, style = MaterialTheme.typography.bodySmall)
    }

    // Shows exactly one status line per state, directly under the button that opens settings.
    when (state) {
        OnboardingHealthState.UNAVAILABLE ->
            Text(
                "Health Connect isn't available or needs an update on this phone. " +
                    "You can continue without it.",
                color = BaoTheme.colors.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        OnboardingHealthState.NOT_CONNECTED ->
            Text(
                "Nothing is connected yet. Choose which optional readings Bao may read.",
                color = BaoTheme.colors.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        OnboardingHealthState.CONNECTING ->
            Text("Waiting for your choices…", style = MaterialTheme.typography.bodyMedium)
        OnboardingHealthState.CONNECTED ->
            Text(
                "Connected. Bao can use the categories you approved. Any height, weight or resting " +
                    "heart rate found will fill the next page.",
                style = MaterialTheme.typography.bodyMedium,
            )
        // A caller-supplied note gets the fixed sentence appended. For example, "Sleep wasn't
        // shared." becomes "Sleep wasn't shared. Bao will use what is available; you can still
        // continue." With no note, the generic text is used.
        OnboardingHealthState.PARTIAL ->
            Text(
                partialNote?.let { "$it Bao will use what is available; you can still continue." }
                    ?: "Some categories weren't shared or have no data yet. Bao will use what is available; you can still continue.",
                color = BaoTheme.colors.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        OnboardingHealthState.DENIED ->
            Text(
                "No readings connected. That's fine; Bao will build your plan from what you enter.",
                color = BaoTheme.colors.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
    }
    // Optional extra text from the caller, rendered only when non-null.
    footnote?.let {
        Text(it, color = BaoTheme.colors.muted, style = MaterialTheme.typography.bodySmall)
    }

    // The screen doesn't navigate itself; the caller decides what the privacy button opens.
    TextButton(onClick = onPrivacy, modifier = Modifier.fillMaxWidth()) {
        Text("How Bao treats health data")
    }
}

/**
 * Both private preview functions render identical content with the same `false` theme argument.
 */
@Composable
private fun HealthConnectOnboardingPreview() {
    ZalleNixTheme(false) {
        HealthConnectPreviewContent()
    }
}

@Composable
private fun HealthConnectLargeTextPreview() {
    ZalleNixTheme(false) {
        HealthConnectPreviewContent()
    }
}

/**
 * Supplies fixed sample inputs and the surrounding layout that the onboarding screen expects from
 * its host.
 */
@Composable
internal fun HealthConnectPreviewContent() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // `weight(1f)` gives this column all the height the button row doesn't use, so the buttons
        // stay at the bottom. `verticalScroll` lets the long onboarding content scroll inside that
        // space.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The sample shows the DISCONNECTED status with every flag false and no notes.
            HealthConnectOnboarding(
                status = HealthStatus.DISCONNECTED,
                connecting = false,
                denied = false,
                permissionGranted = false,
                partialNote = null,
                footnote = null,
                onPrivacy = {},
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = {}, modifier = Modifier.weight(1f)) { Text("Not now") }
            // The weights 1 and 1.65 split the row after the 8 dp gap. For a 273 dp row, 265 dp
            // remain, so "Not now" gets 100 dp and "Connect" gets 165 dp.
            PrimaryButton(text = "Connect", onClick = {}, modifier = Modifier.weight(1.65f))
        }
    }
}
