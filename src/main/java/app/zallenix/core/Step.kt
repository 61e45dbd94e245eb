package app.zallenix.core

import kotlin.ranges.IntRange

/**
 * One thing to coach: a single step, or a repeat of a few single steps.
 */
sealed interface Step {
    /**
     * Optional fields default to null or false; Stage.steps sets hr on runs only.
     */
    data class Single(
        val kind: Kind,
        /** Planned duration in seconds. */
        val seconds: Int,
        val hr: IntRange? = null,
        val distanceMeters: Int? = null,
        val paceSecondsPerKm: IntRange? = null,
        val open: Boolean = false,
        val instruction: String? = null,
    ) : Step

    /** The steps in [steps], once through in order, [times] times. */
    data class Repeat(val times: Int, val steps: List<Single>) : Step

    /**
     * running separates running kinds from walking ones; BRISK is a walk though its intensity
     * matches the runs.
     */
    enum class Kind(val label: String, val intensity: Int, val running: Boolean) {
        WARMUP("Warm up: brisk walk", 2, false),
        RUN("Run", 0, true),
        WALK("Walk", 4, false),
        BRISK("Brisk walk", 0, false),
        EASY("Easy run", 0, true),
        STRIDE("Stride: quick, relaxed", 0, true),
        FAST("Faster", 0, true),
        HILL("Uphill, strong", 0, true),
        STEADY("Steady", 0, true),
        COOLDOWN("Cool down: walk", 3, false),
    }
}
