package app.zallenix.core

import java.time.LocalDate

/**
 * One day of the calendar: what's planned there and which runs actually happened.
 */
data class Day(
    val date: LocalDate,
    /** The session planned for this day. */
    val session: Session?,
    /** Every run recorded on this date. */
    val runs: List<Run>,
    /** You chose to rest on this day (no session). */
    val skipped: Boolean,
    /** You moved the session *to* this day from this earlier date. */
    val movedFrom: LocalDate?,
) {
    val ran: Boolean get() = runs.isNotEmpty()

    /** Enough running happened for the session to count as done: at least half of the planned time. */
    val done: Boolean
        get() {
            // With no runs the day is never done, even when nothing was planned.
            if (runs.isEmpty()) return false
            val planned = session?.steps?.seconds ?: 0
            // No session or zero planned seconds means any run counts; a 1800 s plan needs 900 s
            // of runs.
            return planned == 0 || runs.sumOf { it.seconds } * 2 >= planned
        }
}
