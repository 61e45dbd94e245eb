package app.zallenix.sync

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.schedulers
import app.zallenix.MainActivity
import app.zallenix.backend.Backend
import app.zallenix.navigation.AppScreen
import app.zallenix.core.sync.TransferState.CANCELLED
import app.zallenix.core.sync.TransferState.FAILED
import app.zallenix.core.sync.TransferState.QUEUED
import app.zallenix.sync.gadgetbridge.GadgetbridgeActivities
import app.zallenix.sync.gadgetbridge.GadgetbridgeProvider
import app.zallenix.stubs.BackendStandIn
import app.zallenix.stubs.FolderDocumentsProvider
import app.zallenix.stubs.GadgetbridgeAccess
import app.zallenix.stubs.GadgetbridgeService
import app.zallenix.stubs.ShadowDocumentsProvider
import com.garmin.fit.BufferEncoder
import com.garmin.fit.DateTime
import com.garmin.fit.FileIdMesg
import com.garmin.fit.Fit
import com.garmin.fit.SessionMesg
import com.garmin.fit.Sport
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowDocumentsProvider::class])
class WatchSyncTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = BackendStandIn()
    private val dir: File = Files.createTempDirectory("exports").toFile()
    private lateinit var watch: GadgetbridgeService
    private lateinit var sync: SyncCoordinator
    /**
     * A getter, so each read returns the coordinator's current status instead of one taken at
     * construction.
     */
    private val status get() = sync.status.value
    /** The plan's sessions from today to Sunday, every day being a training day. */
    private val planned = 8 - LocalDate.now(ZoneOffset.UTC).dayOfWeek.value

    @Before
    fun setUp() {
        server.pointAt(app)
        // Installed before the coordinator is built, so any sync work it enqueues stays ENQUEUED
        // instead of running.
        useWorkManager(running = false)
        // Robolectric does not create content providers on its own; building FileProvider here
        // registers it for the app.
        Robolectric.buildContentProvider(FileProvider::class.java).create()
        watch = GadgetbridgeService.install(app)
        GadgetbridgeAccess.install(app)
        // Clears the coordinator singleton through reflection, so get below builds a new one on
        // this test's application and WorkManager instead of reusing one from an earlier test.
        SyncCoordinator::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        sync = SyncCoordinator.get(app)
    }

    @After
    fun tearDown() {
        AppScreen.close()
        server.close()
    }

    /** A fresh WorkManager for this test's application; unless [running], its work never starts. */
    private fun useWorkManager(running: Boolean) {
        val config = Configuration.Builder().build()
        // setDelegate replaces the instance WorkManager.getInstance returns, so the coordinator
        // and work() read the same queue.
        WorkManagerImpl.setDelegate(
            if (running) WorkManagerImpl(app, config) else WorkManagerImpl(app, config, schedulersCreator = schedulers()),
        )
    }

    /** Bao asks Gadgetbridge for access, the user approves it there, and Bao lists the approved watches. */
    private suspend fun connect() {
        GadgetbridgeAccess.answer(sync.authorizationIntent(GB_ID)!!)
        sync.approved(GB_ID)
    }

    /**
     * Blocks on the future and keeps only the states of the coordinator's unique work, so a test
     * can see whether it is enqueued or cancelled.
     */
    private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("bao-watch-sync").get().map { it.state }

    private fun activityFit(): ByteArray {
        // The run started a day ago; its session records 1800 s and 5000 m of running.
        val start = DateTime(Date.from(Instant.now().minusSeconds(86_400)))
        // Encodes a minimal FIT activity, a file id and one session, into bytes the folder scan
        // can parse.
        return BufferEncoder(Fit.ProtocolVersion.V2_0).run {
            write(FileIdMesg().apply { type = com.garmin.fit.File.ACTIVITY; manufacturer = 255; timeCreated = start })
            write(SessionMesg().apply { startTime = start; totalElapsedTime = 1800f; totalDistance = 5000f; sport = Sport.RUNNING })
            close()
        }
    }

    @Test
    fun connectAsksGadgetbridgeForAccessThenChoosesTheOnlyWatchAndSyncs() {
        AppScreen.fresh(app, server)
        // Installed again after AppScreen.fresh, so work the screen enqueues lands on a
        // WorkManager that never runs it.
        useWorkManager(running = false)
        AppScreen.signedInWithPlan(app, server, EMAIL)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        AppScreen.waitFor("TODAY'S SESSION")
        AppScreen.click("Settings")
        AppScreen.click("Watch sync")
        AppScreen.waitFor("Connect Gadgetbridge")
        // With access refused, approval lists no watch, so the screen shows the error and sync
        // stays off.
        GadgetbridgeAccess.refuse = true
        AppScreen.click("Connect Gadgetbridge")
        AppScreen.waitFor("No approved watch found. Check access in Gadgetbridge.")

        GadgetbridgeAccess.refuse = false
        AppScreen.click("Connect Gadgetbridge")
        AppScreen.waitFor("Automatic sync enabled")
        assertTrue(AppScreen.shows("Trail watch"))
        // Enabling sync enqueues exactly one unique work, left ENQUEUED since nothing runs it.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work())
        AppScreen.click("Sync now")
        AppScreen.waitFor("0 transferred · $planned queued")

        // Without the companion there is no access to ask for, and the watches are listed at once.
        shadowOf(app.packageManager).removeResolveInfosForIntent(Intent(GadgetbridgeService.ACTION).setPackage(GB), GB)
        AppScreen.click("Reconnect")
        AppScreen.waitFor("No approved watch found. Check access in Gadgetbridge.")
    }

    @Test
    fun syncSendsThePlanOnceAndFollowsItsTransfer() = runBlocking {
        AppScreen.signedInWithPlan(app, server, EMAIL)
        connect()
        assertTrue(sync.sync())
        assertEquals(planned, watch.jobs.size)
        // FIT files carry the ASCII marker .FIT at header bytes 8 to 11, so each job holds a FIT
        // workout.
        assertTrue(watch.jobs.values.all { it.state == QUEUED && String(it.bytes, 8, 4) == ".FIT" })
        assertEquals("0 transferred · $planned queued", status.message)
        // The temporary workout files written for sending are gone once handed over.
        assertTrue(File(app.cacheDir, "sync-workouts").list()!!.isEmpty())

        val sent = watch.jobs.keys.toList()
        // A second sync finds the same sessions already sent and adds no job.
        assertTrue(sync.sync())
        assertEquals(sent, watch.jobs.keys.toList())

        watch.deliver()
        watch.deliver()
        assertTrue(sync.sync())
        assertEquals("$planned transferred · 0 queued", status.message)
        assertEquals(planned, watch.jobs.size)
    }

    @Test
    fun aFailedTransferIsRetriedAndADroppedQueuedOneCancelled() = runBlocking {
        AppScreen.signedInWithPlan(app, server, EMAIL)
        connect()
        // With the watch disconnected, delivery fails each job, so the sync after it reports every
        // planned session to check.
        watch.connected = false
        sync.sync()
        watch.deliver()
        sync.sync()
        assertTrue(status.message.endsWith("· $planned to check"))
        val failed = status.entries.first { it.state == FAILED }

        watch.connected = true
        // Retrying replaces the failed job: its request disappears and the same plan session is
        // queued again under a new request.
        assertTrue(sync.sync(retry = failed))
        assertNull(watch.jobs[failed.request])
        val again = status.entries.single { it.remoteKey == failed.remoteKey }
        assertNotEquals(failed.request, again.request)
        assertEquals(QUEUED, again.state)
        assertEquals(QUEUED, watch.jobs[again.request]!!.state)
        // A retry for another watch's entry fails the sync.
        assertFalse(sync.sync(retry = failed.copy(target = "other")))

        // Queued workouts that leave the plan are cancelled in Gadgetbridge.
        server.user(EMAIL)!!.profile!!.put("days", JSONArray())
        assertTrue(sync.sync())
        assertEquals(CANCELLED, watch.jobs[again.request]!!.state)
        assertEquals(CANCELLED, status.entries.single { it.request == again.request }.state)
    }

    @Test
    fun theFolderScanImportsEachRunOnceAndCountsUnreadableFiles() = runBlocking {
        // No sign-in yet: the imported run waits in the backend queue until the test signs in at
        // the end.
        connect()
        File(dir, "run.fit").writeBytes(activityFit())
        // A .fit name with unreadable content counts as unreadable; notes.txt is not a .fit file
        // and is not counted at all.
        File(dir, "broken.fit").writeText("not a FIT file")
        File(dir, "notes.txt").writeText("skipped")
        val tree = FolderDocumentsProvider.install(dir)
        sync.chooseFolder(tree)
        assertTrue(status.folderConnected)
        assertEquals(tree, app.contentResolver.persistedUriPermissions.single().uri)

        assertTrue(sync.sync())
        assertTrue(status.message.endsWith(" · 1 runs imported · 1 files couldn't be read"))
        // The same run exported again under another name is not imported twice.
        File(dir, "run-copy.fit").writeBytes(File(dir, "run.fit").readBytes())
        // The message then holds neither an import nor an unreadable count: the copy and the files
        // already read add nothing.
        assertTrue(sync.sync())
        assertEquals("0 transferred · 0 queued", status.message)

        AppScreen.signedInWithPlan(app, server, EMAIL)
        assertFalse(Backend.get(app).drain().stopped)
        assertEquals(1, server.user(EMAIL)!!.runs.size)
    }

    @Test
    fun aScanReadsAtMost32FilesAndLeavesTheRestForTheNext() = runBlocking {
        repeat(33) { File(dir, "run$it.fit").writeBytes(activityFit()) }
        val source = GadgetbridgeActivities(app, FolderDocumentsProvider.install(dir))
        val seen = mutableListOf<CompletedActivity>()
        // The first scan stops at 32 and reports more remaining; given the ids already seen, the
        // second reads only the last file, so all 33 are read once.
        assertEquals(ActivityScan(remaining = true), source.scan(emptySet()) { seen += it })
        assertEquals(32, seen.size)
        assertEquals(ActivityScan(), source.scan(seen.map { it.sourceId }.toSet()) { seen += it })
        assertEquals(33, seen.map { it.sourceId }.distinct().size)
    }

    @Test
    fun disablingStopsSyncAndAForgottenFolderIsNoLongerRead() = runBlocking {
        AppScreen.signedInWithPlan(app, server, EMAIL)
        connect()
        sync.chooseFolder(FolderDocumentsProvider.install(dir))
        // Forgotten before the run is written, so the sync that follows must not import it.
        sync.forgetFolder()
        assertFalse(status.folderConnected)
        File(dir, "run.fit").writeBytes(activityFit())
        assertTrue(sync.sync())
        // Nothing is queued for the backend, so the folder was not read.
        assertEquals(0, Backend.get(app).pending)

        watch.jobs.clear()
        sync.disable()
        assertFalse(status.enabled)
        // Disabling cancels the unique work; sync then still returns true but sends no job.
        assertEquals(listOf(WorkInfo.State.CANCELLED), work())
        assertTrue(sync.sync())
        assertTrue(watch.jobs.isEmpty())
    }

    @Test
    fun theBackgroundSyncSendsThePlanAndAsksGadgetbridgeForActivities() = runBlocking {
        // Only this test lets work run, so the coordinator's background work performs the sync.
        useWorkManager(running = true)
        AppScreen.signedInWithPlan(app, server, EMAIL)
        connect()
        val deadline = System.currentTimeMillis() + 20_000
        // Waits up to 20 s for the background run to set lastSynced, idling the main looper so
        // work that posts to it can finish.
        while (status.lastSynced == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // A retry of this work would otherwise run in a later test, with this test's application.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        assertEquals(planned, watch.jobs.size)
        // The background run broadcast an activity sync request addressed to the companion's
        // package.
        val request = shadowOf(app).broadcastIntents.single { it.action == GadgetbridgeProvider.ACTIVITY_SYNC }
        assertEquals(GB, request.`package`)
    }

    private companion object {
        const val GB_ID = "gadgetbridge"
        const val GB = "nodomain.freeyourgadget.gadgetbridge"
        const val EMAIL = "runner@example.org"
    }
}
