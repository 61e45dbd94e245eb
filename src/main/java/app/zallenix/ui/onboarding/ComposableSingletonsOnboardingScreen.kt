/*
 * Fixed button labels for the onboarding wizard, each one shared lambda instance. OnboardingScreen
 * puts cancelLabel and useThisDateLabel in the date dialog, haveAccountLabel on the welcome page,
 * and skipForNowLabel beside Connect on the Health Connect page.
 */
package app.zallenix.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable singleton lambdas for the onboarding screen's text buttons.
 */
object ComposableSingletonsOnboardingScreen {
    /**
     * Labels capture no state, so each field is one instance reused across recompositions.
     */
    @JvmField
    internal val cancelLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Cancel") }

    /**
     * Confirms the picked date; the button, not this label, stores it.
     */
    @JvmField
    internal val useThisDateLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Use this date") }

    /**
     * Duplicates ComposableSingletonsHealthConnectOnboarding.skipForNowLabel's text; editing one does not change the other.
     */
    @JvmField
    internal val skipForNowLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Skip for now") }

    @JvmField
    internal val haveAccountLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("I already have an account") }
}
