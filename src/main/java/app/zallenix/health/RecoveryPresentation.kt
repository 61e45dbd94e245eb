/*
 * Turns the app state and readiness results into the text of the recovery screen. That text is a
 * title and reason for the readiness level, a list of reading cards, and labels for durations,
 * times and the suggested workout. recoveryReadings drops sleep, resting-pulse and HRV values
 * older than their freshness window and compares the fresh ones with the snapshot baselines. It
 * merges recorded activities with imported runs and counts only those that started in the last 72
 * hours. sleepDuration formats both the sleep card and the activity total.
 */
package app.zallenix.health

import app.zallenix.core.ReadinessActivity
import app.zallenix.core.ReadinessLevel
import app.zallenix.core.ReadinessResult
import app.zallenix.core.Session
import app.zallenix.core.SessionKind
import app.zallenix.data.AppState

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * True only when the stored recovery choice is dated today and today is also listed as a
 * readiness-adjusted day.
 */
fun AppState.hasRecoveryChoice(): Boolean = recoveryChoice?.date == today && today in changes.readinessAdjustedDays

fun recoveryTitle(level: ReadinessLevel?): String = when (level) {
    null -> "Not enough readings"
    ReadinessLevel.READY, ReadinessLevel.OK -> "As planned"
    ReadinessLevel.REDUCED -> "Take it easier"
    ReadinessLevel.REST -> "Time to rest"
}

/**
 * Checks run in order: missing data wins over the level, and a ready or OK level wins over any
 * factor. Only after that does the first key factor's name pick a message. Names must match
 * exactly, so any other name falls through to the generic text.
 */
fun recoveryReason(result: ReadinessResult): String {
    val factor = result.keyFactors().firstOrNull()
    return when {
        !result.hasData -> "Your usual workout is still available."
        result.level in setOf(ReadinessLevel.READY, ReadinessLevel.OK) -> "Your readings don't suggest a change today."
        factor?.name == "Sleep" -> "Your last sleep was short. Give yourself some room to recover."
        factor?.name == "Resting heart rate" -> "Your resting pulse is above its usual range."
        factor?.name == "HRV" -> "Your HRV is below its recent range."
        factor?.name == "Recent activity load" -> "You've had a busy few days of activity."
        else -> "An easier workout may suit you better today."
    }
}

fun recoveryReadings(state: AppState, now: Instant = Instant.now()): List<RecoveryReading> {
    val inputs = state.health.inputs
    // Sleep and resting pulse count only if they were taken within the last 36 hours and not in
    // the future; HRV allows 48 hours. A stale value becomes null and shows as "No recent
    // reading".
    val sleep = inputs.sleepDurationMinutes.takeIf { isFresh(now, inputs.sleepAt, hours = 36) }
    val restingNow = inputs.restingHrNow.takeIf { isFresh(now, inputs.restingHrAt, hours = 36) }
    val hrv = inputs.hrv?.takeIf { isFresh(now, it.at, hours = 48) }
    // Last night's average is preferred, and the weekly average is used only when it is missing.
    val hrvNow = hrv?.let { it.lastNightAverage ?: it.weeklyAverage }
    val baselines = state.snapshot?.baselines
    val restingBaseline = baselines?.restingHr
    val hrvLow = baselines?.hrvLow
    val hrvHigh = baselines?.hrvHigh
    val restingState = when {
        restingNow == null -> "No recent reading"
        restingBaseline == null -> "Learning your usual pulse"
        // Allows 2 bpm over the baseline. With a baseline of 58, a reading of 60 is near the usual
        // pulse and 61 is above it.
        restingNow <= restingBaseline + 2 -> "Near your usual pulse"
        else -> "Above your usual pulse"
    }
    val hrvState = when {
        hrvNow == null -> "No recent reading"
        hrvLow == null -> "Building your usual range"
        hrvNow < hrvLow -> "Below your recent range"
        // A missing upper bound means no reading is ever "above", which matches the "or more"
        // wording in the HRV explanation.
        hrvHigh != null && hrvNow > hrvHigh -> "Above your recent range"
        else -> "Within your recent range"
    }
    // Runs are turned into activities of type "Running" so that deduplication can merge them with
    // overlapping recorded activities.
    val deduplicated = HealthMapping.deduplicate(inputs.activities + state.runs.map {
        ReadinessActivity(it.start, it.seconds, "Running", it.avgHr)
    })
    // Both ends are inclusive: an activity counts if its start falls between 72 hours ago and now.
    val recentActivities = deduplicated.filter { it.start <= now && it.start >= now.minusSeconds(72L * 3_600) }
    return buildList {
        add(RecoveryReading(
            title = "Sleep",
            value = sleep?.let(::sleepDuration) ?: "—",
            note = when {
                sleep == null -> "No recent reading"
                // The estimated flag is checked before length, so a short estimated session still
                // reads "Estimated sleep session".
                inputs.sleepDurationEstimated -> "Estimated sleep session"
                // The threshold is 360 minutes, which is six hours.
                sleep < 360 -> "Shorter sleep"
                else -> "Last sleep"
            },
            explanation = if (inputs.sleepDurationEstimated) {
                "This is the length of your sleep session. Sleep stages weren't supplied, so time asleep is an estimate."
            } else {
                "Time asleep in your latest main sleep period. Awake time is left out when sleep stages are available."
            },
            at = inputs.sleepAt,
        ))
        add(RecoveryReading(
            title = "Resting pulse",
            value = restingNow?.let { "$it bpm" } ?: "—",
            note = restingState,
            explanation = restingBaseline?.let {
                "Your recent usual pulse is $it bpm, based on ${baselines?.restingHrDays} earlier days. Bao compares today's resting reading with that reference."
            } ?: "Bao needs resting readings from at least three earlier days to learn your usual pulse.",
            at = inputs.restingHrAt,
        ))
        add(RecoveryReading(
            title = "HRV",
            value = hrvNow?.let { "$it ms" } ?: "—",
            note = hrvState,
            explanation = if (hrvLow == null) {
                "HRV measures the variation in time between heartbeats. Bao needs readings from at least seven earlier days before comparing it with your usual range. This is Health Connect RMSSD, not Garmin's HRV status."
            } else {
                "HRV measures the variation in time between heartbeats. Your recent range is ${hrvHigh?.let { "$hrvLow–$it" } ?: "$hrvLow or more"} ms. Readings are compared with the same source and a similar time of day. A single reading doesn't tell the whole story."
            },
            at = hrv?.at,
        ))
        // The card also appears when activities are available but none are recent; it then shows
        // "0 min" and "0 activities".
        if (inputs.activitiesAvailable || recentActivities.isNotEmpty()) {
            val seconds = recentActivities.sumOf { it.seconds }
            // Seconds are truncated to whole minutes: 5430 s becomes 90 min, shown as "1h 30m".
            add(RecoveryReading(
                title = "Recent activity",
                value = sleepDuration(seconds / 60),
                note = "${recentActivities.size} ${if (recentActivities.size == 1) "activity" else "activities"} · last 3 days",
                explanation = "Time in recent recorded activities. Bao also considers the type of activity and heart rate when available. Overlapping Health Connect and imported runs are counted once. Activity alone doesn't determine recovery.",
                at = recentActivities.maxOfOrNull { it.start },
            ))
        }
    }
}

/**
 * The window is inclusive at both ends. The hours are converted to Long seconds before the
 * subtraction.
 */
private fun isFresh(now: Instant, at: Instant?, hours: Int) =
    at != null && at <= now && at >= now.minusSeconds(hours * 3_600L)

/**
 * Formats minutes as 45 → "45 min", 120 → "2h" and 135 → "2h 15m".
 */
fun sleepDuration(minutes: Int): String {
    val hours = minutes / 60
    val rest = minutes % 60
    return when {
        hours == 0 -> "$rest min"
        rest == 0 -> "${hours}h"
        else -> "${hours}h ${rest}m"
    }
}
/**
 * Uses the device's default time zone and UK month names, with no leading zero on the day and a
 * 24-hour clock.
 */
fun readingTime(at: Instant) = at.atZone(ZoneId.systemDefault())
    .format(DateTimeFormatter.ofPattern("d MMM · HH:mm", Locale.UK))

/**
 * Walks are worded as an upper limit; every other session kind is described as easy running.
 */
fun recoveryWorkoutLabel(session: Session): String = when (session.kind) {
    SessionKind.WALK -> "Up to ${session.minutes} min of gentle walking"
    else -> "${session.minutes} min of easy running"
}
