/*
 * Holds two text labels as composable lambdas that are built once and kept in a singleton object.
 * Callers reuse these same instances rather than creating a new lambda each time they compose.
 */
package app.zallenix.ui.plan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object ComposableSingletonsCalendarEditor {
  /**
   * The cast gives it a RowScope receiver plus Composer and Int parameters, so it fits RowScope
   * content slots.
   */
  internal val addAsExtraRunLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -356_621_010,
          false,
          @Composable fun RowScope.() {
      Text(text = "Add it as an extra run")
          }
      ) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Same shape as the label above; only the displayed text differs.
   */
  internal val undoLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -1_045_209_864,
          false,
          @Composable fun RowScope.() {
      Text(text = "Undo")
          }
      ) as Function3<RowScope, Composer, Int, Unit>
}
