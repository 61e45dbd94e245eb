package app.zallenix.core

import kotlin.ranges.IntRange

/**
 * One stage of the plan: a list of run/walk segments in seconds. The even
 * positions are runs, the odd positions walks.
 */
data class Stage(
    val week: Int,
    val run: Int,
    val segments: List<Int>,
    val pattern: String,
) {
    val continuous: Boolean get() = segments.size == 1

    /** The run segments, the even positions. */
    val runs: List<Int> get() = segments.filterIndexed { i, _ -> i % 2 == 0 }

    val runSeconds: Int get() = runs.sum()

    /**
     * Throws NoSuchElementException when segments is empty, as does segments[0] in steps.
     */
    val longestRun: Int get() = runs.max()

    /** The segments as steps, runs carrying the heart rate range. */
    fun steps(hr: IntRange): List<Step> {
        val runStep = { s: Int -> Step.Single(Step.Kind.RUN, s, hr = hr) }
        val walkStep = { s: Int -> Step.Single(Step.Kind.WALK, s) }
        val first = segments[0]
        val second = segments.getOrNull(1)
        // Example: [60, 90, 60, 90, 60] becomes Repeat(2, run 60 / walk 90) then run 60. Even
        // lengths, single segments or any differing value fall through to one step per segment.
        if (second != null && segments.size % 2 == 1 &&
            segments.withIndex().all { (i, s) -> s == if (i % 2 == 0) first else second }
        ) {
            // A strictly alternating stage ending on a run goes out as one repeat
            // of the run/walk pair followed by the final run.
            return listOf(
                Step.Repeat(segments.size / 2, listOf(runStep(first), walkStep(second))),
                runStep(first),
            )
        }
        return segments.mapIndexed { i, s -> if (i % 2 == 0) runStep(s) else walkStep(s) }
    }

    val label: String get() = "Week $week, Run $run"

    val shortLabel: String get() = "W${week}R$run"
}
