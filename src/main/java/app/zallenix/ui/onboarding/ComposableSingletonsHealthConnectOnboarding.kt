/*
 * Fixed composable lambdas for the Health Connect onboarding screen, held as @JvmField fields. A
 * caller passes one shared instance, such as a button's content slot, instead of building a fresh
 * lambda on each composition. Two of them draw the full preview content; the rest each draw one
 * line of text.
 */
package app.zallenix.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable singleton lambdas for the Health Connect onboarding screen and
 * its previews.
 */
object ComposableSingletonsHealthConnectOnboarding {
    /**
     * Same content as samePreviewContent: both render HealthConnectPreviewContent.
     */
    @JvmField
    internal val previewContent: @Composable () -> Unit =
        @Composable { HealthConnectPreviewContent() }

    @JvmField
    internal val samePreviewContent: @Composable () -> Unit =
        @Composable { HealthConnectPreviewContent() }

    /**
     * RowScope receivers fit button content slots; these lambdas capture nothing, so one instance
     * serves every composition.
     */
    @JvmField
    internal val healthDataLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("How Bao handles your health data") }

    @JvmField
    internal val skipForNowLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Skip for now") }

    /**
     * Only draws the label; the button it is given to decides what a tap does.
     */
    @JvmField
    internal val openHealthConnectLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Open Health Connect") }
}
