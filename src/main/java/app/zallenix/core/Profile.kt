package app.zallenix.core

import java.time.DayOfWeek
import java.time.LocalDate

/**
 * Personal profile and training plan.
 */
data class Profile(
    val birthYear: Int,
    val sex: Sex = Sex.UNSAID,
    val heightCm: Int,
    val weightKg: Double,
    val restingHr: Int? = null,  // optional
    val maxHr: Int? = null,      // optional
    val ability: Ability,
    val days: Set<DayOfWeek>,    // which weekdays training is available
    val longDay: DayOfWeek? = null, // which available day is the long run
    val healthFlags: Int = 0,        // bitmask of health flags
    val started: LocalDate,      // when plan weeks begin counting
    val plan: TrainingPlan = TrainingPlan(),
    val experience: Experience = Experience.BEGINNER,
    val miles: Boolean = false,  // display distances in miles
) {
    /**
     * Year difference only: birthYear 1990 gives 34 for any date in 2024, whether or not the
     * birthday has passed.
     */
    fun age(today: LocalDate): Int = today.year - birthYear

    companion object {
        /**
         * Three weekdays with one free day between each.
         */
        val defaultDays = setOf(DayOfWeek.TUESDAY, DayOfWeek.THURSDAY, DayOfWeek.SATURDAY)
    }
}
