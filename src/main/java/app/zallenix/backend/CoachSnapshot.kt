/*
 * Holds the whole state the app displays, built from backend JSON text. decode turns a full
 * payload into a snapshot through SnapshotDecoder, while runsPage reads a smaller payload holding
 * only a runs array and a "more" flag. The day and week lookups only read the days list, so they
 * need no call order.
 */
package app.zallenix.backend

import app.zallenix.core.Changes
import app.zallenix.core.Coach
import app.zallenix.core.CoachState
import app.zallenix.core.Prediction
import app.zallenix.core.Profile
import app.zallenix.core.ReadinessResult
import app.zallenix.core.Run
import app.zallenix.core.Store
import app.zallenix.core.Suggestion
import java.time.LocalDate
import org.json.JSONObject

/** The full live state the app shows, decoded from the backend's JSON. */
data class CoachSnapshot(
    val revision: Long,
    val today: LocalDate,
    val timeZone: String,
    val profile: Profile,
    val tier: String,
    val requiredTier: String,
    val coach: CoachState,
    val readiness: ReadinessResult,
    val questions: List<Suggestion>,
    val changes: Changes,
    val progress: String,
    val totals: Totals,
    val baselines: Baselines,
    val celebrations: List<Celebration>,
    val streak: Streak = Streak(0),
    val badges: List<Badge> = emptyList(),
    val parkrunSpecials: List<ParkrunSpecial> = emptyList(),
    val prompts: List<String>,
    val recovery: RecoveryOffer?,
    val runs: List<Run>,
    val days: List<PlannedDay>,
    val briefs: Map<LocalDate, String>,
    val forecast: Prediction?,
    val estimates: RaceEstimates? = null,
    val debriefs: Map<String, String> = emptyMap(),
) {
    /**
     * Scans in list order, so if two entries share a date the first one wins; returns null when no
     * planned day has that date.
     */
    fun day(date: LocalDate): PlannedDay? = days.firstOrNull { it.day.date == date }
    /** The days of the week containing [date], complete weeks only: anything but seven days gives an empty list. */
    fun week(date: LocalDate): List<PlannedDay> {
        // Both the target and each day go through Coach.weekStart, so they share one week
        // boundary.
        val start = Coach.weekStart(date)
        val days = this.days.filter { Coach.weekStart(it.day.date) == start }
        return if (days.size == 7) days else emptyList()
    }

    companion object {
        fun decode(text: String): CoachSnapshot {
            // JSONObject throws JSONException on text that is not a JSON object.
            return SnapshotDecoder.snapshot(JSONObject(text))
        }

        fun runsPage(text: String): Pair<List<Run>, Boolean> {
            val root = JSONObject(text)
            val array = root.getJSONArray("runs")
            // Runs keep the array's order, and each one is built by Store.runFrom.
            val runs = (0 until array.length()).map { Store.runFrom(array.getJSONObject(it)) }
            // getBoolean throws JSONException when "more" is absent or not a boolean.
            return runs to root.getBoolean("more")
        }

    }
}
