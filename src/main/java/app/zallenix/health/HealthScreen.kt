package app.zallenix.health

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Top-level values, so each label lambda is built once and reused across recompositions.
 */
internal val privacyDataLabel: @Composable RowScope.() -> Unit = { Text("Privacy & data") }

internal val changeLabel: @Composable RowScope.() -> Unit = { Text("Change") }

internal val keepPlannedWorkoutLabel: @Composable RowScope.() -> Unit = { Text("Keep my planned workout") }
