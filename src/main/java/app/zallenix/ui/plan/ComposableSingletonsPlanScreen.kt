/*
 * Keeps one reusable composable label in a singleton object. It renders small text in the theme's
 * strong accent colour for a row-scoped slot, and callers share the one instance.
 */
package app.zallenix.ui.plan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

import app.zallenix.theme.BaoTheme

internal object ComposableSingletonsPlanScreen {
  internal val backToThisWeekLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -270_270_217,
          false,
          @Composable fun RowScope.() {
      // The colour comes from BaoTheme and the text style from MaterialTheme, and both are read
      // when the lambda runs in composition, so it always uses the current theme.
      Text(
          text = "Back to this week",
          color = BaoTheme.colors.accentStrong,
          style = MaterialTheme.typography.bodySmall,
      )
          }
      ) as Function3<RowScope, Composer, Int, Unit>
}
