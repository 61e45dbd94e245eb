package app.zallenix.backend

/** The run streak: its current length, the best so far and the days that would break it. */
data class Streak(val runs: Int, val best: Int = 0, val atRisk: List<AtRisk> = emptyList())
