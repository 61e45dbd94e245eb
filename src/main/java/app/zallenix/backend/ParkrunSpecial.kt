package app.zallenix.backend

import java.time.LocalDate

/** A special parkrun date — [replaceable] lists the date/name pairs it can be swapped for. */
data class ParkrunSpecial(
  val date: LocalDate,
  val name: String,
  val status: String,
  val replaceable: List<Pair<LocalDate, String>>,
)
