package app.zallenix.core

import java.time.LocalDate

/** The decisions behind the schedule. */
data class Changes(
    val shifts: Map<LocalDate, LocalDate> = emptyMap(),
    val skips: Set<LocalDate> = emptySet(),
    val readinessOverrides: Set<LocalDate> = emptySet(),
    val readinessAdjustedDays: Set<LocalDate> = emptySet(),
    val decisions: Map<String, Choice> = emptyMap(),
    val volume: Map<LocalDate, Double> = emptyMap(),
    val excused: Map<LocalDate, String> = emptyMap()
)
