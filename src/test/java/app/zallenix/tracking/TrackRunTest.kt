package app.zallenix.tracking

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

import app.zallenix.MainActivity
import app.zallenix.core.Point
import app.zallenix.core.RunTimeline
import app.zallenix.core.Store
import app.zallenix.navigation.AppScreen
import app.zallenix.stubs.BackendStandIn

/** Today's session tracked on this phone through the running app, then saved or discarded. */
@RunWith(RobolectricTestRunner::class)
class TrackRunTest {
    /**
     * A getter, so each use reads the application of the test being run.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val server = BackendStandIn()

    @Before
    fun setUp() {
        AppScreen.fresh(app, server)
        AppScreen.signedInWithPlan(app, server, EMAIL)
        // Granted up front so the tracker gets fixes and may post its notification without asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // TrackerHub is shared across tests; resetting it keeps an earlier run's state out.
        TrackerHub.reset()
    }

    @After
    fun tearDown() {
        AppScreen.close()
        TrackerHub.reset()
        server.close()
    }

    /** A fix [n] × 0.001° north of the start: each step is 111.2 m. */
    private fun fix(n: Int) = shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.5 + n * 0.001
            longitude = -0.1
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        },
    )

    /** Opens today's session, taps Track on this phone and Start; the service takes the run. */
    private fun startTracking(): ServiceController<TrackerService> {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        AppScreen.waitFor("See today's workout")
        AppScreen.click("See today's workout")
        AppScreen.waitFor("Track on this phone")
        AppScreen.click("Track on this phone")
        AppScreen.waitFor("GPS")
        tap("Start")
        // Built from the intent Start sent, then given its start command by hand.
        val service = Robolectric.buildService(TrackerService::class.java, started(null)).create().startCommand(0, 1)
        // The countdown has ended once the service sets startedAt.
        AppScreen.waitFor("the countdown's end") { TrackerHub.state.value.startedAt != null }
        return service
    }

    /** The next intent the app sends to [TrackerService] with [action] (buttons act after their squish). */
    private fun started(action: String?): Intent {
        // Drains the started-service queue until an intent to TrackerService with this action
        // appears; other intents met on the way are consumed and dropped.
        var intent: Intent? = null
        AppScreen.waitFor("$action sent to the tracker") {
            intent = generateSequence { shadowOf(app).nextStartedService }
                .firstOrNull { it.component?.className == TrackerService::class.java.name && it.action == action }
            intent != null
        }
        return intent!!
    }

    private fun seconds(n: Long) = ShadowLooper.idleMainLooper(n, TimeUnit.SECONDS)

    /** Clicks the node whose text is exactly [text] (the sheet's "Save" beside "Save without rating"). */
    private fun tap(text: String) {
        // The text node may not be clickable itself, so the nearest ancestor with a click action
        // is the one invoked.
        val node = AppScreen.nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        AppScreen.idle()
    }

    @Test
    fun aTrackedSessionRatedWithAnEffortReachesTheBackendAndShowsOnTheDay() {
        startTracking()
        // The planned length, which elapsed must equal when the timer ends on its own.
        val total = RunTimeline.totalSeconds(TrackerHub.state.value.segments)
        var fixes = 0
        // One fix each minute until the session ends; fixes counts them, each 111.2 m north of the
        // one before.
        while (!TrackerHub.state.value.finished) {
            fix(fixes++)
            seconds(60)
        }
        assertEquals(total, TrackerHub.state.value.elapsed)
        AppScreen.waitFor("How did it feel?")
        tap("3") // a beginner rates on the 1–10 scale
        tap("Save")

        AppScreen.waitFor("the run at the stand-in") { server.user(EMAIL)!!.runs.size == 1 }
        val run = Store.runFrom(server.user(EMAIL)!!.runs.values.single())
        // Effort is the tapped rating and seconds the full planned time.
        assertEquals(listOf(3, total), listOf(run.effort, run.seconds))
        assertEquals((0 until fixes).map { Point(51.5 + it * 0.001, -0.1) }, run.route)
        // Distance sums the steps between fixes: with 5 fixes, 4 × 111.2 = 444.8 m, within 1 m.
        assertEquals((fixes - 1) * 111.2, run.meters, 1.0)
        // The day's page shows it done, under the celebration of the run the backend holds.
        AppScreen.waitFor("Session done.")
        AppScreen.waitFor("Run 1 done")
        assertFalse(TrackerHub.state.value.active)
    }

    @Test
    fun discardingSendsNothing() {
        val service = startTracking()
        fix(0)
        seconds(30)
        fix(1)
        seconds(30)
        tap("Finish")
        // Feeds the Finish button's intent to the same service, which ends the run and brings up
        // the sheet.
        service.withIntent(started(TrackerService.ACTION_FINISH)).startCommand(0, 2)
        AppScreen.waitFor("Discard this run")
        tap("Discard this run")
        AppScreen.idle(2000)
        assertTrue(server.user(EMAIL)!!.runs.isEmpty())
        assertFalse(server.log.any { it.startsWith("POST /functions/v1/runs") })
        assertFalse(TrackerHub.state.value.active)
    }

    private companion object {
        const val EMAIL = "runner@example.com"
    }
}
