/*
 * Holds an HRV reading taken at an instant; every average, baseline bound, status and label may be
 * null.
 */
package app.zallenix.core

import java.time.Instant

data class HrvReading(
    val at: Instant,
    val lastNightAverage: Int? = null,
    val weeklyAverage: Int? = null,
    val baselineLowUpper: Int? = null,
    val baselineBalancedLower: Int? = null,
    val baselineBalancedUpper: Int? = null,
    val status: Int? = null,
    val measurementLabel: String? = null,
)
