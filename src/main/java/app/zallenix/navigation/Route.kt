package app.zallenix.navigation

import java.time.LocalDate

/** A page opened on top of the tabs. */
sealed interface Route {
    /**
     * Equality is by date, so opening the same day twice on top adds one page.
     */
    data class Session(val date: LocalDate) : Route

    /**
     * Data objects compare equal, so open and backTo can match them.
     */
    data object Calendar : Route

    data object Gallery : Route

    data object Health : Route

    data class Tracker(val date: LocalDate) : Route

    data object Licences : Route

    data object EditPlan : Route

    data object Watch : Route

    /** True for the pages shown over the whole screen: Calendar and EditPlan. */
    val fullScreen: Boolean get() = this == Calendar || this == EditPlan
}
