/*
 * A dated item, its title, and the dates it may move to.
 */
package app.zallenix.backend

import java.time.LocalDate

data class AtRisk(val date: LocalDate, val title: String, val canMoveTo: List<LocalDate>)
