package app.zallenix.core

/**
 * One sample from the run.
 *
 * [elapsedSeconds] and [seconds] are kept apart; they can differ.
 */
data class RunRecord(
    val elapsedSeconds: Int,
    val seconds: Int,
    val hr: Int?,
    val running: Boolean?,
    val speedMps: Double?,
    val lapIndex: Int?,
)
