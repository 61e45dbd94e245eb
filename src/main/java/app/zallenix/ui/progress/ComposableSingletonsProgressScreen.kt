/*
 * Holds four fixed composable lambdas that render static content for row or column slots: an
 * icon-and-text import label, an empty-history placeholder with a character figure and two lines
 * of text, and two muted text-only labels. As vals of an object, each lambda is created once and
 * the same instance is handed to every caller.
 */
package app.zallenix.ui.progress

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.zallenix.components.BaoIcon
import app.zallenix.core.CoachMood
import app.zallenix.mascot.BaoCharacter
import app.zallenix.theme.BaoTheme

internal object ComposableSingletonsProgressScreen {
  /**
   * The RowScope receiver means this must be used as the content of a row-based slot, where the
   * 6.dp spacer separates the 16.dp icon from the label text.
   */
  val importFitLabel: @Composable RowScope.() -> Unit =
  { ->
      BaoIcon("import", modifier = Modifier.size(16.dp), tint =
          BaoTheme.colors.accentStrong)
      Spacer(Modifier.width(6.dp))
      Text("Import FIT", style = MaterialTheme.typography.labelLarge)
  }


  /**
   * The ColumnScope receiver stacks the animated figure, title and body vertically, with a 12.dp
   * gap under the figure and 8.dp under the title.
   */
  val emptyHistory: @Composable ColumnScope.() -> Unit =
  { ->
      BaoCharacter(CoachMood.RESTING, 72.dp, animate = true)
      Spacer(Modifier.height(12.dp))
      Text("A fresh page", style = MaterialTheme.typography.titleLarge)
      Spacer(Modifier.height(8.dp))
      Text("Your runs will live here. Open today's session and tap Track on this phone "+
          "to record your first one.", color = BaoTheme.colors.muted,
          style = MaterialTheme.typography.bodyMedium)
  }


  /**
   * Unlike the import label, this label and the next have no icon and use the muted colour.
   */
  val exportRouteLabel: @Composable RowScope.() -> Unit =
  { ->
      Text("Export route", color = BaoTheme.colors.muted, style = MaterialTheme.typography.labelLarge)
  }


  val showHiddenBadgesLabel: @Composable RowScope.() -> Unit =
  { ->
      Text("Show hidden badges", color = BaoTheme.colors.muted, style = MaterialTheme.typography.labelLarge) }
}
