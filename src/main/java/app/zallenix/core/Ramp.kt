package app.zallenix.core

/** Training strength ramp — how aggressively volume progresses week to week. */
enum class Ramp(val label: String, val percent: Int) {
    /**
     * Declared mildest to strongest; percent rises from 5 to 10.
     */
    GRADUAL("Gradual", 5),
    STEADY("Steady", 7),
    PROGRESSIVE("Progressive", 10);
}
