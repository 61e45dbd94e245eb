package app.zallenix.core

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max

// --- Training planner -----------------------------------------------------

const val KM_PER_MILE = 1.609344

/** The meaningful goal choices for someone averaging this many continuous minutes. */
fun goalChoices(continuousMinutes: Int): List<Goal> =
    if (continuousMinutes >= 30) {
        // At 30 or more continuous minutes, the continuous goal is no longer offered.
        Goal.entries - Goal.CONTINUOUS
    } else {
        Goal.entries
    }

/** Targets can only be "Paces" once a pace benchmark exists. */
fun defaultTargets(
    goal: Goal,
    hasBenchmark: Boolean,
): Targets =
    if (goal == Goal.CONTINUOUS || !hasBenchmark) Targets.HEART_RATE else Targets.PACE

/**
 * Why [race] can't be a B race of [t], or null if it can. Only a race goal
 * takes B races.
 */
fun bRaceProblem(
    t: TrainingPlan,
    race: BRace,
    today: LocalDate,
    others: List<BRace>,
): String? {
    val end = t.end
    // Checks run in order, and only the first failing check's message is returned.
    if (t.goal != Goal.RACE || end == null) {
        return "B races go with a race goal. Set your main race first."
    }
    val distanceKm = t.distanceKm
    val bKm = race.distanceKm
    val main = spokenName(distanceKm)
    val b = spokenName(bKm)

    if (bKm < 1.0) return "Choose how far the race is."
    if (!race.date.isAfter(today)) return "Choose a date after today."
    if (!race.date.isBefore(end)) return "A B race comes before your main race."
    // Any B race of 30 km or more counts as marathon-length.
    if (bKm >= 30.0) {
        return "A marathon takes weeks to recover from, so it can't be a B race."
    }
    // Distances within 0.3 km of the main race count as the same distance.
    if (bKm > distanceKm + 0.3) {
        return "A B race should be shorter than your $main. A longer one costs more than it gives."
    }
    val halfMarathonPlus = bKm >= 15.0
    // A B race of 15 km or more is allowed only when the main race is 30 km or more.
    if (halfMarathonPlus && distanceKm < 30.0) {
        return "A half marathon only works as a B race in a marathon build."
    }
    // A B race about as long as the main race needs the longest build and recovery.
    val sameDistance = bKm >= distanceKm - 0.3
    // Build weeks from plan start: 3 up to 6 km, 5 above that, and 6 for a same-distance or 15
    // km-plus race.
    val minBuildWeeks =
        if (!sameDistance && !halfMarathonPlus) {
            if (bKm > 6.0) 5 else 3
        } else {
            6
        }
    val daysFromStart = ChronoUnit.DAYS.between(t.start, race.date)
    if (daysFromStart < minBuildWeeks * 7L) {
        return "Give the plan $minBuildWeeks weeks to build before a $b B race."
    }
    // Recovery weeks before the main race, longest for a same-distance B race.
    val recoveryWeeks =
        when {
            sameDistance -> 6
            halfMarathonPlus -> 4
            bKm > 6.0 -> 3
            else -> 2
        }
    val daysToEnd = ChronoUnit.DAYS.between(race.date, end)
    if (daysToEnd < recoveryWeeks * 7L) {
        return "Keep a $b B race at least $recoveryWeeks weeks before your $main, so you get there fresh."
    }
    // Only the others are counted, so with three already this race would be the fourth.
    if (others.size >= BRace.MAX) return "Up to 3 B races, so the plan still has room to build."
    // B races need a gap between each other, longer when either one is long.
    for (other in others) {
        // Either order of the two dates counts.
        val gapDays = abs(ChronoUnit.DAYS.between(other.date, race.date))
        val weeksNeeded = if (max(bKm, other.distanceKm) >= 15.0) 4 else 3
        if (gapDays < weeksNeeded * 7L) {
            return "Leave at least $weeksNeeded weeks between B races."
        }
    }
    return null
}

private fun spokenName(km: Double): String {
    val name = raceName(km)
    // Long race names read in lower case mid-sentence: "a half marathon".
    return if (km >= 15.0) name.lowercase() else name
}

/** A distance in the athlete's display units, e.g. "16.6 km" or "10.3 mi". */
fun distanceLabel(km: Double): String {
    val value = Units.of(km)
    // Snap to a whole only when the value is essentially one.
    val whole = abs(value - Math.rint(value)) < 0.05
    // Values within 0.05 of a whole drop the decimal, so 9.97 shows as 10. Locale.UK keeps a point
    // as the separator.
    return "${if (whole) Math.rint(value).toInt() else "%.1f".format(Locale.UK, value)} ${Units.short}"
}

/** A workout distance, switching to metres for the short ones (400 m, 200 m). */
fun stepDistanceLabel(meters: Int): String =
    if (meters < 1000 && meters % 100 == 0) {
        "$meters m"
    } else {
        distanceLabel(meters / 1000.0)
    }

/** A finishing distance to the hundredth: "5.01 km". */
fun preciseDistance(meters: Double): String {
    val value = Units.of(meters / 1_000.0)
    return "%.2f ${Units.short}".format(Locale.UK, value)
}

/** A per-kilometre pace in the athlete's unit, e.g. "5:54 /km" or "9:30 /mi". */
fun paceLabel(secondsPerKm: Double): String {
    // Converted to per mile: 360 s per km is about 579 s per mile.
    val secondsPerUnit = secondsPerKm * (if (Units.miles) KM_PER_MILE else 1.0)
    return "${clock(Math.rint(secondsPerUnit).toInt())} /${Units.short}"
}

/** 5 -> "5K", 42.195 -> "Marathon", anything else -> its distance label. */
fun raceName(km: Double): String =
    when {
        // A 0.3 km tolerance, so 42.0 still reads as "Marathon".
        abs(km - 42.195) < 0.3 -> "Marathon"
        abs(km - 21.0975) < 0.3 -> "Half marathon"
        // Only whole distances up to 20 km get the "K" form; 25.0 falls through.
        km % 1.0 == 0.0 && km <= 20.0 -> "${km.toInt()}K"
        else -> distanceLabel(km)
    }

/** Snap a distance to a sensible prescription: whole km, or halves below 15km. */
fun niceKm(km: Double): Double = (if (km >= 15.0) Math.rint(km) else Math.rint(km * 2) / 2).coerceAtLeast(0.5)

/** Like [niceKm], but always rounding down. */
fun niceKmFloor(km: Double): Double = (if (km >= 15.0) floor(km) else floor(km * 2) / 2).coerceAtLeast(0.5)

/** Widens a pace range outward to whole 5-second marks. */
fun nicePace(range: IntRange): IntRange =
    IntRange(
        range.first / 5 * 5,
        (range.last + 4) / 5 * 5,
    )

/** Seconds rendered at its natural precision - 5:08 or 1:30:00. */
fun timeLabel(seconds: Int): String =
    if (seconds >= 3600) {
        "%d:%02d:%02d".format(seconds / 3600, (seconds / 60) % 60, seconds % 60)
    } else {
        clock(seconds)
    }
