/*
 * Holds one readiness assessment, possibly without a level, plus its factor breakdown and helpers
 * for display and for picking the weakest factors.
 */
package app.zallenix.core

import java.time.Instant

data class ReadinessResult(
    val level: ReadinessLevel?,
    val score: Int?,
    val source: String?,
    val factors: List<ReadinessFactor>,
    val assessedAt: Instant,
    val freshGarminScore: Boolean,
) {
    val hasData: Boolean get() = level != null
    /**
     * With no level there is no data, so the label falls back to fixed text.
     */
    val label: String get() = level?.label ?: "No data"

    /** Factors scoring below 75, lowest score first, at most [limit] of them. */
    fun keyFactors(limit: Int = 2): List<ReadinessFactor> =
        factors
            .filter { it.score != null && it.score < 75 }
            .sortedBy { it.score }
            .take(limit)
}
