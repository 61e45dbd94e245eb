package app.zallenix.ui.onboarding

import app.zallenix.core.Ability
import app.zallenix.core.Experience
import app.zallenix.core.Goal
import app.zallenix.core.PlanPreset
import app.zallenix.core.Profile
import app.zallenix.core.Targets
import java.io.Serializable
import java.time.DayOfWeek
import java.time.LocalDate

/**
 * Onboarding wizard state. Text fields are kept as the raw strings the user entered.
 * [miles] defaults from [defaultMiles].
 */
internal data class WizardInput(
    val birthYear: String = "",
    val height: String = "170",
    val weight: String = "75",
    val resting: String = "",
    val max: String = "",
    val ability: Ability = Ability.NONE,
    val goal: Goal = Goal.CONTINUOUS,
    val distance: String = "5",
    val end: LocalDate? = null,
    val days: Set<DayOfWeek> = Profile.defaultDays,
    val longDay: DayOfWeek = DayOfWeek.SATURDAY,
    val parkrun: Boolean = false,
    val preset: PlanPreset? = PlanPreset.LEISURELY,
    val targets: Targets = Targets.EFFORT,
    val experience: Experience = Experience.BEGINNER,
    val weeklyKm: String = "",
    val longestKm: String = "",
    val benchmarkTime: String = "",
    val benchmarkKm: Double = 5.0,   // distance of the benchmark in [benchmarkTime]
    val benchmarkDate: LocalDate? = null,
    val easyPace: String = "",
    val miles: Boolean = defaultMiles(),
    // Whether the user edited height/weight/resting themselves.
    val heightTouched: Boolean = false,
    val weightTouched: Boolean = false,
    val restingTouched: Boolean = false,
    val healthPrefilled: Boolean = false,
) : Serializable
