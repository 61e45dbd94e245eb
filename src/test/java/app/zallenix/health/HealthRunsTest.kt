/*
 * Checks HealthRuns.runs, which collects running sessions from the last 30 days and returns them
 * as runs. It keeps running and treadmill sessions from other apps that last from 2 minutes to 6
 * hours. It leaves out biking, sessions outside that range, and sessions written by the app's own
 * package. Heart rate and distance are attached only when their read permissions are granted. With
 * no session permission, it returns nothing. fill() stores one session for each case, plus
 * heart-rate and distance records that cover only the park run.
 */
package app.zallenix.health

import android.app.Application

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import app.zallenix.stubs.ShadowHealthConnectClient
import app.zallenix.stubs.ShadowHealthConnectClient.Companion.permissions
import app.zallenix.stubs.ShadowHealthConnectClient.Companion.store
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowHealthConnectClient::class])
class HealthRunsTest {
    /**
     * Kept to whole milliseconds, so the exact check on a run's start does not depend on
     * sub-millisecond digits.
     */
    private val now = Instant.now().truncatedTo(ChronoUnit.MILLIS)
    private val start = now.minus(Duration.ofDays(2))
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a session lasting `seconds` from `at`, with `title` as the name a run is reported
     * under.
     */
    private fun session(title: String, seconds: Long, type: Int = ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, at: Instant = start) =
        ExerciseSessionRecord(at, null, at.plusSeconds(seconds), null, Metadata.manualEntry(), type, title, exerciseRoute = null)

    @Before
    fun fill() {
        ShadowHealthConnectClient.reset()
        store(
            session("Park run", 1800),
            session("Treadmill", 120, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL, now.minusSeconds(3600)),
            session("Ride", 1800, ExerciseSessionRecord.EXERCISE_TYPE_BIKING),
            session("Too short", 119),
            session("Too long", 6 * 3600 + 1),
            HeartRateRecord(start, null, start.plusSeconds(1800), null, listOf(
                HeartRateRecord.Sample(start.plusSeconds(60), 140),
                HeartRateRecord.Sample(start.plusSeconds(600), 160),
            ), Metadata.manualEntry()),
            DistanceRecord(start, null, start.plusSeconds(1800), null, Length.meters(5000.0), Metadata.manualEntry()),
        )
        // Stored under the app's own package name, so this session is not returned even though it
        // otherwise qualifies.
        store(session("Recorded by Bao", 1800), from = app.packageName)
    }

    /**
     * The window is the 30 days ending at `now`.
     */
    private fun runs() = runBlocking { HealthRuns(app).runs(now.minus(Duration.ofDays(30)), now) }

    private fun grant(vararg types: kotlin.reflect.KClass<out androidx.health.connect.client.records.Record>) =
        permissions.grantPermissions(types.map { HealthPermission.getReadPermission(it) }.toSet())

    @Test
    fun `other apps' runs of 2 minutes to 6 hours come in with heart rate and distance`() {
        grant(ExerciseSessionRecord::class, HeartRateRecord::class, DistanceRecord::class)
        // Sorted by title so the order of the list does not depend on the order in which sessions
        // were read.
        val runs = runs().sortedBy { it.workout }
        assertEquals(listOf("Park run", "Treadmill"), runs.map { it.workout })
        val run = runs[0]
        assertEquals(start to 1800, run.start to run.seconds)
        assertEquals(5000.0, run.meters, 1e-6)
        assertEquals(150 to 160, run.avgHr to run.maxHr)
        // No heart-rate or distance record overlaps the treadmill session, so both heart-rate
        // values are null and its distance is 0.0 rather than null.
        assertEquals(Triple(null, null, 0.0), Triple(runs[1].avgHr, runs[1].maxHr, runs[1].meters))
    }

    @Test
    fun `runs come without heart rate or distance when only sessions are shared, and not at all without them`() {
        grant(ExerciseSessionRecord::class)
        val run = runs().first { it.workout == "Park run" }
        assertEquals(Triple(null, null, 0.0), Triple(run.avgHr, run.maxHr, run.meters))

        // The grant is replaced outright, so only heart rate stays readable.
        permissions.replaceGrantedPermissions(setOf(HealthPermission.getReadPermission(HeartRateRecord::class)))
        // Without the exercise-session grant, no runs come back at all, even though heart rate is
        // still shared.
        assertEquals(emptyList<Any>(), runs())
    }
}
