/*
 * Stores a runner's profile, training changes, analysed runs, other activities and the set of
 * imported file names as JSON text files under one directory. Each kind has a reader that returns
 * null or an empty value when its file is absent or unreadable. Each kind also has a saver that
 * converts through a companion function and passes the text to write, which writes a temp file and
 * then renames it over the target. Runs are kept one per file in a runs subdirectory, named by a
 * sanitised id, while other activities share one array file that is rewritten whole on every save.
 * saveChanges drops dated entries older than 60 days before writing.
 */
package app.zallenix.core

import java.io.File
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Everything on disk, as plain JSON files in one directory.
 */
class Store(private val dir: File) {
    /**
     * The runs directory is created as soon as a Store is built, so saveRun can write into it
     * without checking, and clear recreates it after wiping.
     */
    private val runsDir = File(dir, "runs").apply { mkdirs() }
    private val profileFile = File(dir, "profile.json")
    private val changesFile = File(dir, "changes.json")
    private val importedFile = File(dir, "imported.json")
    /**
     * This file holds one array of every non-running activity, unlike runs, which get one file
     * each.
     */
    private val otherActivitiesFile = File(dir, "other-activities.json")

    // -- profile --------------------------------------------------------

    fun profile(): Profile? {
        if (!profileFile.exists()) return null
        // Any parse failure yields null, just as a missing file does; this includes a missing
        // required key or an enum name that Ability or DayOfWeek doesn't know.
        return runCatching { profileFrom(JSONObject(profileFile.readText())) }.getOrNull()
    }

    fun saveProfile(p: Profile) = write(profileFile, profileJson(p).toString())

    // -- runs -----------------------------------------------------------

    fun runs(): List<Run> =
        runsDir.listFiles().orEmpty()
            .filter { it.name.endsWith(".json") }
            .mapNotNull { runCatching { runFrom(JSONObject(it.readText())) }.getOrNull() }
            .sortedByDescending { it.start }

    /**
     * The file name comes from the sanitised id, so saving a run with an existing id overwrites
     * that file; runs() orders by start time, newest first, whatever the file names are.
     */
    fun saveRun(run: Run) = write(File(runsDir, run.id.safe() + ".json"), runJson(run).toString())

    fun deleteRun(id: String) {
        // Uses the same sanitised name as saveRun, and the Boolean result of delete is discarded,
        // so deleting an id that has no file does nothing.
        File(runsDir, id.safe() + ".json").delete()
    }

    // -- changes --------------------------------------------------------

    fun changes(): Changes {
        if (!changesFile.exists()) return Changes()
        // Only the JSON text parse is wrapped here, so unreadable text gives an empty Changes,
        // while exceptions raised inside changesFrom, such as from a malformed date key, reach the
        // caller.
        val o = runCatching { JSONObject(changesFile.readText()) }.getOrNull() ?: return Changes()
        return changesFrom(o)
    }

    fun saveChanges(c: Changes) {
        // changesJson keeps keys on or after this cutoff, so if today is day D, a skip on D minus
        // 60 days is kept and one on D minus 61 is dropped.
        val cutoff = LocalDate.now().minusDays(60);
        write(changesFile, changesJson(c, cutoff).toString())
    }

    // -- names of files already imported ----------------------------------

    fun imported(): Set<String> {
        if (!importedFile.exists()) return emptySet()
        return runCatching {
            // Any failure, including a non-string element, falls back to the empty set, so every
            // name then counts as not yet imported.
            val a = JSONArray(importedFile.readText())
            (0 until a.length()).map { a.getString(it) }.toSet()
        }.getOrDefault(emptySet())
    }

    /**
     * Names are written sorted, so the file's order doesn't depend on the set's iteration order.
     */
    fun saveImported(names: Set<String>) =
        write(importedFile, JSONArray(names.sorted()).toString())

    // -- other (non-running) activities ---------------------------------
    // Stored in their own file, separate from the runs list above.

    fun otherActivities(): List<OtherActivity> {
        if (!otherActivitiesFile.exists()) return emptyList()
        // Text that isn't a JSON array gives an empty list, but inside a valid array each entry
        // that fails to convert is skipped on its own.
        return runCatching {
            val a = JSONArray(otherActivitiesFile.readText())
            (0 until a.length())
                .mapNotNull { runCatching { otherActivityFrom(a.getJSONObject(it)) }.getOrNull() }
                .sortedByDescending { it.start }
        }.getOrDefault(emptyList())
    }

    fun saveOtherActivity(activity: OtherActivity) {
        // The whole file is read, changed and rewritten, and keying by id makes a save with an
        // existing id replace that activity rather than add a duplicate.
        val existing = otherActivities().associateBy { it.id }.toMutableMap()
        existing[activity.id] = activity
        // Activities are written oldest first, while otherActivities returns them newest first
        // after its own sort.
        val sorted = existing.values.sortedBy { it.start }
        write(otherActivitiesFile, JSONArray(sorted.map { otherActivityJson(it) }).toString())
    }

    // -- reset ------------------------------------------------------------

    /** Erase everything stored here — profile, plan, changes, and every analysed run. */
    fun clear() {
        // Removes every file and subdirectory in dir, including runs and any leftover .tmp files,
        // and then recreates the runs directory so later saveRun calls still find it.
        dir.listFiles()?.forEach { it.deleteRecursively() }
        runsDir.mkdirs()
    }

    // -- writing --------------------------------------------------------

    private fun write(file: File, text: String) {
        // Temp file in the same directory, then rename it over the target.
        val tmp = File(file.parentFile, file.name + ".tmp")
        // The temp file sits next to the target, so the target is replaced by a rename within one
        // directory rather than overwritten in place.
        tmp.writeText(text)
        // A failed rename throws IllegalStateException naming the file, and the .tmp file stays on
        // disk.
        if (!tmp.renameTo(file)) error("Could not save ${file.name}")
    }

    /**
     * Replaces every character other than letters, digits, dot, underscore and hyphen with an
     * underscore, so "a/b:c" becomes "a_b_c".
     */
    private fun String.safe() = replace(Regex("[^A-Za-z0-9._-]"), "_")

    /**
     * The converters keep no state, so they work without a Store or its directory.
     */
    companion object {
        // Reads a nested object whose keys and values are both ISO dates; a missing key gives an
        // empty map, but an unparsable date throws DateTimeParseException.
        private fun JSONObject.parseDates(key: String): Map<LocalDate, LocalDate> {
            val inner = optJSONObject(key) ?: return emptyMap()
            return buildMap {
                for (k in inner.keys()) put(LocalDate.parse(k), LocalDate.parse(inner.getString(k)))
            }
        }

        // Every section is optional and defaults to empty. shifts merges the "moves" and "shifts"
        // objects, and for a date present in both the "shifts" value wins, because map plus keeps
        // the right-hand entry. A decision whose value isn't a Choice name is dropped alone,
        // whereas a bad date, or a non-numeric volume value, makes the whole call throw.
        fun changesFrom(o: JSONObject): Changes =
            Changes(
                shifts = o.parseDates("moves") + o.parseDates("shifts"),
                skips = o.optJSONArray("skips")?.let { a ->
                    (0 until a.length()).map { LocalDate.parse(a.getString(it)) }.toSet()
                } ?: emptySet(),
                readinessOverrides = o.optJSONArray("readinessOverrides")?.let { a ->
                    (0 until a.length()).map { LocalDate.parse(a.getString(it)) }.toSet()
                } ?: emptySet(),
                readinessAdjustedDays = o.optJSONArray("readinessAdjustedDays")?.let { a ->
                    (0 until a.length()).map { LocalDate.parse(a.getString(it)) }.toSet()
                } ?: emptySet(),
                decisions = o.optJSONObject("decisions")?.let { d ->
                    d.keys().asSequence().mapNotNull { key ->
                        runCatching { key to Choice.valueOf(d.getString(key)) }.getOrNull()
                    }.toMap()
                } ?: emptyMap(),
                volume = o.optJSONObject("volume")?.let { v ->
                    v.keys().asSequence().associate { LocalDate.parse(it) to v.getDouble(it) }
                } ?: emptyMap(),
                excused = o.optJSONObject("excused")?.let { ex ->
                    ex.keys().asSequence().associate { LocalDate.parse(it) to ex.getString(it) }
                } ?: emptyMap()
            )

        // Only shifts, skips, readinessOverrides and volume are filtered by since;
        // readinessAdjustedDays, decisions and excused are written in full. Date keys and set
        // members become ISO strings, which changesFrom parses back.
        fun changesJson(c: Changes, since: LocalDate): JSONObject =
            JSONObject().apply {
                put("shifts", JSONObject().apply {
                    c.shifts.filter { it.key >= since }.forEach { (k, v) -> put(k.toString(), v.toString()) }
                })
                put("skips", JSONArray(c.skips.filter { it >= since }.map { it.toString() }))
                put("readinessOverrides", JSONArray(c.readinessOverrides.filter { it >= since }.map { it.toString() }))
                put("readinessAdjustedDays", JSONArray(c.readinessAdjustedDays.map { it.toString() }))
                put("decisions", JSONObject().apply { c.decisions.forEach { (k, v) -> put(k, v.name) } })
                put("volume", JSONObject().apply {
                    c.volume.filter { it.key >= since }.forEach { (k, v) -> put(k.toString(), v) }
                })
                put("excused", JSONObject().apply { c.excused.forEach { (k, v) -> put(k.toString(), v) } })
            }

        // Nullable heart rates and longDay are written as explicit JSON null, which optIntOrNull
        // and optStringOrNull read back as null. days is sorted in DayOfWeek order, Monday first,
        // so the array is stable.
        fun profileJson(p: Profile): JSONObject =
            JSONObject().apply {
                put("birthYear", p.birthYear)
                put("sex", p.sex.name)
                put("heightCm", p.heightCm)
                put("weightKg", p.weightKg)
                put("restingHr", p.restingHr ?: JSONObject.NULL)
                put("maxHr", p.maxHr ?: JSONObject.NULL)
                put("ability", p.ability.name)
                put("experience", p.experience.name)
                put("days", JSONArray(p.days.sorted().map { it.name }))
                put("longDay", p.longDay?.name ?: JSONObject.NULL)
                put("healthFlags", p.healthFlags)
                put("started", p.started.toString())
                put("plan", p.plan.json())
                // miles is written only when true, and profileFrom reads an absent key as false.
                if (p.miles) put("miles", true)
            }

        fun profileFrom(o: JSONObject): Profile {
            // started is required, and it also sets the start of the default plan built below when
            // no plan object is stored.
            val started = LocalDate.parse(o.getString("started"))
            // A configured plan is used unchanged. With no plan object, a new TrainingPlan is
            // built, and because optBoolean defaults to true here, a missing hrTargets flag means
            // HEART_RATE.
            val plan = o.optJSONObject("plan")?.let { TrainingPlan.from(it) }?.let {
                // an unconfigured plan takes its targets from the hrTargets flag
                if (!it.configured && o.has("hrTargets"))
                    it.copy(targets = if (o.optBoolean("hrTargets", true)) Targets.HEART_RATE else Targets.EFFORT)
                else it
            } ?: TrainingPlan(
                start = started,
                targets = if (o.optBoolean("hrTargets", true)) Targets.HEART_RATE else Targets.EFFORT
            )
            // birthYear, heightCm, weightKg, ability and days are required and throw when absent
            // or unknown, which profile turns into null; an unknown sex falls back to UNSAID
            // instead.
            return Profile(
                birthYear = o.getInt("birthYear"),
                sex = runCatching { Sex.valueOf(o.getString("sex")) }.getOrDefault(Sex.UNSAID),
                heightCm = o.getInt("heightCm"),
                weightKg = o.getDouble("weightKg"),
                restingHr = o.optIntOrNull("restingHr"),
                maxHr = o.optIntOrNull("maxHr"),
                ability = Ability.valueOf(o.getString("ability")),
                days = o.getJSONArray("days").let { a ->
                    (0 until a.length()).map { DayOfWeek.valueOf(a.getString(it)) }.toSet()
                },
                longDay = o.optStringOrNull("longDay")?.let { DayOfWeek.valueOf(it) },
                healthFlags = o.optInt("healthFlags"),
                started = started,
                plan = plan,
                experience = runCatching { Experience.valueOf(o.getString("experience")) }
                    .getOrElse {
                        // Without a readable experience value, experience is derived from the
                        // configured plan's continuousMinutes, or else from the ability's minutes;
                        // for example, 30 minutes gives INTERMEDIATE and 25 gives BEGINNER.
                        val mins = if (plan.configured) plan.continuousMinutes
                            else Ability.valueOf(o.getString("ability")).minutes
                        if (mins >= 30) Experience.INTERMEDIATE else Experience.BEGINNER
                    },
                miles = o.optBoolean("miles", false)
            )
        }

        // Nullable scalars become JSON null, laps and records become arrays of objects with their
        // own short keys such as "running" and "elapsed", and the route and each route segment
        // become flat coordinate arrays.
        fun runJson(r: Run): JSONObject =
            JSONObject().apply {
                put("id", r.id)
                put("start", r.start.toString())
                put("seconds", r.seconds)
                put("meters", r.meters)
                put("avgHr", r.avgHr ?: JSONObject.NULL)
                put("maxHr", r.maxHr ?: JSONObject.NULL)
                put("ascent", r.ascent ?: JSONObject.NULL)
                put("workout", r.workout ?: JSONObject.NULL)
                put("runningSeconds", r.runningSeconds)
                put("longestRunning", r.longestRunning)
                put("hrRise", r.hrRise ?: JSONObject.NULL)
                put("effort", r.effort ?: JSONObject.NULL)
                put("note", r.note ?: JSONObject.NULL)
                put("runningEvidenceKnown", r.runningEvidenceKnown)
                put("classificationCoverage", r.classificationCoverage)
                put("completionCorrection", r.completionCorrection?.name ?: JSONObject.NULL)
                put("importedLocalDate", r.importedLocalDate?.toString() ?: JSONObject.NULL)
                put("importedZone", r.importedZone ?: JSONObject.NULL)
                put("laps", JSONArray(r.laps.map { lap ->
                    JSONObject()
                        .put("start", lap.start.toString())
                        .put("seconds", lap.seconds)
                        .put("meters", lap.meters)
                        .put("avgHr", lap.avgHr ?: JSONObject.NULL)
                        .put("intensity", lap.intensity ?: JSONObject.NULL)
                        .put("running", lap.runningSeconds)
                }))
                // Points are rounded on save, so a route that is saved and reloaded can differ
                // slightly from the one in memory.
                put("route", pointsJson(r.route))
                put("routeSegments", JSONArray(r.routeSegments.map { pointsJson(it) }))
                put("records", JSONArray(r.records.map { record ->
                    JSONObject()
                        .put("elapsed", record.elapsedSeconds)
                        .put("seconds", record.seconds)
                        .put("hr", record.hr ?: JSONObject.NULL)
                        .put("running", record.running ?: JSONObject.NULL)
                        .put("speedMps", record.speedMps ?: JSONObject.NULL)
                        .put("lapIndex", record.lapIndex ?: JSONObject.NULL)
                }))
            }

        // id, start, seconds, meters, runningSeconds and longestRunning are required, and any
        // exception makes runs skip the whole file. hrRise is read from "hrRise", or else from
        // "hrDrift". Flat route arrays are read in pairs, and a trailing odd value is ignored, so
        // five numbers give two points. classificationCoverage is clamped to 0..1 and defaults to
        // 0.0. An unknown completionCorrection or a bad importedLocalDate becomes null, and
        // non-array segments or non-object records are skipped.
        fun runFrom(o: JSONObject): Run =
            Run(
                id = o.getString("id"),
                start = Instant.parse(o.getString("start")),
                seconds = o.getInt("seconds"),
                meters = o.getDouble("meters"),
                avgHr = o.optIntOrNull("avgHr"),
                maxHr = o.optIntOrNull("maxHr"),
                ascent = o.optIntOrNull("ascent"),
                workout = o.optStringOrNull("workout"),
                laps = o.optJSONArray("laps")?.let { a ->
                    (0 until a.length()).map { i ->
                        val lo = a.getJSONObject(i)
                        // Each lap needs start, seconds and meters; a lap without "running" gets 0
                        // running seconds, since optInt defaults to 0.
                        Lap(
                            start = Instant.parse(lo.getString("start")),
                            seconds = lo.getInt("seconds"),
                            meters = lo.getDouble("meters"),
                            avgHr = lo.optIntOrNull("avgHr"),
                            intensity = lo.optIntOrNull("intensity"),
                            runningSeconds = lo.optInt("running")
                        )
                    }
                } ?: emptyList(),
                runningSeconds = o.getInt("runningSeconds"),
                longestRunning = o.getInt("longestRunning"),
                hrRise = if (o.has("hrRise") && !o.isNull("hrRise")) o.optDouble("hrRise")
                    else if (o.has("hrDrift") && !o.isNull("hrDrift")) o.optDouble("hrDrift")
                    else null,
                route = o.optJSONArray("route")?.let { a ->
                    (0 until a.length() / 2).map { Point(a.getDouble(it * 2), a.getDouble(it * 2 + 1)) }
                } ?: emptyList(),
                effort = o.optIntOrNull("effort"),
                note = o.optStringOrNull("note"),
                runningEvidenceKnown = o.optBoolean("runningEvidenceKnown", false),
                classificationCoverage = if (o.has("classificationCoverage")) o.optDouble("classificationCoverage").coerceIn(0.0, 1.0) else 0.0,
                completionCorrection = o.optStringOrNull("completionCorrection")
                    ?.let { runCatching { CompletionCorrection.valueOf(it) }.getOrNull() },
                importedLocalDate = o.optStringOrNull("importedLocalDate")
                    ?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
                importedZone = o.optStringOrNull("importedZone"),
                routeSegments = o.optJSONArray("routeSegments")?.let { a ->
                    (0 until a.length()).mapNotNull { i ->
                        a.optJSONArray(i)?.let { seg ->
                            (0 until seg.length() / 2).map { j ->
                                Point(seg.getDouble(j * 2), seg.getDouble(j * 2 + 1))
                            }
                        }
                    }
                } ?: emptyList(),
                records = o.optJSONArray("records")?.let { a ->
                    (0 until a.length()).mapNotNull { i ->
                        a.optJSONObject(i)?.let { ro ->
                            RunRecord(
                                elapsedSeconds = ro.optInt("elapsed"),
                                seconds = ro.optInt("seconds"),
                                hr = ro.optIntOrNull("hr"),
                                running = if (ro.has("running") && !ro.isNull("running")) ro.optBoolean("running") else null,
                                speedMps = if (ro.has("speedMps") && !ro.isNull("speedMps")) ro.optDouble("speedMps") else null,
                                lapIndex = ro.optIntOrNull("lapIndex")
                            )
                        }
                    }
                } ?: emptyList()
            )

        // Flat [lat, lon, lat, lon, ...] array, coordinates rounded to 5 decimals.
        private fun pointsJson(points: List<Point>): JSONArray = JSONArray().apply {
            // Each point becomes two consecutive values; for example, lat 51.1234567 times 100000
            // is 5112345.67, Math.round gives 5112346, and dividing back gives 51.12346.
            points.forEach {
                put(Math.round(it.lat * 100000.0) / 100000.0)
                put(Math.round(it.lon * 100000.0) / 100000.0)
            }
        }

        // Uses the same convention as runJson, writing absent optional numbers as JSON null.
        private fun otherActivityJson(a: OtherActivity): JSONObject =
            JSONObject().apply {
                put("id", a.id)
                put("start", a.start.toString())
                put("sport", a.sport)
                put("seconds", a.seconds)
                put("avgHr", a.avgHr ?: JSONObject.NULL)
                put("maxHr", a.maxHr ?: JSONObject.NULL)
                put("meters", a.meters ?: JSONObject.NULL)
                put("ascent", a.ascent ?: JSONObject.NULL)
            }

        // id, start, sport and seconds are required; meters is null when the key is either missing
        // or JSON null, because isNull is true for both.
        private fun otherActivityFrom(o: JSONObject): OtherActivity =
            OtherActivity(
                id = o.getString("id"),
                start = Instant.parse(o.getString("start")),
                sport = o.getString("sport"),
                seconds = o.getInt("seconds"),
                avgHr = o.optIntOrNull("avgHr"),
                maxHr = o.optIntOrNull("maxHr"),
                meters = if (o.isNull("meters")) null else o.optDouble("meters"),
                ascent = o.optIntOrNull("ascent")
            )


        // Returns null for a missing or JSON-null key, so callers can tell absent from 0, while a
        // present non-numeric value still yields optInt's default of 0.
        private fun org.json.JSONObject.optIntOrNull(key: String) =
            if (has(key) && !isNull(key)) optInt(key) else null

        // Treats a missing key and a JSON null alike as null, rather than relying on whatever
        // optString returns for them.
        private fun org.json.JSONObject.optStringOrNull(key: String) =
            if (has(key) && !isNull(key)) optString(key) else null
    }
}
