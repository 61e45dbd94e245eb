package app.zallenix.core

/** How hard the plan is set, with its display label. */
enum class Difficulty(val label: String) {
    /**
     * The runner sees label, not the constant name.
     */
    COMFORTABLE("Comfortable"),
    BALANCED("Balanced"),
    CHALLENGING("Challenging"),
}
