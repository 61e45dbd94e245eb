/*
 * Round-trips profile, plan, runs, change log, imported file names and other activities through
 * Store, which keeps them as JSON files under one folder. Each test writes through one Store
 * method and reads back through another. Some tests instead build JSON with the companion helpers
 * and edit it to look like an older or damaged file before reading it. The fixtures fill every
 * field, so a field lost on the way shows up as an inequality.
 */
package app.zallenix.core

import java.io.File
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class StoreTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Lazy because the rule creates its folder only when a test starts, and reading folder.root
     * before that throws.
     */
    private val store by lazy { Store(folder.root) }

    private val started = LocalDate.of(2025, 1, 6)
    private val profile = Profile(
        birthYear = 1988, sex = Sex.FEMALE, heightCm = 170, weightKg = 61.5, restingHr = 52,
        ability = Ability.THIRTY, days = setOf(DayOfWeek.MONDAY, DayOfWeek.THURSDAY), longDay = DayOfWeek.SUNDAY,
        healthFlags = 5, started = started, experience = Experience.ADVANCED, miles = true,
        plan = TrainingPlan(
            configured = true, goal = Goal.RACE, distanceKm = 21.0975, event = "City half", start = started,
            end = started.plusWeeks(16), targets = Targets.PACE, benchmarkKm = 5.0, benchmarkSeconds = 1500,
            goalSeconds = 6600, seed = 42L, easyAdjust = -5.0, bRaces = listOf(BRace(started.plusWeeks(8), 10.0)),
        ),
    )
    /**
     * Route coordinates carry seven decimals so the test can see them rounded on save.
     */
    private val run = Run(
        id = "run/1", start = Instant.parse("2025-03-01T08:00:00Z"), seconds = 1800, meters = 5012.5,
        avgHr = 150, maxHr = 171, ascent = null, workout = "easy",
        laps = listOf(Lap(Instant.parse("2025-03-01T08:00:00Z"), 1800, 5012.5, 150, null, 1700)),
        runningSeconds = 1700, longestRunning = 900, hrRise = 3.5,
        route = listOf(Point(51.5073509, -0.1277583), Point(51.50801, -0.12701)),
        effort = 4, classificationCoverage = 0.8, completionCorrection = CompletionCorrection.DID_NOT_COMPLETE,
        importedLocalDate = LocalDate.of(2025, 3, 1), importedZone = "Europe/London",
        routeSegments = listOf(listOf(Point(51.5, -0.1))),
        records = listOf(RunRecord(10, 9, 140, true, 2.8, 0), RunRecord(20, 19, null, null, null, null)),
    )

    @Test
    fun profileAndPlanRoundTrip() {
        // With nothing written yet, profile() gives null rather than a default profile.
        assertNull(store.profile())
        store.saveProfile(profile)
        assertEquals(profile, store.profile())
    }

    @Test
    fun olderProfilesFillGapsAndBrokenOnesReadAsNone() {
        val o = Store.profileJson(profile.copy(miles = false))
        // A false miles flag is left out of the JSON, and the round trip above shows that its
        // absence reads back as kilometres.
        assertFalse(o.has("miles"))
        o.remove("plan")
        o.remove("experience")
        // An unknown sex name and an hrTargets key exercise the reader's fallbacks.
        o.put("sex", "OTHER").put("hrTargets", false)
        val read = Store.profileFrom(o)
        // With no plan object, hrTargets=false yields an unconfigured plan on effort targets
        // starting on the profile's start day. The missing experience falls back to INTERMEDIATE
        // and the unknown sex to UNSAID.
        assertEquals(TrainingPlan(start = started, targets = Targets.EFFORT), read.plan)
        assertEquals(Sex.UNSAID, read.sex)
        assertEquals(Experience.INTERMEDIATE, read.experience)
        // An ability name that matches no enum value makes the whole file unreadable, so profile()
        // reports none.
        File(folder.root, "profile.json").writeText(o.put("ability", "SOME").toString())
        assertNull(store.profile())
    }

    @Test
    fun runsRoundTripWithRoutesRoundedAndIdsMadeSafe() {
        store.saveRun(run)
        // "run/1" and "run:1" share one file.
        store.saveRun(run.copy(id = "run:1", seconds = 1801))
        // Saving rounds coordinates to five decimals: 51.5073509 becomes 51.50735 and -0.1277583
        // becomes -0.12776.
        val rounded = listOf(Point(51.50735, -0.12776), Point(51.50801, -0.12701))
        // Only the later save is returned, carrying its own id and seconds.
        assertEquals(listOf(run.copy(id = "run:1", seconds = 1801, route = rounded)), store.runs())
        // Deleting by the other id removes the shared file.
        store.deleteRun("run/1")
        assertTrue(store.runs().isEmpty())
    }

    @Test
    fun olderRunFilesFallBackAndIncompleteOnesAreSkipped() {
        // Edits a current run's JSON into shapes the reader must still accept.
        val o = Store.runJson(run).apply {
            remove("hrRise")
            put("hrDrift", 2.0)
            put("classificationCoverage", 1.7)
            put("route", JSONArray(listOf(1.0, 2.0, 3.0)))
            remove("runningEvidenceKnown")
        }
        val read = Store.runFrom(o)
        // hrRise is missing, so hrDrift fills it.
        assertEquals(2.0, read.hrRise!!, 0.0)
        // A coverage above 1 is clamped to 1.0.
        assertEquals(1.0, read.classificationCoverage, 0.0)
        // A flat route array is read in pairs, and the unpaired third number is dropped.
        assertEquals(listOf(Point(1.0, 2.0)), read.route)
        assertFalse(read.runningEvidenceKnown)
        // Without runningSeconds the file is incomplete, so runs() skips it and still returns the
        // valid run beside it.
        o.remove("runningSeconds")
        store.saveRun(run.copy(id = "new"))
        File(folder.root, "runs/old.json").writeText(o.toString())
        assertEquals(listOf("new"), store.runs().map { it.id })
    }

    @Test
    fun changesKeepSixtyDaysAndFoldMovesIntoShifts() {
        // Dates are relative to today so the sixty-day window applies whatever day the test runs.
        val today = LocalDate.now()
        val cutoff = today.minusDays(60)
        val old = today.minusDays(61)
        store.saveChanges(
            Changes(
                shifts = mapOf(cutoff to today, old to today), skips = setOf(old, today),
                readinessOverrides = setOf(old), readinessAdjustedDays = setOf(old),
                decisions = mapOf("w3" to Choice.KEEP), volume = mapOf(old to 0.8, today to 1.1),
                excused = mapOf(old to "ill"),
            ),
        )
        // The cutoff day is kept and the day before it is dropped from shifts, skips, readiness
        // overrides and volume. Readiness-adjusted days and excused days keep even the old entry,
        // and decisions, keyed by name, are untouched.
        assertEquals(
            Changes(
                shifts = mapOf(cutoff to today), skips = setOf(today), readinessAdjustedDays = setOf(old),
                decisions = mapOf("w3" to Choice.KEEP), volume = mapOf(today to 1.1), excused = mapOf(old to "ill"),
            ),
            store.changes(),
        )
        // Raw JSON with moves beside shifts and a decision name that is no Choice.
        val o = JSONObject()
            .put("moves", JSONObject().put("2025-01-01", "2025-01-02").put("2025-01-03", "2025-01-04"))
            .put("shifts", JSONObject().put("2025-01-03", "2025-01-05"))
            .put("decisions", JSONObject().put("a", "KEEP").put("b", "GONE"))
        val d = { day: Int -> LocalDate.of(2025, 1, day) }
        // Moves are folded into shifts, and where both hold the same day the shifts value wins.
        // The unknown decision is dropped.
        assertEquals(
            Changes(shifts = mapOf(d(1) to d(2), d(3) to d(5)), decisions = mapOf("a" to Choice.KEEP)),
            Store.changesFrom(o),
        )
    }

    @Test
    fun importedNamesOtherActivitiesAndClear() {
        store.saveImported(setOf("b.fit", "a.fit"))
        // Names are written as a sorted JSON array.
        assertEquals("[\"a.fit\",\"b.fit\"]", File(folder.root, "imported.json").readText())
        assertEquals(setOf("a.fit", "b.fit"), store.imported())

        val walk = OtherActivity("w", Instant.parse("2025-03-01T08:00:00Z"), "walking", 1200)
        val ride = OtherActivity("r", Instant.parse("2025-03-02T08:00:00Z"), "cycling", 3600, 120, 160, 20_000.0, 150)
        store.saveOtherActivity(walk)
        store.saveOtherActivity(ride)
        // Saving an activity with an existing id replaces it instead of adding a second one.
        store.saveOtherActivity(walk.copy(seconds = 1300))
        assertEquals(listOf(ride, walk.copy(seconds = 1300)), store.otherActivities())

        store.saveProfile(profile)
        // clear() removes the profile, imported names and other activities, and the store still
        // accepts runs afterwards.
        store.clear()
        assertNull(store.profile())
        assertTrue(store.imported().isEmpty() && store.otherActivities().isEmpty())
        store.saveRun(run)
        assertEquals(1, store.runs().size)
    }
}
