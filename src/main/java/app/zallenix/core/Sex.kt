package app.zallenix.core

/**
 * How the person describes themselves.
 */
enum class Sex(val label: String) {
    /**
     * The label is display text; UNSAID stands for declining to answer.
     */
    FEMALE("Female"),
    MALE("Male"),
    UNSAID("Rather not say"),
}
