// Stand-in for the Health Connect system service, which these machines lack (under Robolectric
// HealthConnectClient.getSdkStatus says unavailable). A Robolectric shadow of
// HealthConnectClient's companion reports Health Connect available and hands the app one
// FakeHealthConnectClient (androidx.health.connect:connect-testing): records are stored and read
// for real, permissions are granted through its FakePermissionController, and the aggregates the
// app asks for (heart-rate average/maximum/minimum, total distance) are computed from the stored
// records. Register with @Config(shadows = [ShadowHealthConnectClient::class]).
package app.zallenix.stubs

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.testing.AggregationResult
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.testing.stubs.Stub
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Length
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion")
class ShadowHealthConnectClient {

    /**
     * Always reports SDK_AVAILABLE and ignores both arguments, unlike the library, which reports
     * Health Connect as unavailable, or as needing a provider update, when the provider is missing
     * or too old.
     */
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int = HealthConnectClient.SDK_AVAILABLE

    /**
     * Ignores the context and provider package and hands out the one shared fake, which only
     * reset() replaces. The library builds a client for the given context instead, and throws
     * IllegalStateException when Health Connect is not available.
     */
    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient = client

    companion object {
        /** The package other apps' records are written under unless told otherwise. */
        const val OTHER_APP = "com.example.watch"

        lateinit var permissions: FakePermissionController
            private set
        lateinit var client: FakeHealthConnectClient
            private set

        init { reset() }

        /** A fresh, empty store with nothing granted. */
        fun reset() {
            permissions = FakePermissionController(grantAll = false)
            client = FakeHealthConnectClient(OTHER_APP, permissionController = permissions)
            client.overrides.aggregate = object : Stub<AggregateRequest, AggregationResult> {
                override fun next(request: AggregateRequest) = runBlocking { aggregate(request) }
            }
        }

        /** Stores the records as written by the app [from]. */
        fun store(vararg records: Record, from: String = OTHER_APP) = runBlocking {
            client.setPackageName(from)
            try { client.insertRecords(records.toList()) } finally { client.setPackageName(OTHER_APP) }
        }

        private suspend fun aggregate(request: AggregateRequest): AggregationResult {
            // AggregateRequest keeps its metrics and range internal to the library.
            @Suppress("UNCHECKED_CAST")
            val metrics = internal(request, "getMetrics") as Set<AggregateMetric<*>>
            val range = internal(request, "getTimeRangeFilter") as TimeRangeFilter
            val start = range.startTime ?: Instant.MIN
            val end = range.endTime ?: Instant.MAX
            val values = mutableMapOf<AggregateMetric<Any>, Any>()
            val origins = mutableSetOf<DataOrigin>()
            // The fake reads only records lying wholly inside a range; Health Connect aggregates
            // every record overlapping it, so everything is read and cut to the range here.
            val everything = TimeRangeFilter.between(Instant.EPOCH, Instant.parse("9999-01-01T00:00:00Z"))
            val heart = listOf(HeartRateRecord.BPM_AVG, HeartRateRecord.BPM_MAX, HeartRateRecord.BPM_MIN)
            if (metrics.any { it in heart }) {
                val records = client.readRecords(ReadRecordsRequest(HeartRateRecord::class, everything)).records
                val samples = records.flatMap { record ->
                    record.samples.filter { it.time >= start && it.time < end }.map { record to it.beatsPerMinute }
                }
                if (samples.isNotEmpty()) {
                    val bpm = samples.map { it.second }
                    origins += samples.map { it.first.metadata.dataOrigin }
                    put(values, metrics, HeartRateRecord.BPM_AVG, Math.round(bpm.average()))
                    put(values, metrics, HeartRateRecord.BPM_MAX, bpm.max())
                    put(values, metrics, HeartRateRecord.BPM_MIN, bpm.min())
                }
            }
            if (DistanceRecord.DISTANCE_TOTAL in metrics) {
                val records = client.readRecords(ReadRecordsRequest(DistanceRecord::class, everything)).records
                // A record reaching past the range counts in proportion to its time inside it.
                val parts = records.mapNotNull { record ->
                    val inside = Duration.between(maxOf(record.startTime, start), minOf(record.endTime, end))
                    val whole = Duration.between(record.startTime, record.endTime)
                    when {
                        record.endTime < start || record.startTime >= end -> null
                        whole.isZero -> record to record.distance.inMeters
                        else -> record to record.distance.inMeters * inside.toMillis() / whole.toMillis()
                    }
                }
                if (parts.isNotEmpty()) {
                    origins += parts.map { it.first.metadata.dataOrigin }
                    put(values, metrics, DistanceRecord.DISTANCE_TOTAL, Length.meters(parts.sumOf { it.second }))
                }
            }
            val known = heart + DistanceRecord.DISTANCE_TOTAL
            // Asking for any metric other than average, maximum or minimum heart rate or total
            // distance throws IllegalStateException here, whereas Health Connect aggregates its
            // other metrics too.
            metrics.firstOrNull { it !in known }?.let { error("The Health Connect stand-in doesn't aggregate $it") }
            return AggregationResult(origins, values)
        }

        @Suppress("UNCHECKED_CAST")
        private fun put(values: MutableMap<AggregateMetric<Any>, Any>, asked: Set<AggregateMetric<*>>, metric: AggregateMetric<*>, value: Any) {
            if (metric in asked) values[metric as AggregateMetric<Any>] = value
        }

        private fun internal(request: AggregateRequest, getter: String): Any? =
            AggregateRequest::class.java.methods.first { it.name.startsWith("$getter\$") }.invoke(request)
    }
}
