/*
 * Drives MainActivity under Robolectric through AppScreen. Each test starts from fresh() and ends
 * by taking down the windows before the server closes. Tabs are the nodes with the Tab role. A
 * tab's label is the first text found in its descendants, searched level by level. The tests cover
 * the signed-out start, moving between tabs and back, recreating the activity from saved state,
 * and importing a FIT file opened with ACTION_VIEW exactly once.
 */
package app.zallenix.navigation

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.garmin.fit.BufferEncoder
import com.garmin.fit.DateTime
import com.garmin.fit.FileIdMesg
import com.garmin.fit.Fit
import com.garmin.fit.SessionMesg
import com.garmin.fit.Sport
import java.io.File
import java.time.Instant
import java.util.Date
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

import app.zallenix.MainActivity
import app.zallenix.stubs.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class BaoNavigationTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val server = BackendStandIn()

    @Before
    fun setUp() = AppScreen.fresh(app, server)

    @After
    fun tearDown() {
        // Windows come down first, while the looper still holds their frames and the server is
        // still up.
        AppScreen.close()
        server.close()
    }

    private fun signedInWithPlan() = AppScreen.signedInWithPlan(app, server, EMAIL)

    /**
     * setup() takes the activity through create, start and resume.
     */
    private fun start(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** The activity torn down with its state saved, then a new one made from that state. */
    private fun restore(controller: ActivityController<MainActivity>): ActivityController<MainActivity> {
        val saved = Bundle()
        // The state is saved before the teardown calls, as happens when an activity is recreated.
        controller.saveInstanceState(saved).pause().stop().destroy()
        // The same intent is passed on, so a restored import activity sees its ACTION_VIEW again.
        return Robolectric.buildActivity(MainActivity::class.java, controller.intent).setup(saved).also { AppScreen.idle() }
    }

    private fun tabs() = AppScreen.nodes().filter { it.config.getOrNull(SemanticsProperties.Role) == Role.Tab }

    private fun tabLabel(tab: SemanticsNode): String =
        generateSequence(listOf(tab)) { nodes -> nodes.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
            .firstNotNullOf { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text }

    /**
     * single() throws unless exactly one tab is marked selected.
     */
    private fun selectedTab() = tabLabel(tabs().single { it.config.getOrNull(SemanticsProperties.Selected) == true })

    private fun openTab(label: String) {
        // Calls the tab's own click action, because a label alone may not take clicks.
        tabs().first { tabLabel(it) == label }.config[SemanticsActions.OnClick].action!!.invoke()
        AppScreen.idle()
    }

    private fun back(controller: ActivityController<MainActivity>) {
        controller.get().onBackPressedDispatcher.onBackPressed()
        AppScreen.idle()
    }

    @Test
    fun aNewInstallShowsTheSignedOutFlowWithoutTabs() {
        start()
        AppScreen.waitFor("I already have an account")
        AppScreen.click("I already have an account")
        AppScreen.waitFor("Send me a code")
        assertTrue(tabs().isEmpty())
    }

    @Test
    fun aSignedInUserSeesTodaysSessionThenMovesBetweenTabsAndDays() {
        signedInWithPlan()
        val controller = start()
        AppScreen.waitFor("TODAY'S SESSION")
        // The tabs appear in the order of Tab.entries, each with its label.
        assertEquals(Tab.entries.map { it.label }, tabs().map(::tabLabel))

        openTab("Plan")
        AppScreen.waitFor("YOUR WEEK")
        openTab("Today")
        AppScreen.waitFor("See today's workout")

        AppScreen.click("See today's workout")
        AppScreen.waitFor("MAKE IT WORK FOR YOU")
        back(controller)
        AppScreen.waitFor("See today's workout")
        // Back closes the workout detail and returns to Today.
        assertFalse(AppScreen.shows("MAKE IT WORK FOR YOU"))
    }

    @Test
    fun recreatingTheActivityKeepsTheTabAndItsPage() {
        signedInWithPlan()
        val controller = start()
        AppScreen.waitFor("TODAY'S SESSION")
        openTab("Settings")
        AppScreen.click("Watch sync")
        AppScreen.waitFor("Most runners can")

        // The page inside Settings is expected to survive recreation, and Back still returns to
        // the Settings list.
        val restored = restore(controller)
        AppScreen.waitFor("Most runners can")
        back(restored)
        AppScreen.waitFor("Help improve Bao")
    }

    @Test
    fun aFitFileOpenedFromAnotherAppIsImportedOnceAndShownOnProgress() {
        signedInWithPlan()
        // Written into the cache directory and opened from another app through a file URI.
        val file = File(app.cacheDir, "morning.fit").apply { writeBytes(activityFit()) }
        val controller = start(Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
        // Waits for the server's state rather than the screen, because the import is only visible
        // there.
        AppScreen.waitFor("the run at the stand-in") { server.user(EMAIL)!!.runs.size == 1 }
        AppScreen.idle(1000)
        // The restored activity gets the same ACTION_VIEW intent.
        restore(controller)
        AppScreen.idle(1000)

        // Still one run and one POST after the replayed intent, so the file is not imported again.
        assertEquals(1, server.user(EMAIL)!!.runs.size)
        assertEquals(1, server.log.count { it.startsWith("POST /functions/v1/runs") })
        // After the import, the Progress tab is selected.
        assertEquals("Progress", selectedTab())
    }

    /** A FIT activity: a 30-minute, 5 km run yesterday. */
    private fun activityFit(): ByteArray {
        // Starts 86,400 seconds, one day, before now.
        val start = DateTime(Date.from(Instant.now().minusSeconds(86_400)))
        return BufferEncoder(Fit.ProtocolVersion.V2_0).run {
            write(FileIdMesg().apply { type = com.garmin.fit.File.ACTIVITY; manufacturer = 255; timeCreated = start })
            write(SessionMesg().apply { startTime = start; totalElapsedTime = 1800f; totalDistance = 5000f; sport = Sport.RUNNING })
            // close() ends the encoding and returns the finished file as bytes.
            close()
        }
    }

    private companion object {
        const val EMAIL = "runner@example.com"
    }
}
