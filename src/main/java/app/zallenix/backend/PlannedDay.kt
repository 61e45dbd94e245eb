package app.zallenix.backend

import app.zallenix.core.CoachMessage
import app.zallenix.core.Day
import java.time.LocalDate

/** A planned day with Bao's message, an optional note, and where it can be moved or whether it can be skipped. */
data class PlannedDay(
  val day: Day,
  val bao: CoachMessage,
  val note: CoachMessage?,
  val canMoveTo: List<LocalDate> = emptyList(),
  val canSkip: Boolean = false,
)
