/*
 * Holds one snapshot of readiness readings, most of them nullable and many paired with an Instant
 * recording when they were taken; every property has a default, so callers pass only the values
 * they have.
 */
package app.zallenix.core

import java.time.Instant

/**
 * As a data class it compares by value and supports copy; missing readings stay null instead of
 * zero, while activitiesAvailable is kept separate from activities, so an empty list alone does
 * not say whether activities were available.
 */
data class ReadinessInputs(
    val trainingReadiness: Int? = null,
    val trainingReadinessLevel: Int? = null,
    val trainingReadinessAt: Instant? = null,
    val recoveryMinutes: Int? = null,
    val recoveryAt: Instant? = null,
    val sleepScore: Int? = null,
    val sleepDurationMinutes: Int? = null,
    val sleepDurationEstimated: Boolean = false,
    val sleepAt: Instant? = null,
    val hrv: HrvReading? = null,
    val restingHrNow: Int? = null,
    val restingHrAt: Instant? = null,
    val restingHrBaseline: Int? = null,
    val restingHrBaselineSamples: Int = 0,
    val bodyBatteryAtWake: Int? = null,
    val bodyBatteryAt: Instant? = null,
    val stressAverage: Int? = null,
    val stressAt: Instant? = null,
    val acuteLoad: Double? = null,
    val chronicLoad: Double? = null,
    val loadAt: Instant? = null,
    val acuteLoadAt: Instant? = null,
    val chronicLoadAt: Instant? = null,
    val activities: List<ReadinessActivity> = emptyList(),
    val activitiesAvailable: Boolean = false,
    val restingHrForLoad: Int? = null,
    val maxHrForLoad: Int? = null,
)
