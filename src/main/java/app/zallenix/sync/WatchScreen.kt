/*
 * Draws the watch sync settings screen and a one-line per-day status row from a SyncStatus
 * snapshot, and hands every user action back through callbacks instead of changing sync state
 * itself. WatchScreen branches on status.enabled: when off it explains the optional Gadgetbridge
 * setup, and when on it shows the device card, a filtered list of workouts for the current target,
 * folder and help rows, and disable or reconnect buttons. Its only local state is the entry
 * waiting for retry confirmation and the help toggle. Both composables turn a TransferState into
 * text through transferLabel.
 */
package app.zallenix.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.zallenix.backend.DevClock
import app.zallenix.components.BaoCard
import app.zallenix.components.BaoIcon
import app.zallenix.components.BaoSheet
import app.zallenix.components.PrimaryButton
import app.zallenix.components.QuietBack
import app.zallenix.components.ScreenHeading
import app.zallenix.components.SecondaryButton
import app.zallenix.components.SectionLabel
import app.zallenix.components.SettingRow
import app.zallenix.components.SheetAction
import app.zallenix.core.sync.SyncEntry
import app.zallenix.core.sync.TransferState
import app.zallenix.core.sync.WorkoutSyncEngine
import app.zallenix.theme.BaoTheme

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun WatchScreen(
    status: SyncStatus,
    onConnect: () -> Unit,
    onSelect: (SyncDevice) -> Unit,
    onSync: () -> Unit,
    onDisable: () -> Unit,
    onFolder: () -> Unit,
    onForgetFolder: () -> Unit,
    onRetry: (SyncEntry) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier
) {
    // Holds the entry whose retry sheet is open, and null means no sheet. "Try again" sets it and
    // every sheet action clears it. Plain remember keeps it across recompositions but not across
    // configuration changes.
    var retryEntry by remember { mutableStateOf<SyncEntry?>(null) }
    // Flipped by the "About watch sync" row to show or hide the long help text.
    var showHelp by remember { mutableStateOf(false) }

    // Padding comes after verticalScroll, so the 24dp inset sits inside the scrolling area and
    // scrolls with the content.
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        QuietBack(onBack = onBack)
        ScreenHeading(
            "Watch sync",
            "Most runners can *skip* this."
        )

        // Disabled branch: no device card or workout list, only the explanation, a connect button
        // and the status message.
        if (!status.enabled) {
            BaoCard {
                Text(
                    "You don't need a watch to use Bao.",
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            BaoCard {
                BaoIcon("watch", tint = BaoTheme.colors.muted)
                Spacer(Modifier.height(12.dp))
                Text(
                    "For Gadgetbridge users",
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "Gadgetbridge is an advanced app that talks to some watches, such as Garmin, without their own app. It isn't on the Play Store, and Bao needs a special build of it. Only set this up if you already use it.",
                    color = BaoTheme.colors.muted,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(16.dp))
                SecondaryButton("Connect Gadgetbridge", onConnect, Modifier.fillMaxWidth())
            }

            // In this branch the message sits below the cards. In the enabled branch it is shown
            // inside the device card instead.
            Text(
                status.message,
                color = BaoTheme.colors.muted,
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            BaoCard {
                SectionLabel("Gadgetbridge")
                Spacer(Modifier.height(8.dp))
                Text(
                    status.deviceName,
                    style = MaterialTheme.typography.titleLarge
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    status.message,
                    color = BaoTheme.colors.muted,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(16.dp))
                // Both the label and the enabled flag follow status.syncing, so the button can't
                // start a second sync while one is running.
                PrimaryButton(
                    if (status.syncing) "Syncing…" else "Sync now",
                    onSync,
                    enabled = !status.syncing,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // Entries for the current target that are still relevant: upcoming, annotated or unresolved
            val upcoming = status.entries
                .filter {
                    // Keeps an entry only if its target matches the current target's key. When
                    // status.target is null the comparison is against null. It must then be dated
                    // today or later, have a note, be UNCERTAIN, or be in the engine's pending
                    // set. For example, yesterday's TRANSFERRED entry with no note is dropped,
                    // while yesterday's UNCERTAIN entry stays so the user can check it.
                    it.target == status.target?.key && (
                        it.date >= DevClock.today() ||
                            it.note.isNotEmpty() ||
                            it.state == TransferState.UNCERTAIN ||
                            it.state in WorkoutSyncEngine.pending
                        )
                }
                .sortedBy { it.date }

            // The whole card is skipped when nothing passes the filter, so no empty "Upcoming
            // workouts" heading appears.
            if (upcoming.isNotEmpty()) {
                BaoCard {
                    SectionLabel("Upcoming workouts")
                    Spacer(Modifier.height(8.dp))
                    upcoming.forEachIndexed { index, entry ->
                        Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The pattern uses Locale.UK whatever the device locale, so day and
                            // month names stay English, for example "Tue 3 Jun".
                            Text(entry.date.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.UK)), style = MaterialTheme.typography.titleMedium)
                            // Only FAILED and UNCERTAIN are drawn in the strong accent colour,
                            // matching the states that get a "Try again" button below.
                            Text(transferLabel(entry.state), color = if (entry.state in setOf(TransferState.FAILED, TransferState.UNCERTAIN)) BaoTheme.colors.accentStrong else BaoTheme.colors.muted, style = MaterialTheme.typography.bodyMedium)
                            if (entry.note.isNotEmpty()) Text(entry.note, color = BaoTheme.colors.muted, style = MaterialTheme.typography.bodySmall)
                            // This button does not retry directly. It stores the entry so the
                            // confirmation sheet opens first, and it is disabled while a sync is
                            // running.
                            if (entry.state in setOf(TransferState.FAILED, TransferState.UNCERTAIN)) TextButton(onClick = { retryEntry = entry }, enabled = !status.syncing, contentPadding = PaddingValues(0.dp)) { Text("Try again") }
                        }
                        // Dividers go between rows only, so the last row has none.
                        if (index < upcoming.lastIndex) HorizontalDivider(color = BaoTheme.colors.border)
                    }
                }
            }

            // Folder, help and action controls appear only in the enabled branch.
            Column {
                SettingRow(
                    "Completed runs",
                    if (status.folderConnected) "Run folder connected" else "Choose Gadgetbridge's FIT export folder",
                    "import",
                    onFolder
                )

                // "Change folder" calls onForgetFolder and is offered only once a folder is
                // connected.
                if (status.folderConnected) {
                    TextButton(onForgetFolder) { Text("Change folder") }
                }

                HorizontalDivider(color = BaoTheme.colors.border)

                SettingRow(
                    "About watch sync",
                    "Transfers, calendars and connection setup",
                    "document",
                    { showHelp = !showHelp }
                )

                if (showHelp) {
                    Text(
                        "Bao uses Gadgetbridge's companion workout API. This currently needs our companion build, with access approved for Bao and your watch. Standard Gadgetbridge builds may not include it yet.\n\nEnable activity auto-export in Gadgetbridge, then choose that folder above. Bao reads the FIT files after sync and when Android runs its background checks. Enable Gadgetbridge's Intent API to let Bao request an activity sync.\n\nWorkouts go to the watch's saved workout list. Calendar scheduling isn't supported by this API. Transferred means the watch acknowledged the file; Bao can't verify its workout list. Old copies can remain until replaced.\n\nBluetooth and Android background limits can delay sync. No Garmin account or internet connection is needed.",
                        color = BaoTheme.colors.muted,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                // Disable and Reconnect are both greyed out during a sync, like the Sync now
                // button.
                TextButton(onDisable, enabled = !status.syncing) {
                    Text("Disable sync")
                }
                TextButton(onConnect, enabled = !status.syncing) {
                    Text("Reconnect")
                }
            }
        }

        // Sits outside the enabled/disabled branches, so device choices appear in either mode,
        // after everything else. Each button passes its own device to onSelect.
        status.devices.forEach { device ->
            SecondaryButton(device.name, { onSelect(device) }, Modifier.fillMaxWidth())
        }
    }

    // The sheet is drawn after the Column, outside the scrollable area. An UNCERTAIN entry gets a
    // warning that the workout may already be on the watch, and any other state gets a plain
    // resend message. "Send again" clears retryEntry before calling onRetry, so the sheet closes
    // whatever onRetry does. Cancel and dismiss only clear it.
    retryEntry?.let { entry ->
        BaoSheet(
            title = "Send this workout again?",
            icon = "watch",
            message = if (entry.state == TransferState.UNCERTAIN) "The last transfer wasn't confirmed. Check your watch first; the workout may already be there. Sending again replaces the same Bao workout slot." else "Bao will make a fresh attempt to send this workout.",
            primary = SheetAction("Send again", onClick = { retryEntry = null; onRetry(entry) }),
            secondary = SheetAction("Cancel") { retryEntry = null },
            onDismiss = { retryEntry = null }
        )
    }
}


/**
 * Compact row for a single date that opens the full screen through onOpen.
 */
@Composable
fun WorkoutSyncStatus(status: SyncStatus, date: LocalDate, onOpen: () -> Unit) {
    // Takes the first entry for the current target on that date. Any later duplicates for the same
    // date are ignored.
    val entry = status.entries.firstOrNull { it.target == status.target?.key && it.date == date }
    // Branch order matters: a disabled sync shows the connect prompt even if an entry exists. With
    // sync enabled and no entry, it shows the waiting text.
    val label = when {
        !status.enabled -> "Connect to send your workouts"
        entry != null -> transferLabel(entry.state)
        else -> "Waiting for the next sync"
    }
    SettingRow("Watch", label, "watch", onOpen)
}

/**
 * The when is an expression with no else branch, so it must cover every TransferState. A new state
 * needs a label here before the code compiles.
 */
fun transferLabel(state: TransferState): String = when (state) {
    TransferState.SUBMITTING -> "Preparing to send"
    TransferState.QUEUED -> "Queued in Gadgetbridge"
    TransferState.TRANSFERRING -> "Sending to watch"
    TransferState.TRANSFERRED -> "Transferred to watch"
    TransferState.FAILED -> "Couldn't send"
    TransferState.UNCERTAIN -> "Check your watch"
    TransferState.CANCELLED -> "Cancelled"
}
