/*
 * Holds three fixed text-button labels as object-level values, each a RowScope composable showing
 * one Text, so every caller reuses the same lambda instance.
 */
package app.zallenix.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Labels for the sign-in screen's text buttons. */
internal object ComposableSingletons {
    val useAnotherEmail: @Composable RowScope.() -> Unit = {
        Text("Use another email")
    }
    val sendNewCode: @Composable RowScope.() -> Unit = {
        Text("Send a new code")
    }
    val back: @Composable RowScope.() -> Unit = {
        Text("Back")
    }
}
