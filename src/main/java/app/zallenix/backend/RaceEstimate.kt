package app.zallenix.backend

import java.time.LocalDate

/** Estimated times per distance, with the confidence, the basis and an optional date. */
data class RaceEstimate(
  val distances: List<DistanceEstimate>,
  val confidence: String,
  val basis: String,
  val date: LocalDate?,
)
