/*
 * Pairs a calendar date with the readiness level chosen for it.
 */
package app.zallenix.health

import app.zallenix.core.ReadinessLevel
import java.time.LocalDate

data class RecoveryChoice(
    val date: LocalDate,
    val level: ReadinessLevel,
)
