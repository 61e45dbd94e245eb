/*
 * Describes a sleep period by its source, with optional asleep intervals, coverage intervals and a
 * stage flag.
 */
package app.zallenix.health

import java.time.Instant

import kotlin.Pair

data class SleepWindow(
    val start: Instant,
    val end: Instant,
    val source: String,
    val asleep: List<Pair<Instant, Instant>> = emptyList(),
    val hasStages: Boolean = false,
    val coverage: List<Pair<Instant, Instant>> = emptyList(),
)
