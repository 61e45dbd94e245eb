/*
 * Runs AppViewModel end to end under Robolectric, with the Backend pointed at a test server. It
 * covers sign-in, plan edits, offline and refused writes, paged history, sign-out and account
 * deletion. The model does its IO off the main thread and reports back through its state and
 * callbacks. So the tests idle the main looper in a polling loop until the state or the backend's
 * pending count shows the work is done. signedIn brings a model to a ready account whose plan is
 * built from held answers, and settled waits until the backend has sent everything and the model
 * shows the backend's cache.
 */
package app.zallenix.data

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import app.zallenix.backend.Backend
import app.zallenix.backend.json
import app.zallenix.backend.obj
import app.zallenix.backend.wireJson
import app.zallenix.core.Coach
import app.zallenix.core.Run
import app.zallenix.core.Store
import app.zallenix.core.Units
import app.zallenix.health.HealthRunMemory
import app.zallenix.health.HealthUploadMemory
import app.zallenix.stubs.BackendStandIn
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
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
class AppViewModelTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Field initialisers run in order, so the server is pointed at the context before the backend
     * is fetched.
     */
    private val server = BackendStandIn().also { it.pointAt(context) }
    private val backend = Backend.get(context)

    init {
        // WorkManager does nothing here, so every delivery the tests see comes from the model's own
        // refresh.
        if (!WorkManager.isInitialized()) {
            // WorkManager.initialize throws if called twice in one process, hence the check, and
            // the empty executors never run the tasks they are handed.
            WorkManager.initialize(context, Configuration.Builder().setExecutor {}.setTaskExecutor {}.build())
        }
    }

    @After
    fun stop() = server.close()

    /** Runs the main looper until [done] holds, while the model's IO work goes on in the background. */
    private fun await(what: String, done: () -> Boolean) {
        // Up to 1000 rounds of idling and 10 ms sleeps, about ten seconds, before the test fails.
        repeat(1000) {
            // Idling runs whatever the background work has posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("Timed out waiting for $what")
    }

    /**
     * Turns a callback-style call into a return value by waiting until the callback has fired.
     */
    private fun <T> answer(call: ((T) -> Unit) -> Unit): T {
        var result: Result<T>? = null
        call { result = Result.success(it) }
        await("the answer") { result != null }
        return result!!.getOrThrow()
    }

    /**
     * Onboarding answers with every weekday and a start a week before this week's, so the plan
     * built from them has a session on each day of this week.
     */
    private val answers = obj(
        "ability" to "FIVE".json(), "days" to JsonArray(DayOfWeek.entries.map { it.name.json() }),
        "started" to Coach.weekStart(LocalDate.now()).minusWeeks(1).toString().json(),
    )

    private fun signedIn(): AppViewModel {
        val model = AppViewModel(context)
        model.holdAnswers(answers)
        answer<String?> { model.requestCode(EMAIL, it) }
        answer<String?> { model.verifyCode(EMAIL, server.code(EMAIL)!!, it) }
        // A ready account is not enough: the backend must also have sent every queued write.
        await("the plan") { model.state.value.account == Account.READY && backend.pending == 0 }
        return model
    }

    private fun AppViewModel.settled(what: String, done: (AppState) -> Boolean) =
        await(what) { backend.pending == 0 && state.value.snapshot == backend.cached() && done(state.value) }

    @Test
    fun `a sent code opens the code step, a wrong code says so, the right one signs in with the held answers`() {
        val model = AppViewModel(context)
        await("signed out") { model.state.value.account == Account.SIGNED_OUT }
        model.holdAnswers(answers)
        // Spaces around the address are accepted, and null means no error.
        assertNull(answer<String?> { model.requestCode(" $EMAIL ", it) })
        // A wrong code gives a message and leaves the account signed out.
        assertEquals("That code didn't work. Check it, or send a new one.", answer<String?> { model.verifyCode(EMAIL, "000000x", it) })
        assertEquals(Account.SIGNED_OUT, model.state.value.account)
        assertNull(answer<String?> { model.verifyCode(EMAIL, server.code(EMAIL)!!, it) })
        await("the plan") { model.state.value.account == Account.READY }
        // The held answers became the plan: a session on every day of this week.
        val state = model.state.value
        assertEquals(7, daysFor(state, state.today).count { it.session != null })
    }

    @Test
    fun `a move, a skip and the units switch come back in the plan`() {
        val model = signedIn()
        val monday = Coach.weekStart(model.state.value.today)
        // Moves Monday's session to the last day it may go to, and the message names that day as
        // Sunday.
        val sunday = plannedDay(model.state.value, monday)!!.canMoveTo.last()
        val title = plannedDay(model.state.value, monday)!!.day.session!!.title
        model.move(monday, sunday)
        model.settled("the move") { plannedDay(it, sunday)!!.day.movedFrom == monday }
        assertEquals(title, plannedDay(model.state.value, sunday)!!.day.session!!.title)
        assertEquals("Swapped with Sunday's run", model.state.value.message)

        val today = model.state.value.today
        model.skip(today, true)
        model.settled("the skip") { plannedDay(it, today)!!.day.skipped }

        model.setMiles(true)
        model.settled("the units") { it.profile!!.miles }
        assertTrue(Units.miles)
        model.setMiles(false)
        model.settled("kilometres") { !it.profile!!.miles }
    }

    @Test
    fun `a write made offline waits and is delivered by a later refresh`() {
        val model = signedIn()
        val today = model.state.value.today
        server.online = false
        model.skip(today, true)
        // While the server is unreachable the write is held as one pending change, and the plan
        // shows no skip yet.
        await("offline") { model.state.value.offline && model.state.value.pending == 1 }
        assertFalse(plannedDay(model.state.value, today)!!.day.skipped)
        server.online = true
        // WorkManager runs nothing here, so only this refresh can deliver the held write.
        model.refresh()
        model.settled("the delivery") { !it.offline && plannedDay(it, today)!!.day.skipped }
    }

    @Test
    fun `a refused write is reported by its message`() {
        val model = signedIn()
        // A run dated two days ahead is refused, and nothing reaches the cache.
        model.saveTrackedRun(run(Instant.now().plus(2, ChronoUnit.DAYS)), 3)
        model.settled("the refusal") { it.message == "That run is dated in the future, so it wasn't added" }
        assertTrue(backend.cached()!!.runs.isEmpty())
    }

    @Test
    fun `history pages until the end`() {
        val model = signedIn()
        // Twenty-five starts an hour apart, newest first, in whole seconds.
        val starts = (1..25L).map { Instant.now().minus(it, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS) }
        starts.forEach { backend.saveRun(runJson(run(it))) }
        backend.drain()
        model.loadHistory(true)
        var pages = 1
        await("the first page") { !model.state.value.historyLoading }
        while (model.state.value.historyMore) {
            model.loadHistory()
            await("page ${++pages}") { !model.state.value.historyLoading }
        }
        // The 25 runs take two pages, and the combined history keeps the newest-first order.
        assertEquals(2, pages)
        assertEquals(starts, model.state.value.history.map { it.start })
        // With no more pages, another call starts no loading.
        model.loadHistory()
        assertFalse(model.state.value.historyLoading)
    }

    @Test
    fun `signing out leaves a signed-out app with this phone's data cleared`() {
        val model = signedIn()
        // Local records written just before sign-out, to show that signing out clears them.
        val repository = RunRepository(context)
        repository.saveImported(setOf("fit-1"))
        HealthRunMemory(context).remember("run-1")
        HealthUploadMemory(context).sent(LocalDate.now(), obj("steps" to "1".json()))
        model.signOut()
        signedOut(model)
        assertTrue(repository.imported().isEmpty())
        assertFalse(HealthRunMemory(context).sent("run-1"))
        // changed returning true shows the record of that upload was forgotten.
        assertTrue(HealthUploadMemory(context).changed(LocalDate.now(), obj("steps" to "1".json())))
    }

    @Test
    fun `deleting the account removes it and leaves a signed-out app`() {
        val model = signedIn()
        model.deleteAccount()
        signedOut(model)
        // The account is gone from the server too.
        assertNull(server.user(EMAIL))
    }

    private fun signedOut(model: AppViewModel) {
        await("signed out") { model.state.value.account == Account.SIGNED_OUT && !backend.signedIn }
        assertNull(model.state.value.snapshot)
        // A newly built Backend also finds no cached data.
        assertNull(Backend(context).cached())
        assertEquals(0, backend.pending)
    }

    private fun run(start: Instant) =
        Run("r-$start", start, 1200, 3000.0, null, null, null, null, emptyList(), 1200, 1200, null, emptyList())

    /**
     * Converts the org.json form that Store writes into the kotlinx JsonObject that
     * Backend.saveRun takes.
     */
    private fun runJson(run: Run) = wireJson.parseToJsonElement(Store.runJson(run).toString()) as JsonObject

    private companion object {
        const val EMAIL = "ann@example.com"
    }
}
