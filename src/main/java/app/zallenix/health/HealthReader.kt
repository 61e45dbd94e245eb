/*
 * Builds a HealthSnapshot from the user's Health Connect data. It checks that the SDK is
 * available, keeps only the granted permissions that appear in the companion set, and pages
 * through weight, height, resting heart rate, HRV, sleep and exercise records over fixed look-back
 * windows. Each read that fails or is not shared adds a line to a shared notes list, and any note
 * turns the status from CONNECTED into PARTIAL. Permissions are checked again after all reads, and
 * if any were revoked the snapshot is returned with none of the values read. HealthMapping.inputs
 * then turns sleep, heart and workout data into estimate inputs.
 */
package app.zallenix.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import app.zallenix.core.ReadinessActivity
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.reflect.KClass

/**
 * Reads Health Connect. It never writes or transmits any of the data it reads.
 */
class HealthReader(private val context: Context) {

    /**
     * runCatching turns any exception from getSdkStatus into UNAVAILABLE, so callers only ever see
     * one of the three statuses.
     */
    fun availability(): HealthStatus = runCatching {
        when (HealthConnectClient.getSdkStatus(context)) {
            HealthConnectClient.SDK_AVAILABLE -> HealthStatus.AVAILABLE
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED ->
                HealthStatus.UPDATE_REQUIRED
            else -> HealthStatus.UNAVAILABLE
        }
    }.getOrDefault(HealthStatus.UNAVAILABLE)

    /**
     * Reads only recorded facts. Per-record sources are kept alongside each value.
     */
    suspend fun read(): HealthSnapshot {
        val status = availability()
        if (status != HealthStatus.AVAILABLE) {
            return HealthSnapshot(status)
        }

        val client = HealthConnectClient.getOrCreate(context)
        // Grants outside the companion set are dropped by the intersection, and an empty result
        // returns DISCONNECTED before any record is read.
        val granted = client.permissionController.getGrantedPermissions()
            .intersect(permissions)
        if (granted.isEmpty()) return HealthSnapshot(HealthStatus.DISCONNECTED)

        val now = Instant.now()
        val notes = mutableListOf<String>()

        // Out-of-range weights are removed before latest picks the newest one, so a 25 kg entry
        // from today is skipped and an older 80 kg entry is reported instead.
        val weight = latest(now, client.readRecords(granted, now, notes, WeightRecord::class, 28, "Weight")
            .map { HealthValue(it.time, it.weight.inKilograms, it.sourceKey()) }
            .filter { it.value in 30.0..400.0 })

        // Meters are converted to centimetres before the range check, so 1.75 m becomes 175.0 and
        // is kept.
        val heightCm = latest(now, client.readRecords(granted, now, notes, HeightRecord::class, 28, "Height")
            .map { HealthValue(it.time, it.height.inMeters * 100.0, it.sourceKey()) }
            .filter { it.value in 100.0..230.0 })

        // The whole 25–220 bpm list is kept for HealthMapping, while restingHistory is later
        // narrowed to 30–120.
        val restingHeartRate = client.readRecords(
            granted, now, notes, RestingHeartRateRecord::class, 28, "Resting heart rate",
        ).map { record -> HealthValue(record.time, record.beatsPerMinute.toDouble(), record.sourceKey()) }
            .filter { it.value in 25.0..220.0 }

        // No range filter is applied here, so HealthMapping receives every HRV value, and only
        // hrvHistory is limited to 1–300 ms.
        val hrv = client.readRecords(
            granted, now, notes, HeartRateVariabilityRmssdRecord::class, 28, "HRV",
        ).map { HealthValue(it.time, it.heartRateVariabilityMillis, it.sourceKey()) }

        val sleepStages = setOf(
            SleepSessionRecord.STAGE_TYPE_LIGHT,
            SleepSessionRecord.STAGE_TYPE_DEEP,
            SleepSessionRecord.STAGE_TYPE_REM,
            SleepSessionRecord.STAGE_TYPE_SLEEPING,
        )
        // Each SleepWindow gets the intervals of the asleep stages, a flag saying whether the
        // session has any stages at all, and every stage interval that is not unknown, which
        // includes awake periods.
        val sleepSessions = client.readRecords(
            granted, now, notes, SleepSessionRecord::class, 3, "Sleep",
        ).map { record ->
            SleepWindow(
                record.startTime,
                record.endTime,
                record.sourceKey(),
                record.stages.filter { it.stage in sleepStages }
                    .map { it.startTime to it.endTime },
                record.stages.isNotEmpty(),
                record.stages
                    .filter { it.stage != SleepSessionRecord.STAGE_TYPE_UNKNOWN }
                    .map { it.startTime to it.endTime },
            )
        }

        // Sessions whose end is after now are dropped. Durations are clamped to 0–172800 seconds,
        // so a 90-minute walk gives 5400.
        val activities = client.readRecords(
            granted, now, notes, ExerciseSessionRecord::class, 3, "Exercise sessions",
        ).filter { !it.endTime.isAfter(now) }
            .map { record ->
                val kind = when (record.exerciseType) {
                    /**
                     * Any exercise type not listed here is labelled "Exercise".
                     */
                    ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "Walking"
                    ExerciseSessionRecord.EXERCISE_TYPE_RUNNING -> "Running"
                    ExerciseSessionRecord.EXERCISE_TYPE_BIKING -> "Cycling"
                    ExerciseSessionRecord.EXERCISE_TYPE_HIKING -> "Hiking"
                    else -> "Exercise"
                }
                ReadinessActivity(
                    start = record.startTime,
                    seconds = Duration.between(record.startTime, record.endTime).seconds
                        .coerceIn(0L, 48L * 3600).toInt(),
                    sport = kind,
                )
            }

        // Permissions can be revoked during the async reads. Never expose or aggregate
        // stale values from a now-disconnected state.
        if (!client.permissionController.getGrantedPermissions().containsAll(granted)) {
            // This snapshot carries only the status and message, and drops every value read above.
            return HealthSnapshot(
                status = HealthStatus.DISCONNECTED,
                errors = listOf("Permissions changed. Refresh to reconnect."),
            )
        }

        val exerciseGranted = granted.contains(
            HealthPermission.getReadPermission(ExerciseSessionRecord::class))
        // Workouts count as read only when the permission is held and the read didn't fail.
        val exerciseRead = exerciseGranted && notes.none { it.startsWith("Exercise") }
        val inputs = HealthMapping.inputs(
            sleepSessions,
            restingHeartRate,
            hrv,
            activities,
            exerciseRead,
            now,
        )
        // A sleep time with no duration adds a note, which also makes the final status PARTIAL.
        if (inputs.sleepAt != null && inputs.sleepDurationMinutes == null) {
            notes += "Sleep stages are incomplete; sleep isn't included in today's estimate."
        }

        // Missing permission strings are named by substring. Strings that match none of these
        // checks, such as the heart-rate and distance permissions, return null and produce no
        // note.
        val missing = (permissions - granted).mapNotNull {
            when {
                it.contains("SLEEP") -> "sleep"
                it.contains("RESTING_HEART_RATE") -> "resting heart rate"
                it.contains("HEART_RATE_VARIABILITY") -> "HRV"
                it.contains("EXERCISE") -> "workouts"
                it.contains("WEIGHT") -> "weight"
                it.contains("HEIGHT") -> "height"
                else -> null
            }
        }
        // Any missing permission from the companion set that maps to a name makes the status
        // PARTIAL, even when every read succeeded.
        if (missing.isNotEmpty()) notes += "Not shared: ${missing.joinToString()}."

        // restingHeartRate is the newest entry by timestamp without the not-after-now check that
        // the two history lists apply.
        return HealthSnapshot(
            status = if (notes.isEmpty()) HealthStatus.CONNECTED else HealthStatus.PARTIAL,
            granted = granted,
            updatedAt = now,
            inputs = inputs,
            weight = weight,
            height = heightCm,
            errors = notes,
            restingHeartRate = restingHeartRate.maxByOrNull { it.at },
            restingHistory = restingHeartRate.filter { it.value in 30.0..120.0 && !it.at.isAfter(now) },
            hrvHistory = hrv.filter { it.value in 1.0..300.0 && !it.at.isAfter(now) },
        )
    }

    /**
     * Returns an empty list with no note when the permission is not granted. Otherwise it reads
     * pages of up to 500 records over the last days × 86400 seconds. Needing a 21st page throws
     * inside the try, so that record type is noted as unreadable and returns nothing.
     */
    private suspend fun <T : Record> HealthConnectClient.readRecords(
        granted: Set<String>,
        now: Instant,
        notes: MutableList<String>,
        type: KClass<T>,
        days: Long,
        label: String,
    ): List<T> {
        val permission = HealthPermission.getReadPermission(type)
        if (permission !in granted) return emptyList()
        try {
            val output = mutableListOf<T>()
            var pageToken: String? = null
            var pages = 0
            do {
                val page = readRecords(ReadRecordsRequest(
                    type,
                    TimeRangeFilter.between(now.minusSeconds(days * 86_400), now),
                    pageSize = 500,
                    pageToken = pageToken,
                ))
                output += page.records
                pageToken = page.pageToken
                pages++
                if (pages > 20) error("Too many records")
            } while (pageToken != null)
            return output
        } catch (unavailable: Exception) {
            // Cancellation is rethrown so that a cancelled coroutine stops instead of being
            // recorded as a failed read.
            if (unavailable is CancellationException) throw unavailable
            notes += label + " could not be read"
            return emptyList()
        }
    }

    /**
     * Entries timestamped after now are ignored, and an empty list gives null.
     */
    private fun latest(
        now: Instant,
        values: List<HealthValue>,
    ): HealthValue? = values
        .filter { !it.at.isAfter(now) }
        .maxByOrNull { it.at }

    /**
     * Builds a key of the form package|manufacturer|model. When the record has no device both
     * device parts are empty, giving for example "pkg||".
     */
    private fun Record.sourceKey(): String =
        metadata.dataOrigin.packageName + "|" + (metadata.device?.manufacturer ?: "") + "|" +
            (metadata.device?.model ?: "")

    companion object {
        // Read permissions for eight record types. Heart rate and distance are included here and
        // count toward granted, but no records of those types are read in this class.
        val permissions: Set<String> = setOf(
            WeightRecord::class, HeightRecord::class, RestingHeartRateRecord::class,
            HeartRateVariabilityRmssdRecord::class, SleepSessionRecord::class,
            ExerciseSessionRecord::class, HeartRateRecord::class, DistanceRecord::class,
        ).map { HealthPermission.getReadPermission(it) }.toSet()
    }
}
