package app.zallenix.data

import app.zallenix.health.HealthSnapshot
import app.zallenix.health.HealthStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

// Bounded Health Connect read for the Refresh path. A timeout or a failed read
// yields an error snapshot with a notice. CancellationException is rethrown so
// structured cancellation is preserved.
suspend fun AppViewModel.readHealthWithTimeout(): HealthSnapshot {
    // TimeoutCancellationException is a CancellationException, so it must be caught before the
    // rethrow below, or timeouts would propagate instead of yielding a snapshot.
    return try {
        // 20_000L is in milliseconds, so the read stops after 20 seconds.
        withTimeout(20_000L) { readHealthSnapshot() }
    } catch (e: TimeoutCancellationException) {
        HealthSnapshot(
            status = HealthStatus.ERROR,
            errors = listOf("Health Connect took too long. Try refreshing."),
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        HealthSnapshot(
            status = HealthStatus.ERROR,
            errors = listOf("Health Connect couldn't be read. Your saved plan is unchanged."),
        )
    }
}
