package app.zallenix.core

import java.time.Instant

/** One evidence line in readiness — each attributed and explained. */
data class ReadinessFactor(
    val name: String,            // "HR trend" …
    val value: String,           // "+2 vs baseline"
    val interpretation: String,  // "nudging up — suggests accumulating fatigue"
    val at: Instant? = null,     // when the underlying reading was taken, if any
    val score: Int? = null,      // signed contribution to the score
    val weight: Double = 0.0,    // this factor's share of the evidence
)
