package app.zallenix.data

import app.zallenix.core.Run

// Sends each fresh health run and each missing heart rate to the backend, remembering
// every one as sent after it went up.
internal suspend fun AppViewModel.saveHealthRuns(
    runs: List<Run>,
    heartRates: List<Triple<String, Int, Int>>
) {
    for (run in runs) {
        backend.saveRun(runJson(run), "health")
        // A run is marked only after its upload returns, so a failed save leaves it to be sent
        // again.
        healthRunsSent.remember(run.id)
    }
    for ((id, avg, max) in heartRates) {
        backend.heartRate(id, avg, max)
        healthRunsSent.remember("hr:$id")
    }
}
