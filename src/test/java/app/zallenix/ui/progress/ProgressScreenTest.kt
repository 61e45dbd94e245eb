package app.zallenix.ui.progress

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.garmin.fit.BufferEncoder
import com.garmin.fit.DateTime
import com.garmin.fit.FileIdMesg
import com.garmin.fit.Fit
import com.garmin.fit.SessionMesg
import com.garmin.fit.Sport
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import app.zallenix.MainActivity
import app.zallenix.core.Goal
import app.zallenix.core.Outcome
import app.zallenix.core.Point
import app.zallenix.core.Run
import app.zallenix.core.Store
import app.zallenix.navigation.AppScreen
import app.zallenix.stubs.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class ProgressScreenTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val server = BackendStandIn()
    /**
     * Set by openProgress; answerDocument and the layout lookup read it.
     */
    private lateinit var activity: MainActivity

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

    private val runs get() = server.user(EMAIL)!!.runs

    /** Run [n] started n days ago and covered n km; [route] gives it two points. */
    private fun run(n: Int, route: Boolean = false) = Run(
        "run-$n", Instant.now().minusSeconds(86_400L * n), 600 * n, 1000.0 * n, null, null, null, null, emptyList(),
        600 * n, 600 * n, null, if (route) listOf(Point(51.5, -0.1), Point(51.51, -0.11)) else emptyList(),
    ).also { runs[it.id] = Store.runJson(it) }

    /**
     * The launch comes after the runs are seeded, so the screen loads them on its first fetch.
     */
    private fun openProgress() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppScreen.waitFor("the tabs") { AppScreen.texts().contains("Progress") }
        AppScreen.click("Progress")
    }

    /** Clicks the [index]th node whose text is exactly [text]. */
    private fun tap(text: String, index: Int) {
        // Only each node's first text entry is compared; an index past the matches throws.
        val node = AppScreen.nodes().filter { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text == text }[index]
        generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        AppScreen.idle()
    }

    /**
     * One "Export route" label per history row, so this counts the rows shown.
     */
    private fun rows() = AppScreen.texts().count { it == "Export route" }

    /** The document request the screen made, answered with [uri]. */
    private fun answerDocument(action: String, uri: Uri) {
        // Taking the request removes it, so it is answered only once.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        // The screen gets RESULT_OK with uri as the picked or created document.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        AppScreen.idle()
    }

    @Test
    fun theHistoryPagesToItsEnd() {
        (1..25).forEach { run(it) }
        // Run n covers n km, so the 25 runs read 1.00 to 25.00 km.
        openProgress()
        AppScreen.waitFor("the first page") { rows() == 20 }
        // The screen is laid out by hand here, as a frame would; each scroll to its end brings the next page.
        val root = generateSequence(listOf<View>(activity.window.decorView)) { views ->
            views.flatMap { (it as? ViewGroup)?.children.orEmpty() }.takeIf { it.isNotEmpty() }
        }.flatten().filterIsInstance<ViewRootForTest>().first()
        // The view tree was searched level by level for the Compose root, stopping once a level
        // has no children.
        root.measureAndLayoutForTest()
        AppScreen.idle(500)
        // Laying out alone does not bring a second page.
        assertEquals(20, rows())
        AppScreen.waitFor("the last page") {
            root.measureAndLayoutForTest()
            // A scroll of 100 000 px reaches the list's end in one call, and the loop repeats it
            // until a later page has loaded.
            AppScreen.nodes().first { SemanticsActions.ScrollBy in it.config }.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 100_000f)
            root.measureAndLayoutForTest()
            rows() == 25
        }
        // The oldest run, 25 days back, is on the last page.
        assertTrue(AppScreen.shows("25.00 km"))
        AppScreen.idle(500)
        // After the wait no further page appears, so the count stays at 25.
        assertEquals(25, rows())
    }

    @Test
    fun ratingARunStoresItsEffortAndDeletingRemovesIt() {
        run(1)
        run(2)
        openProgress()
        AppScreen.waitFor("2.00 km")
        AppScreen.click("2.00 km")
        AppScreen.waitFor("How did it feel?")
        AppScreen.click("How did it feel?")
        AppScreen.waitFor("Save")
        // The effort picker shows either a label or a number; either way the stored effort must be
        // 3.
        tap(if (AppScreen.shows("Comfortable")) "Comfortable" else "3", 0)
        AppScreen.click("Save")
        AppScreen.waitFor("the effort at the stand-in") { runs["run-2"]?.opt("effort") == 3 }

        // Its debrief, from before the plan began, counts it with its effort.
        AppScreen.click("2.00 km")
        // run(2) lasted 600 × 2 = 1200 s and covered 2000 m, read as 20:00 and 2.0 km.
        AppScreen.waitFor("${Outcome.BASE.label}, effort 3 of 10. An extra run: 20:00, 2.0 km.")
        AppScreen.waitFor("Delete this run")
        AppScreen.click("Delete this run")
        AppScreen.waitFor("Delete run")
        AppScreen.click("Delete run")
        AppScreen.waitFor("the run gone") { "run-2" !in runs && !AppScreen.shows("2.00 km") }
        assertTrue(AppScreen.shows("1.00 km"))
    }

    @Test
    fun aPickedFitFileAppearsAsARun() {
        // A session one day old; the FIT record holds 1800 s and 4321 m, which the screen shows as
        // 4.32 km.
        val start = DateTime(Date.from(Instant.now().minusSeconds(86_400)))
        val fit = BufferEncoder(Fit.ProtocolVersion.V2_0).run {
            write(FileIdMesg().apply { type = com.garmin.fit.File.ACTIVITY; manufacturer = 255; timeCreated = start })
            write(SessionMesg().apply { startTime = start; totalElapsedTime = 1800f; totalDistance = 4321f; sport = Sport.RUNNING })
            close()
        }
        openProgress()
        AppScreen.waitFor("A fresh page")
        AppScreen.click("Import FIT")
        // The bytes are written to the cache directory and handed back as the picked file's uri.
        answerDocument(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(File(app.cacheDir, "picked.fit").apply { writeBytes(fit) }))
        AppScreen.waitFor("4.32 km")
        // Exactly one run is stored after the import.
        assertEquals(1, runs.size)
    }

    @Test
    fun exportingARouteWritesItsGpxAndARunWithoutOneSaysSo() {
        run(1, route = true)
        run(2)
        openProgress()
        AppScreen.waitFor("the runs") { rows() == 2 }
        tap("Export route", 0)
        // Peeking leaves the request in place for answerDocument to take.
        AppScreen.waitFor("the document request") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val file = File(app.cacheDir, "run.gpx")
        answerDocument(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(file))
        // run(1)'s two points are written in order as GPX track points.
        assertTrue(file.readText().contains("<trkpt lat=\"51.5\" lon=\"-0.1\"/><trkpt lat=\"51.51\" lon=\"-0.11\"/>"))

        // Rows are newest first, so index 1 is run(2), which has no route.
        tap("Export route", 1)
        AppScreen.waitFor("the message") { ShadowToast.getTextOfLatestToast() == "This run has no route to export" }
        // No document request follows the message.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun aBenchmarkGivesLikelyRaceTimesTodayAndOnRaceDay() {
        // A 5K benchmark of 25:00 and a race ten weeks away.
        val profile = server.user(EMAIL)!!.profile!!
        // The stored plan becomes a race ten weeks ahead, with a 5 km benchmark of 1500 s, 25:00.
        profile.put("plan", Store.profileFrom(profile).plan.copy(goal = Goal.RACE, end = LocalDate.now(ZoneOffset.UTC).plusWeeks(10),
            benchmarkKm = 5.0, benchmarkSeconds = 1500).json())
        openProgress()
        // Riegel's 10K from it, and race day's 5K, ten weeks' training (5 %) faster.
        AppScreen.waitFor("the times") { AppScreen.shows("LIKELY RACE TIMES") && listOf("Race day", "25:00", "52:07", "23:45").all { it in AppScreen.texts() } }
    }

    private companion object {
        const val EMAIL = "runner@example.com"
    }
}
