package app.zallenix.backend

import java.time.LocalDate

/** Running totals: this week's minutes and km, the run count, and per-week minutes, km and runs lined up by index. */
data class Totals(
    val weekMinutes: Int,
    val runCount: Int,
    val weeks: List<Pair<LocalDate, Int>>,
    val weekKm: Double,
    val weekKms: List<Double>,
    val weekRuns: List<Int>,
)
