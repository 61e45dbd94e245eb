package app.zallenix.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable singleton lambdas for the onboarding screen's text buttons.
 */
object ComposableSingletonsOnboardingScreenKt {
    /**
     * Labels capture no state, so each field is one instance reused across recompositions.
     */
    @JvmField
    internal val lambda1132384191: @Composable RowScope.() -> Unit =
        @Composable { Text("Cancel") }

    @JvmField
    internal val lambdaNeg391378431: @Composable RowScope.() -> Unit =
        @Composable { Text("Use this date") }

    /**
     * Duplicates lambdaNeg864032574's text; editing one does not change the other.
     */
    @JvmField
    internal val lambdaNeg494339532: @Composable RowScope.() -> Unit =
        @Composable { Text("Skip for now") }

    @JvmField
    internal val lambdaNeg2028479881: @Composable RowScope.() -> Unit =
        @Composable { Text("I already have an account") }
}
