/*
 * Pairs one readiness value with the instant it was recorded.
 */
package app.zallenix.core

import java.time.Instant

data class ReadinessSample(val at: Instant, val value: Int)
