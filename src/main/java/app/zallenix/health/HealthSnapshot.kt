/*
 * Holds one health read: status, granted permissions, readiness inputs, body measurements, errors
 * and resting heart rate and HRV histories.
 */
package app.zallenix.health

import app.zallenix.core.ReadinessInputs
import java.time.Instant

/**
 * All defaults together give a disconnected snapshot with no data.
 */
data class HealthSnapshot(
    val status: HealthStatus = HealthStatus.DISCONNECTED,
    val granted: Set<String> = emptySet(),
    val updatedAt: Instant? = null,
    val inputs: ReadinessInputs = ReadinessInputs(),
    val weight: HealthValue? = null,
    val height: HealthValue? = null,
    val errors: List<String> = emptyList(),
    val restingHeartRate: HealthValue? = null,
    val restingHistory: List<HealthValue> = emptyList(),
    val hrvHistory: List<HealthValue> = emptyList(),
)
