/*
 * Describes one sheet action: its label, flags and click handler.
 */
package app.zallenix.components

data class SheetAction(
    val label: String,
    val destructive: Boolean = false,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
