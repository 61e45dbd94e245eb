/*
 * Pure rules behind the onboarding wizard: copy-style WizardInput transforms that keep fields
 * consistent when the user changes experience, ability or parkrun, unit and time parsers, one
 * validator, page ordering and health-connection status mapping. Each transform returns a new
 * WizardInput, so callers replace their state with the result. wizardError relies on km and
 * benchmarkSeconds, and withExperience, withAbility and withParkrun set the goal and days it later
 * checks.
 */
package app.zallenix.ui.onboarding

import app.zallenix.core.Ability
import app.zallenix.core.Coach
import app.zallenix.core.Experience
import app.zallenix.core.Goal
import app.zallenix.core.KM_PER_MILE
import app.zallenix.core.PlanPreset
import app.zallenix.core.Profile
import app.zallenix.core.Targets
import app.zallenix.core.goalChoices
import app.zallenix.core.parseSmartTime
import app.zallenix.health.HealthStatus
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Fills only fields the user has not touched, and only before the first prefill. Once any value is
 * non-null the flag sticks, so later health reads never overwrite. Height and resting rate are
 * truncated, so 172.9 becomes "172". Weight keeps one decimal, and Locale.ROOT forces a dot
 * separator.
 */
internal fun WizardInput.prefillHealth(
    weightKg: Double?, heightCm: Double?, restingBpm: Double?,
): WizardInput = copy(
    height = if (!heightTouched && !healthPrefilled && heightCm != null) heightCm.toInt().toString() else height,
    weight = if (!weightTouched && !healthPrefilled && weightKg != null) String.format(Locale.ROOT, "%.1f", weightKg) else weight,
    resting = if (!restingTouched && !healthPrefilled && restingBpm != null) restingBpm.toInt().toString() else resting,
    healthPrefilled = healthPrefilled || weightKg != null || heightCm != null || restingBpm != null,
)

/**
 * Beginners always get CONTINUOUS. Otherwise the current goal survives only if goalChoices allows
 * it for the new ability's minutes, and if not the first allowed choice replaces it.
 */
internal fun WizardInput.withAbility(ability: Ability): WizardInput {
    val allowed = goalChoices(ability.minutes)
    val retained = if (experience == Experience.BEGINNER) Goal.CONTINUOUS else goal.takeIf { it in allowed } ?: allowed.first()
    return copy(ability = ability, goal = retained)
}

internal fun WizardInput.withExperience(level: Experience): WizardInput {
    // Returning early when the level is unchanged keeps the user's edits to ability, goal, preset
    // and targets, which every real change resets.
    if (level == experience) return this
    val beginner = level == Experience.BEGINNER
    return copy(
        experience = level,
        ability = if (beginner) Ability.NONE else Ability.THIRTY,
        goal = if (beginner) Goal.CONTINUOUS else Goal.DISTANCE,
        preset = when (level) {
            Experience.BEGINNER -> PlanPreset.LEISURELY
            Experience.INTERMEDIATE -> PlanPreset.BALANCED
            Experience.ADVANCED -> PlanPreset.CHALLENGING
        },
        targets = Targets.EFFORT,
    )
}

internal fun WizardInput.withParkrun(enabled: Boolean): WizardInput {
    // Enumerates every three-day combination in week order, 35 in all: the third index always
    // starts after the second, so no set repeats. If no triple has Saturday and passes
    // Coach.hasRestDays, Profile.defaultDays is used.
    val trainingDays = (if (enabled) days + DayOfWeek.SATURDAY else days).let { selected ->
        // Beginners get the three-day set with Saturday and rest days that overlaps most with their current days.
        if (!enabled || experience != Experience.BEGINNER) selected else DayOfWeek.entries
            .flatMapIndexed { first, start ->
                DayOfWeek.entries.drop(first + 1).flatMapIndexed { offset, second ->
                    DayOfWeek.entries.drop(first + offset + 2).map { third -> setOf(start, second, third) }
                }
            }
            .filter { DayOfWeek.SATURDAY in it && Coach.hasRestDays(it) }
            .maxByOrNull { it.count(selected::contains) } ?: Profile.defaultDays
    }
    // The long run moves to the training day farthest from Saturday.
    val long = if (enabled && (longDay == DayOfWeek.SATURDAY || longDay !in trainingDays)) {
        // Uses circular distance from Saturday (value 6). Sunday gives min(1, 6) = 1, Monday gives
        // min(5, 2) = 2, and Wednesday gives min(3, 4) = 3, so Wednesday beats Monday.
        trainingDays.filterNot { it == DayOfWeek.SATURDAY }.maxByOrNull { day ->
            val distance = abs(day.value - 6)
            minOf(distance, 7 - distance)
        } ?: DayOfWeek.SATURDAY
    } else longDay
    return copy(parkrun = enabled, days = trainingDays, longDay = long)
}

internal fun defaultMiles(): Boolean {
    val country = java.util.Locale.getDefault().country
    // True only when the default locale's country is one of these three codes.
    return country in setOf("US", "LR", "MM")
}

/**
 * Returns null for non-numeric text and converts from miles when the miles flag is set.
 */
internal fun WizardInput.km(text: String): Double? =
    text.toDoubleOrNull()?.let { if (miles) it * KM_PER_MILE else it }

/**
 * In miles mode the pace is parsed with a one-mile distance hint, giving seconds per mile, then
 * divided by KM_PER_MILE and rounded to seconds per km.
 */
internal fun WizardInput.easyPaceSecondsPerKm(): Int? =
    benchmarkSeconds(easyPace, if (miles) KM_PER_MILE else 1.0)?.let { if (miles) (it / KM_PER_MILE).roundToInt() else it }

/**
 * Text without a colon goes to parseSmartTime with the distance hint. Otherwise two parts mean
 * minutes:seconds and three mean hours:minutes:seconds. "25:30" gives 1530 and "1:05:30" gives
 * 3930.
 */
internal fun benchmarkSeconds(text: String, distanceKm: Double? = null): Int? {
    if (text.isBlank()) return null
    if (!text.contains(':')) return parseSmartTime(text, distanceKm)?.seconds
    val parts = text.trim().split(':')
    if (parts.size !in 2..3) return null
    // The non-local return rejects the whole input when any part is not an integer, including an
    // empty part as in "5:".
    val numbers = parts.map { it.toIntOrNull() ?: return null }
    if (numbers.any { it < 0 } || numbers.last() > 59) return null
    if (parts.size == 3 && (numbers[0] > 24 || numbers[1] > 59)) return null
    if (parts.size == 2 && numbers[0] > 1440) return null
    val seconds = if (numbers.size == 3) numbers[0] * 3600 + numbers[1] * 60 + numbers[2]
    else numbers[0] * 60 + numbers[1]
    // Rejects zero and anything over a day, such as "0:00" or "24:59:59".
    return seconds.takeIf { it in 1..86_400 }
}

/**
 * Returns the first failing message in page order, or null. A null page checks every page.
 */
internal fun wizardError(input: WizardInput, today: LocalDate, page: Int? = null): String? {
    // Page 6 is the summary and checks every page.
    fun checking(n: Int) = page == null || page == n || page == 6
    // The profile fields are also checked on page 2 for non-beginners.
    if (checking(1) || page == 2 && input.experience != Experience.BEGINNER) {
        if (input.birthYear.isNotBlank() && input.birthYear.toIntOrNull() !in 1900..today.year) return "Enter a valid birth year, or leave it blank."
        if (input.resting.isNotBlank() && input.resting.toIntOrNull() !in 30..120) return "Resting heart rate must be 30 to 120 bpm."
        if (input.max.isNotBlank() && input.max.toIntOrNull() !in 100..240) return "Max heart rate must be 100 to 240 bpm."
        // Both values already passed their range checks, so they parse here and the zero fallbacks
        // do not apply.
        if (input.resting.isNotBlank() && input.max.isNotBlank() && (input.resting.toIntOrNull() ?: 0) >= (input.max.toIntOrNull() ?: 0)) return "Max heart rate must be higher than resting heart rate."
    }
    if (checking(2)) {
        if (input.goal == Goal.CONTINUOUS && input.ability.minutes >= 30) return "Couch to 5K is for runners under 30 minutes."
        if (input.experience != Experience.BEGINNER || input.ability.minutes >= 30) {
            val km = input.km(input.weeklyKm)
            val long = input.km(input.longestKm)
            // Both bounds apply to the value after conversion to km.
            if (km == null || !km.isFinite() || km !in 1.0..200.0) return if (input.miles) "Enter your current weekly distance, from 1 to 120 miles." else "Enter your current weekly distance, from 1 to 200 km."
            if (long == null || !long.isFinite() || long !in 0.5..100.0 || long > km) return "Enter your recent longest run, no greater than your weekly distance."
        }
        if (input.easyPace.isNotBlank()) {
            val pace = input.easyPaceSecondsPerKm()
            // Accepts 180 to 1200 seconds per km, that is 3:00 to 20:00 per km.
            if (pace == null || pace !in 180..1200) return "Enter your easy pace per ${if (input.miles) "mile, like 1030 for 10:30" else "km, like 630 for 6:30"}."
        }
        if (input.benchmarkTime.isNotBlank()) {
            val seconds = benchmarkSeconds(input.benchmarkTime, input.benchmarkKm) ?: return "That time doesn't look right for the distance. Type the digits, like 2530 for 25:30."
            // The check works on pace per km: 25:30 over 5 km is 1530 / 5 = 306 seconds, which is
            // inside 120 to 1200.
            if (seconds.toDouble() / input.benchmarkKm !in 120.0..1200.0) {
                return "That time doesn't look right for the distance. Type the digits, like 2530 for 25:30."
            }
            val benchmarkDate = input.benchmarkDate ?: return "Choose a result date within the last 90 days."
            // The window includes today and the day exactly 90 days back.
            if (benchmarkDate < today.minusDays(90) || benchmarkDate > today) return "Choose a result date within the last 90 days."
        }
    }
    if (checking(3)) {
        if (input.goal != Goal.MAINTAIN && input.distance.isBlank()) return "Choose how far you'd like to go."
        // The distance is checked as entered, without conversion through km.
        val distance = input.distance.toDoubleOrNull() ?: 0.0
        if (input.goal != Goal.MAINTAIN && distance !in 1.0..50.0) return if (input.miles) "Enter a distance from 1 to 31 miles." else "Enter a distance from 1 to 50 km."
        // The race date must be strictly after today.
        if (input.goal == Goal.RACE && (input.end == null || input.end <= today)) return "Choose a future race date."
    }
    if (checking(4)) {
        if (input.days.isEmpty()) return "Choose at least one training day."
        if (input.days.size > 6) return "Leave at least one rest day each week."
        if (input.longDay !in input.days) return "Choose a long-run day from your training days."
        if (input.parkrun && DayOfWeek.SATURDAY !in input.days) return "Add Saturday for parkrun."
        if (input.parkrun && input.longDay == DayOfWeek.SATURDAY) return "Choose another day for your longer run."
        // Couch to 5K needs exactly three days that pass Coach.hasRestDays.
        if (input.goal == Goal.CONTINUOUS && (input.days.size != 3 || !Coach.hasRestDays(input.days))) {
            return "Choose three days with a rest day between Couch to 5K sessions."
        }
    }
    return null
}

internal fun wizardPages(level: Experience): List<Int> =
    if (level == Experience.BEGINNER) listOf(0, 2, 4, 6) else listOf(0, 7, 2, 3, 4, 5, 6)

internal fun wizardPages(level: Experience, editing: Boolean): List<Int> =
    wizardPages(level).filterNot { editing && it == 7 }

internal fun onboardingHealthState(
    status: HealthStatus,
    connecting: Boolean = false,
    denied: Boolean = false,
    permissionGranted: Boolean = false,
): OnboardingHealthState = when {
    // Checks run in order, so an unavailable or outdated service wins over everything else. A
    // freshly granted permission reports PARTIAL even when the status is CONNECTED. DENIED appears
    // only when the status is neither connected nor partial.
    status == HealthStatus.UNAVAILABLE || status == HealthStatus.UPDATE_REQUIRED -> OnboardingHealthState.UNAVAILABLE
    permissionGranted -> OnboardingHealthState.PARTIAL
    connecting -> OnboardingHealthState.CONNECTING
    status == HealthStatus.CONNECTED -> OnboardingHealthState.CONNECTED
    status == HealthStatus.PARTIAL -> OnboardingHealthState.PARTIAL
    denied -> OnboardingHealthState.DENIED
    else -> OnboardingHealthState.NOT_CONNECTED
}
