/*
 * Lists the outcome states, each with the wording shown for it.
 */
package app.zallenix.core

/** Plain outcome words. */
enum class Outcome(val label: String) {
    DONE("Done"),
    HARD("Done, but hard"),
    PART("Partly done"),
    TOO_MUCH("Too much for now"),
    BASE("Counted"),
    UNRATED("Awaiting effort rating"),
    NEUTRAL("Not enough evidence"),
}
