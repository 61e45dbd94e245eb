/*
 * Holds one display card: its title, value, note, explanation and an optional reading time.
 */
package app.zallenix.health

import java.time.Instant

data class RecoveryReading(
    val title: String,
    val value: String,
    val note: String,
    val explanation: String,
    val at: Instant?,
)
