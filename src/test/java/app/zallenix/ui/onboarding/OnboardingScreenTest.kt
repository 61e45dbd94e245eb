package app.zallenix.ui.onboarding

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.time.DayOfWeek.MONDAY
import java.time.DayOfWeek.SATURDAY
import java.time.DayOfWeek.THURSDAY
import java.time.DayOfWeek.TUESDAY
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

import app.zallenix.MainActivity
import app.zallenix.backend.Backend
import app.zallenix.backend.Command
import app.zallenix.backend.DevClock
import app.zallenix.core.Goal
import app.zallenix.core.Store
import app.zallenix.data.AppViewModel
import app.zallenix.navigation.AppScreen
import app.zallenix.stubs.BackendStandIn

/** The setup wizard in the running app against the backend stand-in: signing up, its checks, and editing a plan. */
@RunWith(RobolectricTestRunner::class)
class OnboardingScreenTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = BackendStandIn()
    private val zone = ZoneId.systemDefault()

    /** The app's clock is set to noon on the coming Tuesday, the first of the default training days. */
    private val today = LocalDate.now(zone).with(TemporalAdjusters.nextOrSame(TUESDAY))

    @Before
    fun setUp() {
        AppScreen.fresh(app, server)
        // DevClock takes an offset in minutes: run on a Monday at 09:00, noon on Tuesday is 27 h
        // ahead, so 1620.
        DevClock.set(Duration.between(Instant.now(), today.atTime(LocalTime.NOON).atZone(zone)).toMinutes())
    }

    @After
    fun tearDown() {
        AppScreen.close()
        // Resets the offset so later tests run on the real clock.
        DevClock.set(0)
        server.close()
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun profile() = server.user(EMAIL)?.profile?.let(Store::profileFrom)

    @Test
    fun aNewUserHoldsThePlanSignsInAndLandsOnTodayWithIt() {
        start()
        AppScreen.waitFor("I already have an account")
        AppScreen.click("Next")
        AppScreen.waitFor("I'm starting with walking")
        AppScreen.click("Next")
        AppScreen.waitFor("MAKE ROOM FOR RUNNING")
        AppScreen.click("Next")
        // The backend's first week, from today: the default Tuesday, Thursday and Saturday.
        AppScreen.waitFor("YOUR FIRST WEEK")
        // Exactly three of the listed days fall on the default weekdays.
        assertEquals(3, AppScreen.texts().count { it.startsWith("Tuesday · ") || it.startsWith("Thursday · ") || it.startsWith("Saturday · ") })
        AppScreen.click("Start my plan")

        AppScreen.waitFor("Send me a code")
        AppScreen.type("", EMAIL) // the one field on the page
        AppScreen.click("Send me a code")
        AppScreen.waitFor("Check your email")
        AppScreen.type("", server.code(EMAIL)!!)
        AppScreen.click("Sign in")
        AppScreen.waitFor("TODAY'S SESSION")
        assertTrue(AppScreen.shows("Week 1"))
        val plan = profile()!!
        assertEquals(setOf(TUESDAY, THURSDAY, SATURDAY), plan.days)
        assertEquals(Goal.CONTINUOUS, plan.plan.goal)
        assertTrue(plan.plan.configured)
    }

    @Test
    fun aWizardErrorKeepsThePageAndShowsItsMessage() {
        start()
        AppScreen.waitFor("I already have an account")
        AppScreen.click("Next")
        AppScreen.waitFor("Half an hour or more")
        // The wizard rejects this answer, so Next must leave the page in place.
        AppScreen.click("Half an hour or more")
        AppScreen.click("Next")
        AppScreen.waitFor("Couch to 5K is for runners under 30 minutes.")
        assertTrue(AppScreen.shows("I'm starting with walking"))
        assertFalse(AppScreen.shows("MAKE ROOM FOR RUNNING"))
    }

    @Test
    fun editingThePlanChangesItsDays() {
        val backend = Backend.get(app)
        backend.requestCode(EMAIL)
        backend.verifyCode(EMAIL, server.code(EMAIL)!!)
        // Signs in and sets up a plan straight through Backend with the default answers, skipping
        // the wizard; drain sends the queued command and must not stop.
        backend.command(Command.SETUP, mapOf("answers" to WizardInput().answers(), "timeZone" to JsonPrimitive(zone.id)))
        assertFalse(backend.drain().stopped)
        val activity = start()
        AppScreen.waitFor("TODAY'S SESSION")
        AppScreen.click("Settings")
        AppScreen.waitFor("Adjust my plan")
        AppScreen.click("Adjust my plan")
        AppScreen.waitFor("HOW DO YOU RUN TODAY?")
        AppScreen.click("Next")
        AppScreen.waitFor("I'm starting with walking")
        AppScreen.click("Next")
        AppScreen.waitFor("MAKE ROOM FOR RUNNING")
        // Unticks Tuesday and ticks Monday, turning Tue, Thu, Sat into Mon, Thu, Sat.
        AppScreen.click("Tue")
        AppScreen.click("Mon")
        AppScreen.click("Next")
        AppScreen.waitFor("Save changes")
        AppScreen.click("Save changes")
        val vm = ViewModelProvider(activity)[AppViewModel::class.java]
        val days = setOf(MONDAY, THURSDAY, SATURDAY)
        AppScreen.waitFor("the new days in the plan") { vm.state.value.profile?.days == days }
        assertEquals(days, profile()!!.days)
    }

    private companion object {
        const val EMAIL = "runner@example.com"
    }
}
