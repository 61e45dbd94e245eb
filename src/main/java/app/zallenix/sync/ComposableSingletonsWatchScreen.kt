/*
 * Holds the watch screen's fixed text blocks as composable lambdas created once, so call sites
 * pass the same instance every time instead of building a new lambda.
 */
package app.zallenix.sync

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.zallenix.theme.BaoTheme

/**
 * Fixed content kept as single shared values, created once and reused wherever these labels
 * appear.
 */
object ComposableSingletonsWatchScreen {
  /**
   * The ColumnScope receiver means it is emitted inside a Column: a title, an 8 dp gap, then a
   * muted explanation of tracking on the phone.
   */
  internal val noWatchNeeded: @Composable ColumnScope.() -> Unit = {
    Text("You don't need a watch", style = MaterialTheme.typography.titleLarge)
    Spacer(Modifier.height(8.dp))
    Text(
      "Open any session and tap Track on this phone. Bao times every run and walk, tells you when to switch, and keeps going with the screen off.",
      color = BaoTheme.colors.muted,
      style = MaterialTheme.typography.bodyLarge,
    )
  }

  /**
   * RowScope receivers match the content slot of Material buttons, so these labels can be passed
   * straight to them.
   */
  internal val sendAgainLabel: @Composable RowScope.() -> Unit = {
    Text("Send again")
  }

  internal val disconnectFolderLabel: @Composable RowScope.() -> Unit = {
    Text("Disconnect run folder")
  }

  /**
   * Only this label uses the error colour, setting apart the action that switches automatic sync
   * off.
   */
  internal val turnOffSyncLabel: @Composable RowScope.() -> Unit = {
    Text("Turn off automatic sync", color = BaoTheme.colors.error)
  }

  internal val reviewAccessLabel: @Composable RowScope.() -> Unit = {
    Text("Review watch access")
  }
}
