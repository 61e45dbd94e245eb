package app.zallenix.ui.plan

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

import app.zallenix.MainActivity
import app.zallenix.backend.Backend
import app.zallenix.backend.Command
import app.zallenix.backend.DevClock
import app.zallenix.components.shortDate
import app.zallenix.components.stepAmount
import app.zallenix.core.Ability
import app.zallenix.core.Coach
import app.zallenix.core.Run
import app.zallenix.core.Step
import app.zallenix.core.Store
import app.zallenix.core.clock
import app.zallenix.core.preciseDistance
import app.zallenix.core.raceName
import app.zallenix.core.timeLabel
import app.zallenix.data.AppViewModel
import app.zallenix.navigation.AppScreen
import app.zallenix.stubs.BackendStandIn

/** The Plan tab, its races and a day's page, worked in the running app against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlanScreensTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val server = BackendStandIn()
    /**
     * The system zone is used both for the clock offset and as the plan's timeZone, so the
     * server's days and the app's days line up.
     */
    private val zone = ZoneId.systemDefault()

    /** The app's clock is set to noon on the coming Wednesday, so its week has days after today. */
    private val today = LocalDate.now(zone).with(TemporalAdjusters.nextOrSame(DayOfWeek.WEDNESDAY))

    @Before
    fun setUp() {
        AppScreen.fresh(app, server)
        // The offset is in whole minutes from now to noon on that Wednesday; if it is Monday
        // 09:00, the offset is 2 days and 3 hours, 3060 minutes. On a Wednesday nextOrSame keeps
        // today, and the offset may be negative.
        DevClock.set(Duration.between(Instant.now(), today.atTime(LocalTime.NOON).atZone(zone)).toMinutes())
    }

    @After
    fun tearDown() {
        // The activity goes, and its windows with it, before the next test reads the screen.
        activity?.pause()?.stop()?.destroy()
        // A zero offset puts the clock back to real time for whatever runs next.
        DevClock.set(0)
        server.close()
    }

    /**
     * Set only by planTab, so the safe calls in tearDown also cover a test that failed before
     * opening the app.
     */
    private var activity: ActivityController<MainActivity>? = null

    /** Signs in at the stand-in with a plan set up from [answers] and [runs], then opens the app on the Plan tab. */
    private fun planTab(answers: JSONObject, vararg runs: Run) {
        val backend = Backend.get(app)
        backend.requestCode(EMAIL)
        backend.verifyCode(EMAIL, server.code(EMAIL)!!)
        // The answers go from org.json to kotlinx JSON by reparsing their text.
        val fields = mapOf("answers" to Json.parseToJsonElement(answers.toString()), "timeZone" to JsonPrimitive(zone.id))
        backend.command(Command.SETUP, fields)
        // Each extra run is saved through the client as its stored JSON, converted the same way.
        runs.forEach { backend.saveRun(Json.parseToJsonElement(Store.runJson(it).toString()) as JsonObject) }
        assertFalse(backend.drain().stopped)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A predicate is used here because node matches exact text only.
        AppScreen.waitFor("the tabs") { node("Plan") != null }
        tap("Plan")
        AppScreen.waitFor("YOUR WEEK")
    }

    /**
     * Null when no semantics node has a text entry exactly equal to text.
     */
    private fun node(text: String) = AppScreen.nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true }

    /** Clicks the node showing exactly [text], where [AppScreen.click] would take any text holding it. */
    private fun tap(text: String) = click(node(text) ?: error("No \"$text\" in ${AppScreen.texts()}"))

    private fun click(node: SemanticsNode) {
        // Text often sits inside a clickable parent, so the walk starts at the node itself and
        // climbs until a node carries OnClick; first throws if none does.
        generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        AppScreen.idle()
    }

    /**
     * Builds an answers object such as {"days":["WEDNESDAY"]} from the enum names.
     */
    private fun days(vararg days: DayOfWeek) = JSONObject().put("days", JSONArray(days.map { it.name }))

    private fun openDay(date: LocalDate) {
        // The day button is matched by its UK three-letter name in capitals, so Wednesday becomes
        // WED whatever the default locale.
        AppScreen.click(date.format(DateTimeFormatter.ofPattern("EEE", Locale.UK)).uppercase())
        AppScreen.waitFor("MAKE IT WORK FOR YOU")
    }

    /** Clicks [text] once it shows, as in a sheet still sliding in. */
    private fun clickShown(text: String) {
        AppScreen.waitFor(text)
        AppScreen.click(text)
    }

    /** Picks [date] in the date picker opened by [button], typed in its text mode. */
    private fun pickDate(button: String, date: LocalDate) {
        clickShown(button)
        AppScreen.waitFor("the date picker") { node("Set") != null }
        // The node whose content description holds "text input" switches the picker from its
        // calendar to a typed field.
        click(AppScreen.nodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.any { d -> "text input" in d } == true })
        // Month, day and four-digit year as eight digits with no separators.
        AppScreen.type("Date", date.format(DateTimeFormatter.ofPattern("MMddyyyy")))
        tap("Set")
    }

    @Test
    fun movingASessionShowsItOnTheNewDay() {
        planTab(days(DayOfWeek.WEDNESDAY))
        // Two days after the Wednesday, so always a later day in the same week.
        val friday = today.plusDays(2)
        openDay(today)
        AppScreen.click("Move to another day")
        clickShown("Friday · ${shortDate(friday)}")
        // placed maps a session's new date to its original one, so the Friday key pointing at
        // today proves the move was stored.
        AppScreen.waitFor("the move at the server") { server.user(EMAIL)!!.placed[friday] == today }
        AppScreen.idle(1000)
        AppScreen.click("Back")
        AppScreen.waitFor("Moved from Wednesday")
        // Only Friday is left as a session day, so the rest list is the other six, Wednesday
        // included.
        assertEquals("Rest: Mon, Tue, Wed, Thu, Sat, Sun", AppScreen.texts().single { it.startsWith("Rest: ") })
    }

    /**
     * Holds the run on [from]'s row of the calendar, carries it to [to]'s row, and ends the gesture with [end]. The
     * window is drawn first, as Compose lays out only when it draws and Robolectric draws no frames.
     */
    private fun carry(from: LocalDate, to: LocalDate, end: Int) {
        val view = activity!!.get().window.decorView
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        // A row is found by its day-of-month number, and the gesture aims at the vertical centre
        // of that row.
        fun rowY(date: LocalDate) = node("${date.dayOfMonth}")!!.boundsInWindow.center.y
        // One down time is shared by every event, which makes them a single gesture; each event
        // gets its own event time.
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float) {
            // The touch lands at 70% of the width, on the same x for every event.
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, view.width * 0.7f, y, 0))
            AppScreen.idle(100)
        }
        send(MotionEvent.ACTION_DOWN, rowY(from))
        // The long press is timed on the wall clock.
        Thread.sleep(ViewConfiguration.getLongPressTimeout() + 300L)
        // After the wait, pending work runs so the long press takes effect before any move.
        AppScreen.idle()
        // A stop halfway between the rows comes first, so the drag moves in two steps rather than
        // one jump.
        send(MotionEvent.ACTION_MOVE, (rowY(from) + rowY(to)) / 2)
        send(MotionEvent.ACTION_MOVE, rowY(to))
        // The last event is either ACTION_UP or ACTION_CANCEL, chosen by the caller.
        send(end, rowY(to))
    }

    @Test
    @Config(qualifiers = "h891dp") // tall enough that the week's rows sit clear of the edges that scroll the list
    fun aRunCarriedInTheCalendarMovesOnlyWhenLetGo() {
        planTab(days(DayOfWeek.WEDNESDAY))
        tap("Calendar")
        AppScreen.waitFor("Your calendar")
        val friday = today.plusDays(2)
        // A gesture the system cancels puts the run back.
        carry(today, friday, MotionEvent.ACTION_CANCEL)
        AppScreen.idle(1000)
        assertTrue(server.user(EMAIL)!!.placed.isEmpty())
        carry(today, friday, MotionEvent.ACTION_UP)
        // Only the same gesture ended with ACTION_UP makes the move reach the server.
        AppScreen.waitFor("the move at the server") { server.user(EMAIL)!!.placed[friday] == today }
    }

    @Test
    fun aSessionIsSkippedAndPutBack() {
        planTab(days(DayOfWeek.WEDNESDAY))
        openDay(today)
        AppScreen.click("Skip this session")
        AppScreen.waitFor("Put this session back")
        assertTrue(AppScreen.shows("SKIPPED SESSION"))
        assertEquals(setOf(today), server.user(EMAIL)!!.skipped)

        AppScreen.click("Put this session back")
        AppScreen.waitFor("Skip this session")
        assertTrue(AppScreen.shows("THE WORKOUT"))
        assertTrue(server.user(EMAIL)!!.skipped.isEmpty())
    }

    @Test
    fun aChangePastTheWeeksLimitIsRefusedWithItsMessage() {
        planTab(days(DayOfWeek.WEDNESDAY))
        openDay(today)
        // Four rounds of skip and restore are accepted, eight changes in all.
        repeat(4) {
            AppScreen.click("Skip this session")
            AppScreen.waitFor("Put this session back")
            AppScreen.click("Put this session back")
            AppScreen.waitFor("Skip this session")
        }
        AppScreen.click("Skip this session")
        // The fifth skip is refused with this toast.
        AppScreen.waitFor("the refusal") { ShadowToast.showedToast("You've changed your plan a lot lately. Give this one a few days, then try again.") }
        assertTrue(AppScreen.shows("Skip this session"))
        // After the refusal the button still offers a skip and no skip was recorded.
        assertTrue(server.user(EMAIL)!!.skipped.isEmpty())
    }

    @Test
    fun aBRaceTooCloseToAnotherShowsTheRuleThenAValidOneIsAdded() {
        // The booked B race sits four weeks ahead, inside a plan running from five weeks back to
        // sixteen weeks ahead.
        val booked = today.plusWeeks(4)
        val plan = JSONObject().put("configured", true).put("goal", "RACE").put("distanceKm", 10.0)
            .put("start", today.minusWeeks(5)).put("end", today.plusWeeks(16))
            .put("bRaces", JSONArray(listOf(JSONObject().put("date", booked).put("distanceKm", 5.0))))
        planTab(days(*DayOfWeek.entries.toTypedArray()).put("plan", plan))
        clickShown("Add a B race")
        // A date one week after the booked race breaks the three-week gap, so the rule's message
        // shows.
        pickDate("Choose race date", booked.plusWeeks(1))
        AppScreen.waitFor("Leave at least 3 weeks between B races.")

        val valid = booked.plusWeeks(4)
        // The date button now shows the chosen date after this prefix, and AppScreen.click matches
        // any text holding it.
        pickDate("Race date · ", valid)
        AppScreen.idle()
        assertFalse(AppScreen.shows("Leave at least 3 weeks"))
        clickShown("Add race")
        // The new race's line shows its name for 5 km and the date in UK day-month order.
        AppScreen.waitFor("B race · ${raceName(5.0)} · ${valid.format(DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.UK))}")
        assertEquals(listOf(booked, valid), server.user(EMAIL)!!.let { Store.profileFrom(it.profile!!).plan.bRaces.map { b -> b.date } })
    }

    @Test
    fun aDaysPageListsTheStepsAndDeletesARun() {
        // A two-minute, 300-metre run at 08:00 today.
        val run = Run("short-run", today.atTime(8, 0).atZone(zone).toInstant(), 120, 300.0, null, null, null, null,
            emptyList(), 120, 120, null, emptyList())
        planTab(days(*DayOfWeek.entries.toTypedArray()), run)
        openDay(today)
        AppScreen.waitFor("Delete this run")
        // The run's debrief, against the session of its day.
        assertTrue(AppScreen.shows("2:00 of ${clock(Coach.stages[Ability.NONE.startStage].segments.sum())} planned, 0.3 km."))
        // Repeat steps are replaced by their inner steps, and every other step is taken as a
        // single step.
        val steps = Coach.stages[Ability.NONE.startStage].steps(0..0).flatMap { if (it is Step.Repeat) it.steps else listOf(it as Step.Single) }
        // Every step's label and amount must show, and the assertion message names the first step
        // that is missing.
        steps.forEach { assertTrue(it.kind.label, AppScreen.shows(it.kind.label) && AppScreen.shows(stepAmount(it))) }

        AppScreen.click("Delete this run")
        clickShown("Delete run")
        AppScreen.waitFor("the page closed") { !AppScreen.shows("Delete this run") }
        AppScreen.waitFor("the delete at the server") { server.user(EMAIL)!!.runs.isEmpty() }
    }

    @Test
    fun aBeginnerLeavesCouchTo5KGuidanceOnceTheLastStageIsRun() {
        // A session every day, from a start that makes today's the stage before the last and tomorrow's the last.
        fun run(day: LocalDate) = Run("run-$day", day.atTime(8, 0).atZone(zone).toInstant(), 1800, 5000.0, null, null, null, null,
            emptyList(), 1800, 1800, null, emptyList())
        // Today is lastIndex − 1 days after the start; if lastIndex were 9, the plan started 8
        // days ago, so today's session is stage 8 and tomorrow's is 9.
        val started = today.minusDays(Coach.stages.lastIndex - 1L)
        planTab(days(*DayOfWeek.entries.toTypedArray()).put("goal", "DISTANCE").put("started", started), run(today))
        assertTrue(node("Couch to 5K") != null)
        tap("Today")
        // The 1800-second run shows as 30 minutes.
        AppScreen.waitFor("30 minutes recorded")

        // The clock moves on exactly one day, 1440 minutes, and stays at noon.
        DevClock.set(DevClock.offset.toMinutes() + 24 * 60)
        // The next day's run is saved through the activity's own view model, as a tracked run
        // would be.
        ViewModelProvider(activity!!.get())[AppViewModel::class.java].saveTrackedRun(run(today.plusDays(1)), 3)
        // 5000 m and 1800 s, with a dash where there is no heart rate.
        AppScreen.waitFor("${preciseDistance(5000.0)} · ${timeLabel(1800)} · — bpm")
        tap("Plan")
        // Once the last stage is run, the plan is titled after its 5 km race.
        AppScreen.waitFor("the plan's own title") { node("${raceName(5.0)} plan") != null }
        assertTrue(node("Couch to 5K") == null)
    }

    private companion object {
        const val EMAIL = "runner@example.com"
    }
}
