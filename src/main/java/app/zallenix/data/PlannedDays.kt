package app.zallenix.data

import app.zallenix.backend.PlannedDay
import app.zallenix.core.Coach
import app.zallenix.core.Day
import java.time.LocalDate

// Plan lookups for a date or week: the snapshot's days first, then the weeks loaded beside it.

/** The planned day on [date], or null when no loaded week holds it. */
fun plannedDay(state: AppState, date: LocalDate): PlannedDay? =
    state.snapshot?.day(date) ?: state.otherWeeks[Coach.weekStart(date)]?.firstOrNull { it.day.date == date }

/** The seven planned days of the week containing [week], or an empty list when it isn't loaded. */
fun plannedWeek(state: AppState, week: LocalDate): List<PlannedDay> =
    state.snapshot?.week(week)?.takeIf { it.isNotEmpty() } ?: state.otherWeeks[Coach.weekStart(week)].orEmpty()

/** The days of the week containing [date]. */
fun daysFor(state: AppState, date: LocalDate): List<Day> = plannedWeek(state, date).map { it.day }

/** Bao's brief for the week containing [week], if one came with it. */
fun weekBrief(state: AppState, week: LocalDate): String? =
    Coach.weekStart(week).let { state.snapshot?.briefs?.get(it) ?: state.otherBriefs[it] }

@JvmName("plannedDayOf")
fun AppState.plannedDay(date: LocalDate): PlannedDay? = plannedDay(this, date)

@JvmName("daysOf")
fun AppState.daysFor(date: LocalDate): List<Day> = daysFor(this, date)
