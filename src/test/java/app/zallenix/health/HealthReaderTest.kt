/*
 * Checks how HealthReader turns Health Connect records into a HealthSnapshot, with
 * ShadowHealthConnectClient standing in for the client under Robolectric. Before each test, fill()
 * clears the shadow and stores one record of each kind, all dated relative to a single `now`. The
 * test then grants permissions through the shadow's companion and calls read(), which blocks on
 * HealthReader.read. The cases are a full grant, plausibility filtering, a partial grant, no
 * grant, and a grant that changes while a read is running.
 */
package app.zallenix.health

import android.app.Application

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.testing.stubs.Stub
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import app.zallenix.stubs.ShadowHealthConnectClient
import app.zallenix.stubs.ShadowHealthConnectClient.Companion.client
import app.zallenix.stubs.ShadowHealthConnectClient.Companion.permissions
import app.zallenix.stubs.ShadowHealthConnectClient.Companion.store
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowHealthConnectClient::class])
class HealthReaderTest {
    /**
     * Taken once per test instance, since JUnit makes a new instance for each test, so every ago()
     * offset in a test counts from the same instant.
     */
    private val now = Instant.now()
    /**
     * For example, ago(120) is two hours before `now`.
     */
    private fun ago(minutes: Long): Instant = now.minusSeconds(minutes * 60)
    /**
     * A getter, so every read() builds a new HealthReader on the current Robolectric application.
     */
    private val reader get() = HealthReader(RuntimeEnvironment.getApplication())

    @Before
    fun fill() {
        // The shadow's store and grants sit in its companion and would otherwise carry records and
        // permissions over from an earlier test.
        ShadowHealthConnectClient.reset()
        store(
            WeightRecord(ago(120), null, Mass.kilograms(72.4), Metadata.manualEntry()),
            HeightRecord(ago(3000), null, Length.meters(1.8), Metadata.manualEntry()),
            RestingHeartRateRecord(ago(180), null, 54, Metadata.manualEntry()),
            HeartRateVariabilityRmssdRecord(ago(240), null, 45.0, Metadata.manualEntry()),
            SleepSessionRecord(ago(540), null, ago(60), null, Metadata.manualEntry()),
            ExerciseSessionRecord(ago(1800), null, ago(1760), null, Metadata.manualEntry(),
                ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = null),
        )
    }

    /**
     * Blocks the test thread until the suspending read finishes, so assertions see the finished
     * snapshot.
     */
    private fun read() = runBlocking { reader.read() }

    @Test
    fun `with every permission the readings become connected readiness inputs`() {
        permissions.grantPermissions(HealthReader.permissions)
        // The stored sleep runs from 540 to 60 minutes ago, which is 480 minutes. The running
        // session lasts 1800 − 1760 = 40 minutes, which is 2400 seconds. Height is stored as 1.8 m
        // and is expected back as 180.0, so it is reported in centimetres.
        val health = read()
        assertEquals(HealthStatus.CONNECTED, health.status)
        assertEquals(emptyList<String>(), health.errors)
        assertEquals(HealthReader.permissions, health.granted)
        assertEquals(72.4, health.weight!!.value, 1e-9)
        // The records were stored without a `from` package, and the weight's source is expected to
        // start with the shadow's OTHER_APP name.
        assertEquals(ShadowHealthConnectClient.OTHER_APP + "||", health.weight!!.source)
        assertEquals(180.0, health.height!!.value, 1e-9)
        assertEquals(480, health.inputs.sleepDurationMinutes)
        assertEquals(54, health.inputs.restingHrNow)
        // The stored RMSSD is 45.0, and it is expected as the whole number 45.
        assertEquals(45, health.inputs.hrv?.lastNightAverage)
        assertEquals(listOf("Running" to 2400), health.inputs.activities.map { it.sport to it.seconds })
        assertEquals(listOf(54.0), health.restingHistory.map { it.value })
    }

    @Test
    fun `implausible values are dropped before the latest is picked`() {
        permissions.grantPermissions(HealthReader.permissions)
        // These records are 30 minutes old, newer than the ones from fill(). If they were not
        // filtered out, they would be picked as the latest. The older 72.4 kg, 180 cm and 54 bpm
        // still winning shows that 20 kg, 2.5 m and 22 bpm are dropped.
        store(
            WeightRecord(ago(30), null, Mass.kilograms(20.0), Metadata.manualEntry()),
            HeightRecord(ago(30), null, Length.meters(2.5), Metadata.manualEntry()),
            RestingHeartRateRecord(ago(30), null, 22, Metadata.manualEntry()),
        )
        val health = read()
        assertEquals(72.4, health.weight!!.value, 1e-9)
        assertEquals(180.0, health.height!!.value, 1e-9)
        assertEquals(54, health.inputs.restingHrNow)
        // The dropped 22 bpm is also missing from the history, not only from the current value.
        assertEquals(listOf(54.0), health.restingHistory.map { it.value })
    }

    @Test
    fun `a partial grant reads what is shared and names the rest`() {
        // Only sleep and resting heart rate are shared. Weight, height, HRV and exercise are left
        // ungranted.
        permissions.grantPermissions(setOf(
            HealthPermission.getReadPermission(SleepSessionRecord::class),
            HealthPermission.getReadPermission(RestingHeartRateRecord::class),
        ))
        val health = read()
        assertEquals(HealthStatus.PARTIAL, health.status)
        // All four unshared kinds are named in a single message, in this order.
        assertEquals(listOf("Not shared: weight, height, HRV, workouts."), health.errors)
        assertEquals(54, health.inputs.restingHrNow)
        assertNull(health.weight)
        // Without the exercise grant, activities are marked unavailable rather than just empty.
        assertFalse(health.inputs.activitiesAvailable)
    }

    @Test
    fun `nothing granted reads as disconnected`() {
        // With no grant at all, the whole snapshot equals a default one with only the status set:
        // no errors, values or history.
        assertEquals(HealthSnapshot(HealthStatus.DISCONNECTED), read())
    }

    @Test
    fun `a permission revoked during the read discards everything read`() {
        permissions.grantPermissions(HealthReader.permissions)
        // The first read revokes workouts, then the fake reads on as usual.
        client.overrides.readRecords = object : Stub<ReadRecordsRequest<*>, ReadRecordsResponse<*>> {
            override fun next(request: ReadRecordsRequest<*>): ReadRecordsResponse<*> {
                permissions.revokePermission(HealthPermission.getReadPermission(ExerciseSessionRecord::class))
                // The override is cleared before the nested read. That nested call then reaches
                // the shadow's normal readRecords instead of coming back into this stub over and
                // over.
                client.overrides.readRecords = null
                @Suppress("UNCHECKED_CAST")
                return runBlocking { client.readRecords(request as ReadRecordsRequest<Record>) }
            }
        }
        // Every read still returns its records, yet the result is a disconnected snapshot holding
        // one message. Anything read before the grant changed is thrown away.
        assertEquals(
            HealthSnapshot(HealthStatus.DISCONNECTED, errors = listOf("Permissions changed. Refresh to reconnect.")),
            read(),
        )
    }
}
