/*
 * One timestamped health reading and its source, used for measurements and histories.
 */
package app.zallenix.health

import java.time.Instant

data class HealthValue(
    val at: Instant,
    val value: Double,
    val source: String,
)
