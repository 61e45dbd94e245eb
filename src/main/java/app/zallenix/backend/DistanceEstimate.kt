package app.zallenix.backend

/** A plausible-distance estimate: a named distance with a low, central
 * and high value. */
data class DistanceEstimate(
    val km: Double,
    val name: String,
    val low: Int,
    val central: Int,
    val high: Int,
)
