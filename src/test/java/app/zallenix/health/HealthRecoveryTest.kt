/*
 * Runs a signed-in AppViewModel end to end against a BackendStandIn server and the shadow Health
 * Connect client. It checks four things: each day's readings are posted once; a raised resting
 * pulse and a short night lead to a recovery decision; a second refresh on the same day posts
 * nothing more; and a recovery choice can be taken and then undone. Waiting is done by polling:
 * each round idles the main looper and sleeps, because the backend answers on other threads.
 * Before it asserts, settled() also waits until the model's snapshot matches the backend's cache
 * and no commands are pending.
 */
package app.zallenix.health

import android.app.Application
import android.os.Looper
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import app.zallenix.backend.Backend
import app.zallenix.backend.json
import app.zallenix.backend.obj
import app.zallenix.core.Coach
import app.zallenix.data.Account
import app.zallenix.data.AppState
import app.zallenix.data.AppViewModel
import app.zallenix.data.recoveryDecision
import app.zallenix.stubs.BackendStandIn
import app.zallenix.stubs.ShadowHealthConnectClient
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowHealthConnectClient::class])
class HealthRecoveryTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Property initialisers run in order, so the server is pointed at before `backend` is
     * obtained.
     */
    private val server = BackendStandIn().also { it.pointAt(context) }
    private val backend = Backend.get(context)

    init {
        // WorkManager is process-wide, and initialize throws when it is already set up. Later test
        // instances therefore keep the first configuration.
        if (!WorkManager.isInitialized()) {
            // Both executors throw away every task handed to them, so queued work never runs
            // during these tests.
            WorkManager.initialize(context, Configuration.Builder().setExecutor {}.setTaskExecutor {}.build())
        }
    }

    @After
    fun stop() = server.close()

    /**
     * Tries up to 1000 rounds, each with a 10 ms sleep plus a looper idle, so about ten seconds or
     * more before it fails with the name of what it waited for.
     */
    private fun await(what: String, done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("Timed out waiting for $what")
    }

    /**
     * A condition alone could hold while a command is still in flight. These extra checks make
     * sure assertions only see state once the backend and the model agree.
     */
    private fun AppViewModel.settled(what: String, done: (AppState) -> Boolean) =
        await(what) { backend.pending == 0 && state.value.snapshot == backend.cached() && done(state.value) }

    private fun signedIn(): AppViewModel {
        val model = AppViewModel(context)
        // The held answers pick all seven days and a start one week before this week's start, so
        // the plan is already running.
        model.holdAnswers(obj(
            "ability" to "FIVE".json(), "days" to JsonArray(DayOfWeek.entries.map { it.name.json() }),
            "started" to Coach.weekStart(LocalDate.now()).minusWeeks(1).toString().json(),
        ))
        var sent = false
        model.requestCode(EMAIL) { sent = true }
        await("the code") { sent }
        var verified = false
        // Uses the code the server issued for this address, read straight from the server.
        model.verifyCode(EMAIL, server.code(EMAIL)!!) { verified = true }
        await("the plan") { verified && model.state.value.account == Account.READY && backend.pending == 0 }
        return model
    }

    /**
     * Counts the health POSTs the server has logged so far.
     */
    private fun healthPosts() = server.log.count { it.startsWith("POST /functions/v1/health") }

    @Test
    fun `readings go up once a day and a recovery offer can be taken and undone`() {
        val now = Instant.now()
        ShadowHealthConnectClient.reset()
        ShadowHealthConnectClient.permissions.grantPermissions(HealthReader.permissions)
        // Four earlier days at 54 bpm make the usual pulse; today's 66 and a 5-hour night are both off.
        ShadowHealthConnectClient.store(
            *(1..4L).map { RestingHeartRateRecord(now.minus(Duration.ofDays(it)), null, 54, Metadata.manualEntry()) }.toTypedArray(),
            RestingHeartRateRecord(now.minusSeconds(3600), null, 66, Metadata.manualEntry()),
            SleepSessionRecord(now.minusSeconds(6 * 3600), null, now.minusSeconds(3600), null, Metadata.manualEntry()),
        )
        val model = signedIn()
        model.healthPermissionResult(HealthReader.permissions)
        model.settled("the readiness") { it.health.status == HealthStatus.CONNECTED && recoveryDecision(it) != null }
        val posts = healthPosts()
        // One post per day that has readings: four earlier days and today, so five.
        assertEquals(5, posts)
        // The second recovery reading carries the pulse note, because 66 is above the usual 54.
        assertEquals("Above your usual pulse", recoveryReadings(model.state.value)[1].note)
        assertTrue(recoveryDecision(model.state.value)!!.adjusted)

        // Forces another read on the same day.
        model.refreshHealth(true)
        model.settled("the second read") { !it.healthRefreshing }
        // The count stays the same, so readings for a day that was already posted are not sent
        // again.
        assertEquals(posts, healthPosts())

        model.chooseRecovery(true)
        // Taking the offer swaps in the easier session, which shows up as a recovery choice on the
        // state.
        model.settled("the easier session") { it.hasRecoveryChoice() }
        model.chooseRecovery(false)
        model.settled("the original session") { !it.hasRecoveryChoice() }
        // After undoing, today is still listed in the readiness overrides, so the decision itself
        // is kept even though the original session is back.
        assertTrue(model.state.value.today in model.state.value.changes.readinessOverrides)
    }

    private companion object {
        const val EMAIL = "hana@example.com"
    }
}
