/*
 * Holds every setting a user enters for a running plan and converts it to and from a JSONObject
 * for storage. json() writes each field under a key named after it, and the companion's from()
 * reads those same keys back, with defaults for most absent ones. Both methods must change
 * together when a field is added or renamed. title() derives a display label from the goal, event
 * and distance.
 */
package app.zallenix.core

import java.io.Serializable
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** Everything the user enters for a plan.
 *  [seed] keeps the per-session variation stable.
 *  [hills] opts into hills; [easyAdjust] is an offset applied to prescribed paces;
 *  [easyPaceSeconds] is an optional preferred easy pace; [bRaces] are optional secondary races,
 *  sorted by date when loaded. */
data class TrainingPlan(
    val configured: Boolean = false,
    val goal: Goal = Goal.CONTINUOUS,
    val distanceKm: Double = 5.0,
    val event: String = "",                 // "" when not tied to a named event
    val end: LocalDate? = null,
    val start: LocalDate = LocalDate.now(),
    val continuousMinutes: Int = 0,         // CONTINUOUS: target single-run length
    val weeklyKm: Double = 0.0,             // current weekly volume
    val longestKm: Double = 0.0,            // current longest run
    val ramp: Ramp = Ramp.GRADUAL,
    val rampPercent: Int = Ramp.GRADUAL.percent,    // weekly-increase cap
    val difficulty: Difficulty = Difficulty.COMFORTABLE,
    val hardDays: Int = 0,                  // quality sessions per week
    // Ceilings in minutes for the long run and for easy runs.
    val maxLongMinutes: Int = 90,
    val maxEasyMinutes: Int = 45,
    val targets: Targets = Targets.EFFORT,
    val benchmarkKm: Double? = null,
    val benchmarkSeconds: Int? = null,
    val benchmarkDate: LocalDate? = null,
    val goalSeconds: Int? = null,
    val parkrunSaturday: Boolean = false,
    val seed: Long = 0L,
    val hills: Boolean = true,
    val easyAdjust: Double = 0.0,
    val easyPaceSeconds: Int? = null,
    val bRaces: List<BRace> = emptyList(),
) : Serializable {

    fun title(): String = when (goal) {
        Goal.CONTINUOUS -> "Couch to 5K"
        // The event name wins only for RACE with a non-blank event. A DISTANCE plan, or a RACE
        // whose event is "" or only spaces, falls back to the distance-based name followed by "
        // plan".
        Goal.DISTANCE, Goal.RACE -> event.takeIf { goal == Goal.RACE && it.isNotBlank() } ?: "${raceName(distanceKm)} plan"
        Goal.MAINTAIN -> "Run consistently"
    }

    /**
     * Enums are stored by their constant names, so renaming a constant makes from() fail on plans
     * saved under the old name.
     */
    fun json(): JSONObject {
        // Nullable fields such as end, benchmarkKm and goalSeconds are passed straight to put.
        // org.json drops a key whose value is null, so those keys are simply absent, and from()
        // maps that absence back to null.
        val o = JSONObject()
            .put("configured", configured).put("goal", goal.name).put("distanceKm", distanceKm)
            .put("event", event).put("end", end?.toString()).put("start", start.toString())
            .put("continuousMinutes", continuousMinutes).put("weeklyKm", weeklyKm).put("longestKm", longestKm)
            .put("ramp", ramp.name).put("rampPercent", rampPercent).put("difficulty", difficulty.name).put("hardDays", hardDays)
            .put("maxLongMinutes", maxLongMinutes).put("maxEasyMinutes", maxEasyMinutes)
            .put("targets", targets.name).put("benchmarkKm", benchmarkKm).put("benchmarkSeconds", benchmarkSeconds)
            .put("benchmarkDate", benchmarkDate?.toString()).put("goalSeconds", goalSeconds)
            .put("parkrunSaturday", parkrunSaturday).put("seed", seed).put("hills", hills).put("easyAdjust", easyAdjust)
            .put("easyPaceSeconds", easyPaceSeconds)
        // An empty list writes no key at all. from() turns a missing array into emptyList(), so
        // the value still survives the round trip.
        if (bRaces.isNotEmpty()) o.put("bRaces", JSONArray(bRaces.map { it.json() }))
        return o
    }

    companion object {
        /**
         * Only "goal" and "start" are required: getString throws JSONException when either is
         * missing, and every valueOf throws IllegalArgumentException on an unknown name. A missing
         * rampPercent falls back to the percent of the stored ramp, or of GRADUAL when ramp is
         * absent too. bRaces are sorted by date here, so callers see them in date order however
         * they were saved.
         */
        fun from(o: JSONObject) = TrainingPlan(
            configured = o.optBoolean("configured"), goal = Goal.valueOf(o.getString("goal")),
            distanceKm = o.optDouble("distanceKm", 5.0), event = o.optString("event"),
            end = o.optString("end").takeIf { it.isNotBlank() }?.let(LocalDate::parse),
            start = LocalDate.parse(o.getString("start")), continuousMinutes = o.optInt("continuousMinutes"),
            weeklyKm = o.optDouble("weeklyKm", 0.0), longestKm = o.optDouble("longestKm", 0.0),
            ramp = Ramp.valueOf(o.optString("ramp", "GRADUAL")),
            rampPercent = o.optInt("rampPercent", Ramp.valueOf(o.optString("ramp", "GRADUAL")).percent),
            difficulty = Difficulty.valueOf(o.optString("difficulty", "COMFORTABLE")),
            hardDays = o.optInt("hardDays"),
            maxLongMinutes = o.optInt("maxLongMinutes", 90), maxEasyMinutes = o.optInt("maxEasyMinutes", 45),
            targets = Targets.valueOf(o.optString("targets", "EFFORT")),
            benchmarkKm = if (o.has("benchmarkKm")) o.getDouble("benchmarkKm") else null,
            benchmarkSeconds = if (o.has("benchmarkSeconds")) o.getInt("benchmarkSeconds") else null,
            benchmarkDate = o.optString("benchmarkDate").takeIf { it.isNotBlank() }?.let(LocalDate::parse),
            goalSeconds = if (o.has("goalSeconds")) o.getInt("goalSeconds") else null,
            parkrunSaturday = o.optBoolean("parkrunSaturday", false), seed = o.optLong("seed", 0L),
            hills = o.optBoolean("hills", true), easyAdjust = o.optDouble("easyAdjust", 0.0),
            easyPaceSeconds = if (o.has("easyPaceSeconds")) o.getInt("easyPaceSeconds") else null,
            bRaces = o.optJSONArray("bRaces")?.let { a -> (0 until a.length()).map { BRace.from(a.getJSONObject(it)) } }
                ?.sortedBy { it.date } ?: emptyList())
    }
}
