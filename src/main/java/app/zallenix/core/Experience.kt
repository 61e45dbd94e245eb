/*
 * Holds the runner's stated experience level with its label and explanation, and derives the level
 * the app acts on from the profile and coach state; simple guidance follows that derived level,
 * not the stated one.
 */
package app.zallenix.core

enum class Experience(val label: String, val explanation: String) {
    BEGINNER(
        "Beginner or returning",
        "For beginner and returning runners. Build towards 30 minutes with Couch to 5K.",
    ),
    INTERMEDIATE(
        "Intermediate",
        "You run regularly and can comfortably run for 30 minutes.",
    ),
    ADVANCED(
        "Advanced",
        "You train consistently and already use structured workouts.",
    ),
}

/** Beginner guidance stays active until the beginner has reached the base with the goal reached. */
fun Profile.appExperience(state: CoachState): Experience =
    if (
        experience == Experience.BEGINNER &&
        state.inBase &&
        state.goalReached != null
    ) {
        // Only a beginner is ever promoted here; intermediate and advanced runners always keep
        // their stated level.
        Experience.INTERMEDIATE
    } else {
        experience
    }

fun simpleGuidance(profile: Profile, state: CoachState): Boolean =
    profile.appExperience(state) == Experience.BEGINNER
