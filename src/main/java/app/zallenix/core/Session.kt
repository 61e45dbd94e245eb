package app.zallenix.core

import java.time.LocalDate

/**
 * A session template: the steps assigned to a scheduled session and the date
 * it belongs to, along with its cap and distance figures.
 */
data class Session(
    val date: LocalDate,
    val kind: SessionKind,
    val title: String,
    val why: String,
    val steps: List<Step>,
    val stage: Int?,
    val capApplied: Boolean = false,
    val capBaselineKm: Double? = null,
    val capRequestedKm: Double? = null,
    val estimatedDistanceKm: Double? = null,
    val courseDistanceMeters: Int? = null,
) {
    /** Rough minutes, rounded to the nearest minute. */
    val minutes: Int get() = (steps.seconds + 30) / 60
}
