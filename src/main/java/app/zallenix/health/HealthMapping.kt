/*
 * Turns sleep windows, heart-rate and HRV samples and exercise sessions into one ReadinessInputs
 * snapshot relative to a given instant. inputs chains each source's sleep windows, picks one night
 * and measures it with unionSeconds so overlapping spans count once. It keeps the newest plausible
 * resting heart rate and RMSSD via recent, and passes exercise through deduplicate.
 */
package app.zallenix.health

import app.zallenix.core.HrvReading
import app.zallenix.core.ReadinessActivity
import app.zallenix.core.ReadinessInputs
import java.time.Duration
import java.time.Instant
import kotlin.math.roundToInt

object HealthMapping {
    fun inputs(
        sleep: List<SleepWindow>,
        resting: List<HealthValue>,
        hrv: List<HealthValue>,
        exercise: List<ReadinessActivity>,
        exerciseAvailable: Boolean,
        now: Instant,
    ): ReadinessInputs {
        // Windows must have finished by now, have positive length and have ended within 48 hours,
        // and each source is chained separately.
        val groups = sleep
            .asSequence()
            .filter { it.end <= now && it.start < it.end && it.end >= now.minusSeconds(48 * 3600) }
            .groupBy { it.source }
            .values
            .flatMap { sourceSleep ->
                // Windows from the same source separated by at most 90 minutes form one chain
                val chains = mutableListOf<MutableList<SleepWindow>>()
                for (window in sourceSleep.sortedBy { it.start }) {
                    // The gap is measured from the latest end so far, so 22:00–01:00 then
                    // 02:00–06:00 (a 60-minute gap) join one chain.
                    if (chains.isEmpty() || window.start > chains.last().maxOf { it.end }.plusSeconds(5400)) {
                        chains += mutableListOf<SleepWindow>()
                    }
                    chains.last() += window
                }
                chains
            }
            .filter { chain ->
                chain.maxOf { it.end } >= now.minusSeconds(36 * 3600) &&
                    unionSeconds(chain.map { it.start to it.end }) / 60 in 120..960
            }
        // Surviving chains ended within 36 hours and cover 120 to 960 distinct minutes, and ones
        // ending within 24 hours are preferred.
        val recentGroups = groups.filter { chain -> chain.maxOf { it.end } >= now.minusSeconds(24 * 3600) }
        // The longest chain wins, with ties going to the later end, and the result is null when
        // none qualifies.
        val sleepGroup = recentGroups.ifEmpty { groups }
            .maxWithOrNull(compareBy({ chain -> unionSeconds(chain.map { it.start to it.end }) }, { it.maxOf { it.end } }))
        val totalSleepPeriods = buildList<Pair<Instant, Instant>> {
            for (period in sleepGroup.orEmpty()) {
                // Unstaged windows count whole, while staged ones count only asleep intervals
                // clipped to the window.
                if (!period.hasStages) {
                    add(period.start to period.end)
                } else {
                    period.asleep
                        .map { (start, end) -> maxOf(start, period.start) to minOf(end, period.end) }
                        .filterTo(this) { (start, end) -> start < end }
                }
            }
        }
        // Staged windows whose recorded stages cover less than 80% of the window are not trusted
        val sparseStageData = sleepGroup?.any { sleepPeriod ->
            sleepPeriod.hasStages &&
                sleepPeriod.coverage.isNotEmpty() &&
                unionSeconds(sleepPeriod.coverage) < Duration.between(sleepPeriod.start, sleepPeriod.end).seconds * 0.8
        } ?: false
        // Duration is null when no periods exist or any staged window is sparse.
        val sleepDuration = totalSleepPeriods
            .takeIf { it.isNotEmpty() && !sparseStageData }
            ?.let { (unionSeconds(it) / 60).toInt() }
        // Implausible readings are dropped first, with a 36-hour lookback for resting heart rate
        // and 48 hours for RMSSD.
        val restingHr = recent(resting.filter { it.value in 30.0..120.0 }, now, 36)
        val rmssd = recent(hrv.filter { it.value in 1.0..300.0 }, now, 48)
        return ReadinessInputs(
            sleepDurationMinutes = sleepDuration,
            sleepDurationEstimated = sleepGroup?.any { !it.hasStages } ?: false,
            sleepAt = sleepGroup?.maxOf { it.end },
            hrv = rmssd?.let { HrvReading(it.at, it.value.roundToInt(), measurementLabel = "latest Health Connect RMSSD") },
            restingHrNow = restingHr?.value?.roundToInt(),
            restingHrAt = restingHr?.at,
            activities = deduplicate(exercise.filter { it.start <= now }),
            activitiesAvailable = exerciseAvailable,
        )
    }

    fun deduplicate(activities: List<ReadinessActivity>): List<ReadinessActivity> {
        val kept = mutableListOf<ReadinessActivity>()
        // Sessions with average heart rate sort first, then longer ones, so the richer duplicate
        // is kept.
        for (activity in activities.sortedWith(compareByDescending<ReadinessActivity> { it.avgHr != null }.thenByDescending { it.seconds })) {
            val overlaps = kept.any { other ->
                val overlap = Duration.between(maxOf(activity.start, other.start), minOf(activity.start.plusSeconds(activity.seconds.toLong()), other.start.plusSeconds(other.seconds.toLong()))).seconds.coerceAtLeast(0)
                val starts = Duration.between(activity.start, other.start).abs().toMinutes()
                // A 50-minute session starting 5 minutes into a kept 60-minute one overlaps 50 ≥
                // 35 minutes, so it is dropped.
                starts <= 15 && overlap >= minOf(activity.seconds, other.seconds) * 0.7
            }
            // Sessions without positive duration are never kept.
            if (!overlaps && activity.seconds > 0) kept += activity
        }
        return kept.sortedBy { it.start }
    }

    /**
     * Both bounds are inclusive, and the newest sample wins.
     */
    private fun recent(values: List<HealthValue>, now: Instant, hours: Long): HealthValue? =
        values.filter { it.at <= now && it.at >= now.minusSeconds(hours * 3600) }.maxByOrNull { it.at }

    fun unionSeconds(spans: List<Pair<Instant, Instant>>): Long {
        val sorted = spans.sortedBy { it.first }
        if (sorted.isEmpty()) return 0
        var total = 0L
        var start = sorted.first().first
        var end = sorted.first().second
        for ((nextStart, nextEnd) in sorted.drop(1)) {
            // Touching or overlapping spans merge, so 0–60, 30–90 and 120–150 seconds give 90 + 30
            // = 120.
            if (nextStart <= end) end = maxOf(end, nextEnd)
            else {
                total += Duration.between(start, end).seconds
                start = nextStart
                end = nextEnd
            }
        }
        return total + Duration.between(start, end).seconds
    }

}
