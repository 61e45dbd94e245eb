package app.zallenix.backend

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.test.core.app.ApplicationProvider
import app.zallenix.core.Coach
import app.zallenix.core.Run
import app.zallenix.core.Store
import app.zallenix.stubs.BackendStandIn
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackendTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val server = BackendStandIn().also { it.pointAt(context) }
    private val backend = Backend.get(context)

    @After
    fun stop() = server.close()

    private fun signIn() {
        backend.requestCode("ann@example.com")
        backend.verifyCode("ann@example.com", server.code("ann@example.com")!!)
    }

    private fun setUp(days: List<DayOfWeek> = listOf(DayOfWeek.MONDAY, DayOfWeek.THURSDAY)) = backend.command(
        Command.SETUP,
        mapOf(
            "answers" to obj(
                "ability" to "FIVE".json(), "days" to JsonArray(days.map { it.name.json() }),
                "started" to Coach.weekStart(LocalDate.now(ZoneOffset.UTC)).minusDays(7).toString().json(),
            ),
            "timeZone" to "UTC".json(),
        ),
    )

    private fun run(start: Instant) = wireJson.parseToJsonElement(
        Store.runJson(Run("r-$start", start, 1200, 3000.0, null, null, null, null, emptyList(), 1200, 1200, null, emptyList())).toString(),
    ) as JsonObject

    private fun failure(block: () -> Unit): ApiFailure {
        try { block() } catch (e: ApiFailure) { return e }
        fail("no ApiFailure"); throw AssertionError()
    }

    @Test
    fun `a code from the e-mail gives a session that survives a restart, a wrong code none`() {
        backend.requestCode("bob@example.com")
        assertEquals(403, failure { backend.verifyCode("bob@example.com", "not-it") }.status)
        assertFalse(backend.signedIn)
        signIn()
        assertTrue(Backend(context).signedIn)
    }

    @Test
    fun `after setup the snapshot decodes, and after a restart it is served from the cache offline`() {
        signIn()
        assertEquals("profile_required", failure { backend.fetch() }.code)
        setUp()
        backend.drain()
        val snapshot = backend.fetch()
        val week = snapshot.week(snapshot.today)
        assertEquals(7, week.size)
        assertEquals(setOf(DayOfWeek.MONDAY, DayOfWeek.THURSDAY), week.filter { it.day.session != null }.map { it.day.date.dayOfWeek }.toSet())
        server.online = false
        assertEquals(snapshot, Backend(context).cached())
    }

    @Test
    fun `a 401 refreshes the token once and retries, a refused refresh clears the session`() {
        signIn()
        setUp()
        backend.drain()
        server.expireAccessTokens()
        backend.fetch()
        assertEquals(1, server.refreshes)
        server.revokeSessions()
        assertEquals(400, failure { backend.fetch() }.status)
        assertFalse(backend.signedIn)
        assertEquals(401, failure { backend.fetch() }.status)
    }

    @Test
    fun `a command made offline waits in the outbox until a drain delivers it`() {
        signIn()
        server.online = false
        setUp()
        assertTrue(backend.drain().stopped)
        assertEquals(1, backend.pending)
        assertNull(server.user("ann@example.com")!!.profile)
        server.online = true
        assertEquals(DrainResult(1, emptyList(), false), backend.drain())
        assertEquals(0, backend.pending)
        backend.fetch()
    }

    @Test
    fun `a refused write is dropped and reported by its code while the rest is delivered`() {
        signIn()
        setUp()
        backend.saveRun(run(Instant.now().plus(2, ChronoUnit.DAYS)))
        backend.saveRun(run(Instant.now().minus(1, ChronoUnit.HOURS)))
        assertEquals(DrainResult(2, listOf("invalid_run_time"), false), backend.drain())
        assertEquals(0, backend.pending)
        assertEquals(1, backend.fetch().runs.size)
    }

    @Test
    fun `signing out clears the session, the outbox and the cache even when logout fails`() {
        signIn()
        setUp()
        backend.drain()
        backend.fetch()
        backend.acknowledge("run:1")
        server.online = false
        backend.signOut()
        assertFalse(backend.signedIn)
        assertEquals(0, backend.pending)
        assertNull(Backend(context).cached())
    }

    @Test
    fun `the streak reminder posts a notification while today's run would keep a streak`() {
        signIn()
        setUp(DayOfWeek.entries)
        backend.saveRun(run(Instant.now().minus(1, ChronoUnit.DAYS)))
        backend.drain()
        assertEquals(1, backend.fetch().streak.runs)
        // A WorkManager of this test's application, not one left by an earlier test in this process.
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().build()))
        StreakReminder.schedule(context)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // The periodic work's first run starts at once, on WorkManager's threads and the main looper.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (notifications.allNotifications.isEmpty()) Thread.sleep(100)
        }
        val posted = notifications.allNotifications
        assertEquals("Your 1-run streak is at risk", posted.single().extras.getString(Notification.EXTRA_TITLE))
    }
}
