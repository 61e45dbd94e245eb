package app.zallenix.ui.onboarding

/**
 * Onboarding-local UI state for Health Connect.
 */
enum class OnboardingHealthState {
    /**
     * Declaration order sets ordinal and compareTo; reordering changes both.
     */
    UNAVAILABLE,

    NOT_CONNECTED,

    CONNECTING,

    CONNECTED,

    PARTIAL,

    DENIED,
}
