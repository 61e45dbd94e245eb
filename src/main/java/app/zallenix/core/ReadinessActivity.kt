package app.zallenix.core

import java.time.Instant

/** The minimal activity shape readiness scoring needs. */
data class ReadinessActivity(
    val start: Instant,
    val seconds: Int,
    val sport: String,
    val avgHr: Int? = null,
    val reportedLoad: Double? = null, // activity-level device load, if one exists
)
