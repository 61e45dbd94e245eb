package app.zallenix.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable singleton lambdas for the Health Connect onboarding screen and
 * its previews.
 */
object ComposableSingletonsHealthConnectOnboardingKt {
    /**
     * Same content as lambdaNeg1138808344; both render HealthConnectPreviewContent.
     */
    @JvmField
    internal val lambda155776767: @Composable () -> Unit =
        @Composable { HealthConnectPreviewContent() }

    @JvmField
    internal val lambdaNeg1138808344: @Composable () -> Unit =
        @Composable { HealthConnectPreviewContent() }

    /**
     * RowScope receivers fit button content slots; these lambdas capture nothing, so one instance
     * serves every composition.
     */
    @JvmField
    internal val lambdaNeg1146103991: @Composable RowScope.() -> Unit =
        @Composable { Text("How Bao handles your health data") }

    @JvmField
    internal val lambdaNeg864032574: @Composable RowScope.() -> Unit =
        @Composable { Text("Skip for now") }

    @JvmField
    internal val lambda286967264: @Composable RowScope.() -> Unit =
        @Composable { Text("Open Health Connect") }
}
