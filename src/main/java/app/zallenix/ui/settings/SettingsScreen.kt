/*
 * Renders a scrolling settings page and sends every action out through callbacks the caller
 * supplies. The two switches keep local copies so they flip at once, then forward the new value.
 * Sign-out and account deletion go through a yes-or-no flag: tapping the row only sets the flag,
 * and the matching callback runs only when the sheet's primary action is chosen. Each sheet clears
 * its flag on dismiss and on both actions, so it closes whichever way it is left.
 */
package app.zallenix.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.zallenix.components.BaoSheet
import app.zallenix.components.SectionLabel
import app.zallenix.components.SettingRow
import app.zallenix.components.SheetAction
import app.zallenix.components.SwitchRow
import app.zallenix.theme.BaoTheme

/**
 * Only modifier, openLicences and openGallery have no default. A caller that leaves out any other
 * callback gets a row that renders but does nothing when tapped.
 */
@Composable
fun SettingsScreen(
    modifier: Modifier,
    openLicences: () -> Unit,
    @Suppress("UNUSED_PARAMETER") openGallery: () -> Unit,
    openHealth: () -> Unit = {},
    openWatchSync: () -> Unit = {},
    openPlan: () -> Unit = {},
    onSignOut: () -> Unit = {},
    onDeleteAccount: () -> Unit = {},
    helpImprove: Boolean = false,
    onHelpImproveChange: (Boolean) -> Unit = {},
    useMiles: Boolean = false,
    onUseMilesChange: (Boolean) -> Unit = {},
) {
  // Signing out and deleting the account are confirmed in a sheet first.
  val signOutAsk = remember { mutableStateOf(false) }
  val deleteAsk = remember { mutableStateOf(false) }
  // Follows useMiles: reset whenever the caller passes a new value.
  val milesChoice = remember(useMiles) { mutableStateOf(useMiles) }
  // Follows helpImprove: reset whenever the caller passes a new value.
  val improveChoice = remember(helpImprove) { mutableStateOf(helpImprove) }
  // verticalScroll comes before padding, so the 24dp padding sits inside the scrolled content and
  // moves with it.
  Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
      verticalArrangement = Arrangement.spacedBy(24.dp),
      horizontalAlignment = Alignment.Start) {
    Text("Settings", color = BaoTheme.colors.ink, style = MaterialTheme.typography.headlineMedium)
    Column {
      SectionLabel("Your running")
      SettingRow("Adjust my plan", "Goals, running days and training style", "sliders", openPlan)
      HorizontalDivider(color = BaoTheme.colors.border)
      SwitchRow(
          "Use miles",
          "Plans are rebuilt in round miles, and every distance and pace shows in miles.",
          "ruler",
          milesChoice.value,
      ) {
        // Example: with useMiles false, tapping sets milesChoice to true at once. If the caller
        // then passes useMiles true, remember(useMiles) builds fresh state that already holds
        // true. If the caller keeps passing false, the local true stays until useMiles changes.
        milesChoice.value = it
        onUseMilesChange(it)
      }
      HorizontalDivider(color = BaoTheme.colors.border)
      SettingRow(
          "Watch sync",
          "Advanced, for Gadgetbridge users. Not needed to track runs",
          "watch",
          openWatchSync)
      HorizontalDivider(color = BaoTheme.colors.border)
      SettingRow(
          "Health & recovery",
          "Health Connect, sleep and recovery suggestions",
          "heart",
          openHealth,
      )
      HorizontalDivider(color = BaoTheme.colors.border)
      SettingRow(
          "Open-source licences",
          "The people and typefaces behind Bao",
          "document",
          openLicences,
      )
    }
    Column {
      SectionLabel("Your account")
      SwitchRow(
          "Help improve Bao",
          "Share how you use the app. Never your health data, name or email.",
          "chart",
          improveChoice.value,
      ) {
        // The local copy is set first so the switch flips at once. It is reset only when the
        // caller passes a different helpImprove.
        improveChoice.value = it
        onHelpImproveChange(it)
      }
      HorizontalDivider(color = BaoTheme.colors.border)
      SettingRow(
          "Sign out",
          "Remove your plan from this phone. It stays in your account.",
          "document",
          onClick = { signOutAsk.value = true },
      )
      HorizontalDivider(color = BaoTheme.colors.border)
      // Deleting is irreversible, so it is confirmed first.
      SettingRow(
          "Delete my account",
          "Remove your account, plan, runs and health data for good",
          "document",
          onClick = { deleteAsk.value = true },
          destructive = true,
      )
    }
    // Tapping the line calls Updater.checkNow directly instead of going through a callback
    // parameter, so the caller cannot change or block it.
    Text("Bao Run \u00b7 1.44 \u00b7 Check for updates",
        modifier = Modifier.clickable { app.zallenix.update.Updater.checkNow() }
            .padding(vertical = 8.dp),
        color = BaoTheme.colors.muted,
        style = MaterialTheme.typography.bodySmall)
  }
  // The sheets are emitted after the Column, outside the scrolling content, and each one shows
  // only while its flag is true.
  if (signOutAsk.value) {
    BaoSheet(
        onDismiss = { signOutAsk.value = false },
        title = "Sign out?",
        icon = "left",
        message =
            "Your plan and runs stay in your account. Anything not sent yet from this phone is lost.",
        primary = SheetAction("Sign out") {
          // The flag is cleared before onSignOut runs, so the sheet is already set to close
          // whatever the callback does.
          signOutAsk.value = false
          onSignOut()
        },
        secondary = SheetAction("Stay signed in") { signOutAsk.value = false },
    )
  }
  // Follows the same pattern as the sign-out sheet, but its primary action is marked destructive.
  if (deleteAsk.value) {
    BaoSheet(
        onDismiss = { deleteAsk.value = false },
        title = "Delete your account?",
        icon = "document",
        BaoTheme.colors.error,
        message =
            "This removes your account, plan, runs and health data from Bao for good. It can't be undone.",
        primary = SheetAction("Delete everything", destructive = true) {
          // Cleared before onDeleteAccount for the same reason as in the sign-out sheet.
          deleteAsk.value = false
          onDeleteAccount()
        },
        secondary = SheetAction("Keep my account") { deleteAsk.value = false },
    )
  }
}
