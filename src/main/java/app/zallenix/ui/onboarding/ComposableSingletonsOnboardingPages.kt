/*
 * Holds one shared composable lambda that draws a fixed Text label inside a row, such as a
 * button's content.
 */
package app.zallenix.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable singleton lambdas for the onboarding pages.
 */
object ComposableSingletonsOnboardingPages {
    @JvmField
    internal val useIntermediateLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("I already run 30 minutes · use Intermediate") }
}
