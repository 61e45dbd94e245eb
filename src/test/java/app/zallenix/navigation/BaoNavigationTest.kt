package app.zallenix.navigation

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.garmin.fit.BufferEncoder
import com.garmin.fit.DateTime
import com.garmin.fit.FileIdMesg
import com.garmin.fit.Fit
import com.garmin.fit.SessionMesg
import com.garmin.fit.Sport
import java.io.File
import java.time.DayOfWeek
import java.time.Instant
import java.util.Date
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

import app.zallenix.MainActivity
import app.zallenix.backend.Backend
import app.zallenix.backend.Command
import app.zallenix.stubs.BackendStandIn
import app.zallenix.sync.SyncCoordinator

@RunWith(RobolectricTestRunner::class)
class BaoNavigationTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val server = BackendStandIn()

    @Before
    fun setUp() {
        server.pointAt(app)
        // Frames come only as the clock moves, so Bao's endless animations let the looper idle.
        ShadowChoreographer.setPaused(true)
        // Compose's main-thread dispatcher outlives the test before it, whose looper was cleared
        // with its dispatches still marked as scheduled; unmarked, it schedules again.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
            AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(ui, false)
        }
        // The process-wide WorkManager, SyncCoordinator and view-model factory start again with this
        // test's application.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        SyncCoordinator::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() = server.close()

    /** A user signed in at the stand-in whose plan has a session every day. */
    private fun signedInWithPlan() {
        val backend = Backend.get(app)
        backend.requestCode(EMAIL)
        backend.verifyCode(EMAIL, server.code(EMAIL)!!)
        val days = JsonArray(DayOfWeek.entries.map { JsonPrimitive(it.name) })
        backend.command(Command.SETUP, mapOf("answers" to JsonObject(mapOf("days" to days)), "timeZone" to JsonPrimitive("UTC")))
        assertFalse(backend.drain().stopped)
    }

    private fun start(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** The activity torn down with its state saved, then a new one made from that state. */
    private fun restore(controller: ActivityController<MainActivity>): ActivityController<MainActivity> {
        val saved = Bundle()
        controller.saveInstanceState(saved).pause().stop().destroy()
        return Robolectric.buildActivity(MainActivity::class.java, controller.intent).setup(saved).also { AppScreen.idle() }
    }

    private fun tabs() = AppScreen.nodes().filter { it.config.getOrNull(SemanticsProperties.Role) == Role.Tab }

    private fun tabLabel(tab: SemanticsNode): String =
        generateSequence(listOf(tab)) { nodes -> nodes.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
            .firstNotNullOf { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text }

    private fun selectedTab() = tabLabel(tabs().single { it.config.getOrNull(SemanticsProperties.Selected) == true })

    private fun openTab(label: String) {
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
        assertEquals(Tab.entries.map { it.label }, tabs().map(::tabLabel))

        openTab("Plan")
        AppScreen.waitFor("YOUR WEEK")
        openTab("Today")
        AppScreen.waitFor("See today's workout")

        AppScreen.click("See today's workout")
        AppScreen.waitFor("MAKE IT WORK FOR YOU")
        back(controller)
        AppScreen.waitFor("See today's workout")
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

        val restored = restore(controller)
        AppScreen.waitFor("Most runners can")
        back(restored)
        AppScreen.waitFor("Help improve Bao")
    }

    @Test
    fun aFitFileOpenedFromAnotherAppIsImportedOnceAndShownOnProgress() {
        signedInWithPlan()
        val file = File(app.cacheDir, "morning.fit").apply { writeBytes(activityFit()) }
        val controller = start(Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
        AppScreen.waitFor("the run at the stand-in") { server.user(EMAIL)!!.runs.size == 1 }
        AppScreen.idle(1000)
        restore(controller)
        AppScreen.idle(1000)

        assertEquals(1, server.user(EMAIL)!!.runs.size)
        assertEquals(1, server.log.count { it.startsWith("POST /functions/v1/runs") })
        assertEquals("Progress", selectedTab())
    }

    /** A FIT activity: a 30-minute, 5 km run yesterday. */
    private fun activityFit(): ByteArray {
        val start = DateTime(Date.from(Instant.now().minusSeconds(86_400)))
        return BufferEncoder(Fit.ProtocolVersion.V2_0).run {
            write(FileIdMesg().apply { type = com.garmin.fit.File.ACTIVITY; manufacturer = 255; timeCreated = start })
            write(SessionMesg().apply { startTime = start; totalElapsedTime = 1800f; totalDistance = 5000f; sport = Sport.RUNNING })
            close()
        }
    }

    private companion object {
        const val EMAIL = "runner@example.com"
    }
}
