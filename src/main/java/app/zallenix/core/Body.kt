package app.zallenix.core

import java.time.Instant

/**
 * Body - what the scale and the watch said.
 * A missing number is null, not zero: it means "we don't have one yet".
 */
data class Body(val weightKg: Double?, val weighed: Instant?, val heightCm: Int?, val restingHr: Int?)
