/*
 * Defines plan presets, each pairing a ramp, a difficulty, a hard-day count, and easy and long run
 * caps with display text. matches takes the ramp as a raw percent and compares it with the preset
 * ramp's percent. Every other value must also be equal, so BALANCED's settings with maxLong 110
 * match no preset.
 */
package app.zallenix.core

/** A plan preset: a named bundle of plan settings. */
enum class PlanPreset(
    val label: String,
    val summary: String,
    val ramp: Ramp,
    val difficulty: Difficulty,
    val hardDays: Int,
    val maxEasyMinutes: Int,
    val maxLongMinutes: Int,
) {
    /**
     * The trailing numbers are hard days, then the easy and long run caps in minutes.
     */
    LEISURELY("Leisurely", "Builds slowly, all easy running. Best if you're new, coming back, or just want it to feel good.", Ramp.GRADUAL, Difficulty.COMFORTABLE, 0, 40, 75),
    BALANCED("Balanced", "Steady growth with one harder session a week. Suits most runners.", Ramp.STEADY, Difficulty.BALANCED, 1, 50, 100),
    CHALLENGING("Challenging", "Faster build-up and two harder sessions a week, with longer runs. For experienced runners.", Ramp.PROGRESSIVE, Difficulty.CHALLENGING, 2, 60, 150),
    ;

    /** True when the given settings are exactly this preset's settings. */
    fun matches(ramp: Int, difficulty: Difficulty, hardDays: Int, maxEasy: Int, maxLong: Int): Boolean =
        ramp == this.ramp.percent && difficulty == this.difficulty && hardDays == this.hardDays &&
            maxEasy == this.maxEasyMinutes && maxLong == this.maxLongMinutes
}
