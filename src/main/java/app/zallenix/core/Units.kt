package app.zallenix.core

/** One shared unit policy for converting between kilometres and miles. */
object Units {
    @Volatile var miles = false
    /**
     * With miles on, of(1.609344) returns 1.0, and toKm(1.0) returns 1.609344.
     */
    fun of(km: Double) = if (miles) km / KM_PER_MILE else km
    fun toKm(value: Double) = if (miles) value * KM_PER_MILE else value
    val short get() = if (miles) "mi" else "km"
}
