/*
 * Lists the training goals a runner can choose, each with a display label and a short description.
 */
package app.zallenix.core

/**
 * What a runner trains towards.
 */
enum class Goal(val label: String, val detail: String) {
    CONTINUOUS("Couch to 5K", "Run/walk your way up to 30 minutes non-stop"),
    DISTANCE("Run a distance", "Build towards your chosen distance"),
    RACE("Train for a race", "A distance, event date and race-day taper"),
    MAINTAIN("Keep running", "Consistency and variety without a deadline"),
}
