package app.zallenix.core

/** Per-run targets: what the runner asks the watch to watch over. */
enum class Targets(val label: String, val detail: String) {
    /**
     * Only EFFORT puts no target on the watch; the others watch one measure.
     */
    EFFORT("By feel", "No targets on the watch: you go by how it feels"),
    PACE("Pace", "The watch beeps if you're faster or slower than the target pace"),
    HEART_RATE("Heart rate", "The watch beeps if your heart rate leaves the easy range"),
}
