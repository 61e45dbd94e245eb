package app.zallenix.core

import java.io.Serializable
import java.time.LocalDate
import org.json.JSONObject

/** A race: its date, distance and an optional name. */
data class BRace(val date: LocalDate, val distanceKm: Double, val name: String = "") : Serializable {
    fun json() = JSONObject().put("date", date.toString()).put("distanceKm", distanceKm).put("name", name)

    companion object {
        const val MAX = 3

        // The date is required and must parse as ISO, or this throws. A missing distance becomes 5
        // km.
        fun from(o: JSONObject) = BRace(
            LocalDate.parse(o.getString("date")),
            o.optDouble("distanceKm", 5.0), o.optString("name")
        )

        /** Days to give back after a race of this distance. */
        fun recoveryDays(km: Double): Int = when {
            // At the boundaries, exactly 15 km gives 10 days and exactly 6 km gives only 3.
            km >= 15 -> 10
            km > 6 -> 5
            else -> 3
        }
    }
}
