package app.zallenix.health

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.zallenix.theme.BaoTheme

/**
 * Error colour marks the destructive action; RowScope receiver fits button content slots.
 */
internal val disconnectLabel: @Composable RowScope.() -> Unit =
    { Text("Disconnect", color = BaoTheme.colors.error) }
