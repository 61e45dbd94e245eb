/*
 * Collects the race card's fixed composable pieces as lambdas created once in a singleton object:
 * one placeholder and three row-scoped labels. Each is cast to a concrete function type so callers
 * can pass it straight into a slot that expects that shape.
 */
package app.zallenix.ui.plan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

import app.zallenix.theme.BaoTheme

internal object ComposableSingletonsRacesCard {
  /**
   * Unlike the labels below, this lambda has no RowScope receiver, so its type is Function2 of
   * Composer and Int only.
   */
  internal val raceNamePlaceholder: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -301_744_483,
      false,
      @Composable fun() {
        Text("Race name · optional")
      }
  ) as Function2<Composer, Int, Unit>

  /**
   * A plain row-scoped label that shows only text, with no extra styling.
   */
  internal val useThisDateLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -1_752_035_174,
          false,
          @Composable fun RowScope.() {
          Text("Use this date")
          }
      ) as Function3<RowScope, Composer, Int, Unit>

  internal val cancelLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -1_908_015_716,
          false,
          @Composable fun RowScope.() {
          Text("Cancel")
          }
      ) as Function3<RowScope, Composer, Int, Unit>

  internal val removeLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          1_706_902_062,
          false,
          @Composable fun RowScope.() {
          // Within this object, only this label sets a colour, the theme's muted one; the other
          // labels keep the default text colour.
          Text(
              text = "Remove",
              color = BaoTheme.colors.muted,
          )
          }
      ) as Function3<RowScope, Composer, Int, Unit>
}
