/*
 * Turns Health Connect exercise sessions into Run values. runs() reads sessions in a time window
 * and filters them. For each session it keeps, it calls heartRate and distance to aggregate over
 * that session's own start and end. Each of the three reads first checks its own read permission
 * through allowed. A missing grant gives an empty list, null heart rates or zero meters instead of
 * a request. One lazily created client serves every call.
 */
package app.zallenix.health

import android.content.Context

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter

import app.zallenix.core.Run

import java.time.Duration
import java.time.Instant

import kotlin.reflect.KClass

/**
 * Reads running sessions recorded by other apps out of Health Connect, with their heart rate and
 * distance. Returns nothing rather than guessing when read permission hasn't been granted.
 */
class HealthRuns(private val context: Context) {

    /**
     * Created on first access and reused afterwards, so constructing HealthRuns does not touch
     * Health Connect.
     */
    private val client by lazy { HealthConnectClient.getOrCreate(context) }

    /**
     * Fetches the whole granted set on every call, so each kept session costs two more permission
     * queries, one in heartRate and one in distance.
     */
    private suspend fun allowed(type: KClass<out Record>): Boolean =
        client.permissionController.getGrantedPermissions()
            .contains(HealthPermission.getReadPermission(type))

    /**
     * Runs between `since` and `now`. Empty when nothing is granted — the empty state the UI
     * already copes with, not an error.
     */
    suspend fun runs(since: Instant, now: Instant = Instant.now()): List<Run> {
        // Checked on each call, so a grant given or revoked in the meantime shows up on the next
        // call.
        if (!allowed(ExerciseSessionRecord::class)) return emptyList()
        val resp = client.readRecords(
            ReadRecordsRequest(
                ExerciseSessionRecord::class,
                TimeRangeFilter.between(since, now),
                pageSize = 200,
            )
        )
        // Skips sessions this app wrote itself, and keeps only sessions from 2 minutes to 6 hours.
        return resp.records
            .filter { it.exerciseType in RUNNING }
            .filter { it.metadata.dataOrigin.packageName != context.packageName }
            .filter { Duration.between(it.startTime, it.endTime).seconds in 120..21600 }
            .map { s ->
                val secs = Duration.between(s.startTime, s.endTime).seconds.toInt()
                // Aggregates every heart-rate sample inside the session window, whatever its
                // source, so a 30-minute run gets its average and peak from those 30 minutes only.
                val (avg, max) = heartRate(s.startTime, s.endTime)
                Run(
                    id = "hc-${s.metadata.id}",
                    start = s.startTime,
                    seconds = secs,
                    meters = distance(s.startTime, s.endTime),
                    avgHr = avg,
                    maxHr = max,
                    null,
                    s.title,
                    emptyList(),
                    0,
                    0,
                    null,
                    emptyList(),
                )
            }
    }

    suspend fun heartRate(start: Instant, end: Instant): Pair<Int?, Int?> {
        if (!allowed(HeartRateRecord::class)) return null to null
        val agg = client.aggregate(
            AggregateRequest(
                setOf(HeartRateRecord.BPM_AVG, HeartRateRecord.BPM_MAX),
                TimeRangeFilter.between(start, end),
            )
        )
        // Either metric is absent when the window has no samples, and each one stays null
        // independently.
        return agg[HeartRateRecord.BPM_AVG]?.toInt() to agg[HeartRateRecord.BPM_MAX]?.toInt()
    }

    private suspend fun distance(start: Instant, end: Instant): Double {
        if (!allowed(DistanceRecord::class)) return 0.0
        val agg = client.aggregate(
            AggregateRequest(
                setOf(DistanceRecord.DISTANCE_TOTAL),
                TimeRangeFilter.between(start, end),
            )
        )
        // A window with no distance records gives 0.0, the same as a missing grant.
        return agg[DistanceRecord.DISTANCE_TOTAL]?.inMeters ?: 0.0
    }

    private companion object {
        /**
         * Outdoor and treadmill runs both count as running.
         */
        val RUNNING = setOf(ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL)
    }
}
