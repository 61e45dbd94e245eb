package app.zallenix.ui.today

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

import app.zallenix.MainActivity
import app.zallenix.backend.Backend
import app.zallenix.core.Ability
import app.zallenix.core.Coach
import app.zallenix.core.Run
import app.zallenix.core.Store
import app.zallenix.core.clock
import app.zallenix.data.AppViewModel
import app.zallenix.navigation.AppScreen
import app.zallenix.stubs.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class TodayTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val server = BackendStandIn()

    @Before
    fun setUp() {
        AppScreen.fresh(app, server)
        AppScreen.signedInWithPlan(app, server, EMAIL)
    }

    @After
    fun tearDown() {
        AppScreen.close()
        server.close()
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Every run here lasts 1800 s and covers 5000 m.
     */
    private fun run(id: String, start: Instant) = Run(id, start, 1800, 5000.0, null, null, null, null, emptyList(), 1800, 1800, null, emptyList())

    @Test
    fun aMissedDayPutsTheStreakAtRiskUntilItIsExcused() {
        // Sessions on the last two days only: the first was run, yesterday's was missed.
        val today = LocalDate.now(ZoneOffset.UTC)
        // Dates are taken in UTC, the same zone the runs' start times use.
        val user = server.user(EMAIL)!!
        val days = listOf(today.minusDays(2), today.minusDays(1))
        // Only the weekdays of those two dates are session days, and the plan starts on the first.
        user.profile!!.put("started", days[0].toString()).put("days", JSONArray(days.map { it.dayOfWeek.name }))
        user.runs["r1"] = Store.runJson(run("r1", days[0].atTime(12, 0).toInstant(ZoneOffset.UTC)))
        start()
        // The first day's run makes a streak of one, which the missed day puts at risk.
        AppScreen.waitFor("Your 1-run streak is at risk")

        AppScreen.click("Your 1-run streak is at risk")
        AppScreen.waitFor("I was ill")
        AppScreen.click("I was ill")
        AppScreen.waitFor("the tile to go") { !AppScreen.shows("streak is at risk") }
        assertEquals(true, user.settled[days[1]])
        // The excuse keeps the streak at one run.
        assertEquals(1, Backend.get(app).fetch().streak.runs)
    }

    @Test
    fun aSavedRunIsCelebratedUntilItsCelebrationIsAcknowledged() {
        val controller = start()
        AppScreen.waitFor("TODAY'S SESSION")
        // The run goes through the activity's own view model, as a finished tracked run would.
        ViewModelProvider(controller.get())[AppViewModel::class.java].saveTrackedRun(run("r1", Instant.now().minusSeconds(1800)), 3)
        // The stand-in's celebration of the run, with the first-run badge it earned.
        AppScreen.waitFor("Run 1 done")
        AppScreen.waitFor("What's next?")

        AppScreen.click("What's next?")
        // The outbox's own worker waits for a network Robolectric never reports, so it is sent here.
        AppScreen.waitFor("the acknowledgements") {
            Backend.get(app).drain()
            // Both the run and its badge must be acknowledged.
            server.user(EMAIL)!!.acknowledged.containsAll(listOf("run:r1", "badge:run-1"))
        }
        AppScreen.waitFor("the celebration to end") { !AppScreen.shows("Run 1 done") }
        assertTrue(Backend.get(app).fetch().celebrations.isEmpty())
    }

    @Test
    fun runsWithoutAnEffortBringTheRateTileUntilEachIsRated() {
        val user = server.user(EMAIL)!!
        // Two runs, one and two days old, stored without an effort.
        listOf(1L, 2L).forEach { user.runs["r$it"] = Store.runJson(run("r$it", Instant.now().minusSeconds(86_400 * it))) }
        start()
        AppScreen.waitFor("Rate 2 runs")
        // Today's session, not yet run, has its notes: its time in all, from the stage it is.
        assertTrue(AppScreen.shows("COACH'S NOTES") && AppScreen.shows("${clock(Coach.stages[Ability.NONE.startStage].segments.sum())} in all"))

        // After the first rating the tile counts one run, so its text changes.
        listOf("Rate 2 runs", "Rate your run").forEach { tile ->
            AppScreen.waitFor(tile)
            AppScreen.click(tile)
            AppScreen.waitFor("Save")
            // The sheet's window comes last; its 3 is the effort.
            AppScreen.clickLast("3")
            AppScreen.click("Save")
        }
        AppScreen.waitFor("the tile to go") { !AppScreen.shows("How did it feel?") }
        // Both stored runs now have an effort of 3.
        assertEquals(listOf(3, 3), user.runs.values.map { it.opt("effort") })
    }

    @Test
    fun aFinishedPlanWeekShowsItsMilestoneUntilAcknowledged() {
        // The plan began three days ago; the first week's three sessions were each run on their day.
        val today = LocalDate.now(ZoneOffset.UTC)
        val user = server.user(EMAIL)!!
        // The plan's start moves to three days back, and the three runs fall one, two and three
        // days back at noon UTC.
        user.profile!!.put("started", today.minusDays(3).toString())
        (1L..3).forEach { user.runs["r$it"] = Store.runJson(run("r$it", today.minusDays(it).atTime(12, 0).toInstant(ZoneOffset.UTC))) }
        start()
        AppScreen.waitFor("Week 1 complete")

        AppScreen.click("Keep going")
        AppScreen.waitFor("the acknowledgement") { Backend.get(app).drain(); "milestone:week-1" in user.acknowledged }
        AppScreen.waitFor("the card to go") { !AppScreen.shows("Week 1 complete") }
    }

    private companion object {
        const val EMAIL = "runner@example.com"
    }
}
