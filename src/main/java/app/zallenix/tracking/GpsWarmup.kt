package app.zallenix.tracking

/** GPS readiness before a run, with the message shown for each state. */
enum class GpsWarmup(val label: String) {
    /**
     * Each label is the complete message shown for that state.
     */
    UNAVAILABLE("GPS starts when you do. Timing works without it."),

    SEARCHING("Finding GPS… You can start any time."),

    WEAK("GPS signal weak. It usually settles outside."),

    READY("GPS ready."),
}
