package app.zallenix.core

import java.time.LocalDate

/**
 * Where the runner is in the progression. A runner moves through the [Coach.stages] one at a time. With `stage`
 * past the last stage the progression ends and the runner is in the base.
 */
data class CoachState(
    val stage: Int,
    val verdicts: List<Verdict>,
    val goalReached: LocalDate?,
    val lastRun: LocalDate?,
    /** Proposed changes waiting for the runner's approval. */
    val suggestions: List<Suggestion> = emptyList(),
) {
    /**
     * Past the last stage getOrNull gives null, so code reading this must handle the base.
     */
    val current: Stage? get() = Coach.stages.getOrNull(stage)
    /**
     * A stage equal to the stage count already means base; larger values count too.
     */
    val inBase: Boolean get() = stage >= Coach.stages.size

    /** This state promoted one stage; returned unchanged once the base is reached. */
    fun passed(): CoachState =
        if (inBase) this else copy(stage = stage + 1)
}
