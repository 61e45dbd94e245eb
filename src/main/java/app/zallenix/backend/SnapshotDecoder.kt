/*
 * Turns one JSON snapshot object into a CoachSnapshot, failing on any schemaVersion other than 1.
 * Most fields use org.json's throwing getters, so a missing required key aborts the whole decode,
 * while opt-read sections fall back to null, zero, false or empty lists. Runs are decoded first
 * and indexed by id so that each planned day can pick up its runs by reference. Small private
 * helpers at the bottom turn JSON null or missing keys into Kotlin null and parse dates, instants,
 * enums and ranges.
 */
package app.zallenix.backend

import app.zallenix.core.Choice
import app.zallenix.core.CoachMessage
import app.zallenix.core.CoachMood
import app.zallenix.core.CoachState
import app.zallenix.core.CoachTopic
import app.zallenix.core.Day
import app.zallenix.core.Outcome
import app.zallenix.core.Prediction
import app.zallenix.core.ReadinessFactor
import app.zallenix.core.ReadinessLevel
import app.zallenix.core.ReadinessResult
import app.zallenix.core.Run
import app.zallenix.core.SessionDecision
import app.zallenix.core.SessionKind
import app.zallenix.core.Step
import app.zallenix.core.Store
import app.zallenix.core.Suggestion
import app.zallenix.core.Verdict

import java.time.Instant
import java.time.LocalDate

import org.json.JSONArray
import org.json.JSONObject

/** Decoder for v1 snapshots. Unknown top-level versions fail loudly. */
object SnapshotDecoder {
    /**
     * Builds the snapshot top-down; only entries in questions are decoded leniently, so a
     * malformed coach suggestion, day or run still throws out of here.
     */
    fun snapshot(o: JSONObject): CoachSnapshot {
        // getInt throws when the key is absent, and any value other than 1 raises
        // IllegalArgumentException before anything else is read.
        require(o.getInt("schemaVersion") == 1) { "Unknown snapshot version" }
        // Runs must be decoded before days, because day() only accepts runs already present in
        // runsById.
        val runs = objects(o.getJSONArray("runs")).map(Store::runFrom)
        // associateBy keeps the last run when two share an id, so a day then points at that later
        // run.
        val runsById = runs.associateBy { it.id }
        // Arguments are evaluated in order, so the first missing or malformed key decides which
        // exception is thrown.
        return CoachSnapshot(
            revision = o.getLong("revision"),
            today = LocalDate.parse(o.getString("today")),
            timeZone = o.getString("timeZone"),
            profile = Store.profileFrom(o.getJSONObject("profile")),
            tier = o.getString("tier"),
            requiredTier = o.getString("requiredTier"),
            coach = coach(o.getJSONObject("coach")),
            readiness = readiness(o.getJSONObject("readiness")),
            questions = objects(o.getJSONArray("questions")).mapNotNull { item ->
                // Skip one malformed suggestion instead of rejecting
                // the whole snapshot.
                runCatching { suggestion(item) }.getOrNull()
            },
            changes = Store.changesFrom(o.getJSONObject("changes")),
            progress = o.getString("progress"),
            totals = o.getJSONObject("totals").let {
                // The totals weeks array is read three times into parallel lists with the same
                // index order; start and minutes are required, while a missing km gives 0.0 and
                // missing runs gives 0.
                Totals(
                    weekMinutes = it.getInt("weekMinutes"), runCount = it.getInt("runCount"),
                    weeks = objects(it.getJSONArray("weeks")).map { week ->
                        LocalDate.parse(week.getString("start")) to week.getInt("minutes")
                    },
                    weekKm = it.optDouble("weekKm", 0.0),
                    weekKms = objects(it.getJSONArray("weeks")).map { week -> week.optDouble("km", 0.0) },
                    weekRuns = objects(it.getJSONArray("weeks")).map { week -> week.optInt("runs") },
                )
            },
            baselines = o.getJSONObject("baselines").let {
                // Resting heart rate and both HRV bounds become null when absent or JSON null;
                // restingHrDays falls back to 0.
                Baselines(int(it, "restingHr"), it.optInt("restingHrDays"), int(it, "hrvLow"), int(it, "hrvHigh"))
            },
            celebrations = objects(o.getJSONArray("celebrations")).map {
                // Title and body may be null here, while id and kind must be present.
                Celebration(it.getString("id"), it.getString("kind"), it.text("title"), it.text("body"))
            },
            prompts = strings(o.getJSONArray("prompts")),
            streak = o.optJSONObject("streak")?.let { streak ->
                Streak(
                    streak.optInt("runs"), streak.optInt("best"),
                    streak.optJSONArray("atRisk")?.let { risks ->
                        objects(risks).map { risk ->
                            AtRisk(
                                LocalDate.parse(risk.getString("date")), risk.getString("title"),
                                strings(risk.getJSONArray("canMoveTo")).map(LocalDate::parse),
                            )
                        }
                    } ?: emptyList(),
                )
            } ?: Streak(0, 0),
            parkrunSpecials = o.optJSONArray("parkrunSpecials")?.let { specials ->
                objects(specials).map { special ->
                    ParkrunSpecial(
                        date = LocalDate.parse(special.getString("date")), name = special.getString("name"),
                        status = special.getString("status"),
                        replaceable = objects(special.getJSONArray("replaceable")).map { option ->
                            LocalDate.parse(option.getString("date")) to option.getString("title")
                        },
                    )
                }
            } ?: emptyList(),
            badges = o.optJSONArray("badges")?.let { badges ->
                objects(badges).map { badge ->
                    Badge(
                        id = badge.getString("id"), title = badge.getString("title"), body = badge.getString("body"),
                        icon = badge.getString("icon"), earnedOn = date(badge, "earnedOn"),
                        mark = badge.optString("mark"), optional = badge.optBoolean("optional"),
                    )
                }
            } ?: emptyList(),
            recovery = o.optJSONObject("recovery")?.let {
                // A recovery offer exists only when the key is present; both sessions go through
                // the public session() decoder.
                RecoveryOffer(
                    decision = SessionDecision(
                        original = session(it.getJSONObject("original")),
                        session = session(it.getJSONObject("session")),
                        adjusted = it.getBoolean("adjusted"), reason = it.text("reason"),
                    ),
                    chosen = it.getBoolean("chosen"),
                )
            },
            runs = runs,
            debriefs = objects(o.getJSONArray("runs")).mapNotNull { run ->
                run.optString("debrief").takeIf(String::isNotBlank)?.let { run.getString("id") to it }
            }.toMap(),
            days = objects(o.getJSONArray("days")).map { day(it, runsById) },
            briefs = objects(o.getJSONArray("weeks")).associate {
                // Top-level weeks, separate from totals.weeks, map each week start to its brief; a
                // repeated start keeps the last brief.
                LocalDate.parse(it.getString("start")) to it.getString("brief")
            },
            forecast = o.optJSONObject("forecast")?.let {
                // Arguments are positional, in the order low, high, central, source, date,
                // caution, and every one is required once the forecast object exists.
                Prediction(it.getInt("low"), it.getInt("high"), it.getInt("central"), it.getString("source"),
                    LocalDate.parse(it.getString("date")), it.getString("caution"))
            },
            estimates = o.optJSONObject("estimates")?.let {
                // Today's estimate is required, and raceDay is null when absent.
                RaceEstimates(raceEstimate(it.getJSONObject("today")),
                    it.optJSONObject("raceDay")?.let(::raceEstimate))
            },
        )
    }

    /**
     * A missing or blank date gives date null. A malformed date throws.
     */
    private fun raceEstimate(json: JSONObject): RaceEstimate =
        RaceEstimate(
            distances = objects(json.getJSONArray("distances")).map {
                // Every distance entry needs km, name and all three of low, central and high.
                DistanceEstimate(
                    km = it.getDouble("km"), name = it.getString("name"), low = it.getInt("low"),
                    central = it.getInt("central"), high = it.getInt("high"),
                )
            },
            confidence = json.getString("confidence"), basis = json.getString("basis"),
            date = json.optString("date").takeIf(String::isNotBlank)?.let(LocalDate::parse),
        )

    /**
     * Run ids that are not in the runs map are dropped silently rather than failing. A missing
     * canMoveTo gives an empty list, and a missing canSkip gives false.
     */
    private fun day(json: JSONObject, runs: Map<String, Run>) =
        PlannedDay(
            day = Day(
                date = LocalDate.parse(json.getString("date")),
                session = json.optJSONObject("session")?.let(::session),
                runs = objects(json.getJSONArray("runs")).mapNotNull { runs[it.getString("id")] },
                skipped = json.getBoolean("skipped"), movedFrom = date(json, "movedFrom"),
            ),
            bao = message(json.getJSONObject("bao")),
            note = json.optJSONObject("note")?.let(::message),
            canMoveTo = json.optJSONArray("canMoveTo")?.let(::strings)?.map(LocalDate::parse) ?: emptyList(),
            canSkip = json.optBoolean("canSkip"),
        )

    /**
     * Unknown kind names throw from valueOf; cap and distance fields stay null when absent, and a
     * missing capApplied reads as false.
     */
    fun session(o: JSONObject) =
        app.zallenix.core.Session(
            date = LocalDate.parse(o.getString("date")),
            kind = SessionKind.valueOf(o.getString("kind")),
            title = o.getString("title"), why = o.getString("why"),
            steps = objects(o.getJSONArray("steps")).map(::step),
            stage = int(o, "stage"), capApplied = o.optBoolean("capApplied"),
            capBaselineKm = number(o, "capBaselineKm"), capRequestedKm = number(o, "capRequestedKm"),
            estimatedDistanceKm = number(o, "estimatedDistanceKm"),
            courseDistanceMeters = int(o, "courseDistanceMeters"),
        )

    /**
     * A "repeat" step decodes its children with single(), so they cannot themselves be repeats;
     * any other type reads one nested "step" object.
     */
    private fun step(json: JSONObject): Step =
        if (json.getString("type") == "repeat") Step.Repeat(json.getInt("times"), objects(json.getJSONArray("steps")).map(::single))
        else single(json.getJSONObject("step"))

    /**
     * A heart-rate pair such as [130, 150] becomes the inclusive range 130..150; no array gives
     * null.
     */
    private fun single(json: JSONObject) =
        Step.Single(
            kind = Step.Kind.valueOf(json.getString("kind")), seconds = json.getInt("seconds"),
            hr = range(json, "hr"), distanceMeters = int(json, "distanceMeters"),
            paceSecondsPerKm = range(json, "paceSecondsPerKm"), open = json.optBoolean("open"),
            instruction = json.text("instruction"),
        )

    /**
     * Topic and mood must match enum names exactly; a missing facts array gives an empty list.
     */
    private fun message(json: JSONObject) =
        CoachMessage(
            topic = CoachTopic.valueOf(json.getString("topic")), mood = CoachMood.valueOf(json.getString("mood")),
            title = json.getString("title"), text = json.getString("text"),
            facts = json.optJSONArray("facts")?.let(::strings) ?: emptyList(), runId = json.text("runId"),
            preview = json.text("preview"),
        )

    /**
     * Unlike questions, suggestions here are not wrapped in runCatching, so a single bad entry
     * fails the whole snapshot.
     */
    private fun coach(json: JSONObject) =
        CoachState(
            stage = json.getInt("stage"),
            verdicts = objects(json.getJSONArray("verdicts")).map {
                // Outcome names must match the enum, and stage and change may be null.
                Verdict(it.getString("runId"), int(it, "stage"), Outcome.valueOf(it.getString("outcome")), it.text("change"))
            },
            goalReached = date(json, "goalReached"), lastRun = date(json, "lastRun"),
            suggestions = objects(json.getJSONArray("suggestions")).map(::suggestion),
        )

    /**
     * Each key of targets must be a Choice name and each value an int; for example {"EASY": 30}
     * would become EASY to 30 if EASY exists.
     */
    private fun suggestion(json: JSONObject): Suggestion {
        // A missing targets object is swapped for an empty one, so targets decodes to an empty
        // map.
        val targets = json.optJSONObject("targets") ?: JSONObject()
        return Suggestion(
            id = json.getString("id"), date = LocalDate.parse(json.getString("date")), runId = json.text("runId"),
            title = json.getString("title"), reason = json.getString("reason"),
            recommended = Choice.valueOf(json.getString("recommended")),
            options = strings(json.getJSONArray("options")).map(Choice::valueOf),
            targets = targets.keys().asSequence().associate { Choice.valueOf(it) to targets.getInt(it) },
            answer = json.text("answer")?.let(Choice::valueOf),
        )
    }

    /**
     * A null or missing level gives a null level rather than throwing; assessedAt is required and
     * must be an ISO instant.
     */
    private fun readiness(json: JSONObject) =
        ReadinessResult(
            level = json.text("level")?.let(ReadinessLevel::valueOf), score = int(json, "score"),
            source = json.text("source"),
            factors = objects(json.getJSONArray("factors")).map {
                // The at field is optional and parsed as an Instant, and a missing weight defaults
                // to 0.0.
                ReadinessFactor(it.getString("name"), it.getString("value"), it.getString("interpretation"),
                    it.text("at")?.let(Instant::parse), int(it, "score"), it.optDouble("weight", 0.0))
            },
            assessedAt = Instant.parse(json.getString("assessedAt")),
            freshGarminScore = json.optBoolean("freshGarminScore"),
        )

    /**
     * getJSONObject throws if any element is not an object, so one bad element fails the caller.
     */
    private fun objects(array: JSONArray) = (0 until array.length()).map(array::getJSONObject)
    private fun strings(array: JSONArray) = (0 until array.length()).map(array::getString)
    /**
     * isNull covers both a missing key and JSON null; any other value, numbers included, comes
     * back through optString as text.
     */
    private fun JSONObject.text(name: String) = if (isNull(name)) null else optString(name)
    /**
     * optInt gives 0 for a present value that cannot be read as a number, so only a missing key or
     * JSON null yields null.
     */
    private fun int(json: JSONObject, name: String) = if (json.isNull(name)) null else json.optInt(name)
    /**
     * Same as int(); a present but non-numeric value gives optDouble's NaN rather than null.
     */
    private fun number(json: JSONObject, name: String) = if (json.isNull(name)) null else json.optDouble(name)
    /**
     * A null or missing key gives null, while a blank or badly formatted string throws from
     * LocalDate.parse.
     */
    private fun date(json: JSONObject, name: String) = json.text(name)?.let(LocalDate::parse)
    /**
     * A missing key gives null, and an array with fewer than two elements throws; elements after
     * the second are ignored.
     */
    private fun range(json: JSONObject, name: String) = json.optJSONArray(name)?.let { it.getInt(0)..it.getInt(1) }
}
