package app.zallenix.data

import app.zallenix.backend.CoachSnapshot
import app.zallenix.core.Run

import java.time.Duration
import java.time.Instant

// Collects the health runs of the last 30 days that were not sent yet, and the average and maximum
// heart rate for phone-recorded runs that lack one. Any failure yields two empty lists.
internal suspend fun AppViewModel.fetchHealthRuns(snapshot: CoachSnapshot): Pair<List<Run>, List<Triple<String, Int, Int>>> {
    return try {
        val since = Instant.now().minus(Duration.ofDays(30))
        val unsent = healthRuns.runs(since).filterNot { healthRunsSent.sent(it.id) }
        val missingHr = snapshot.runs.filter {
            // Only phone-recorded runs without a heart rate qualify. The "hr:" prefix keeps these
            // marks apart from run ids in the same sent set.
            it.id.startsWith("phone-") && it.avgHr == null && !healthRunsSent.sent("hr:${it.id}")
        }
        val heartRates = missingHr.mapNotNull { run ->
            val (avg, max) = healthRuns.heartRate(run.start, run.start.plusSeconds(run.seconds.toLong()))
            // A pair is kept only when both exist and the maximum is not below the average.
            if (avg != null && max != null && max >= avg) Triple(run.id, avg, max) else null
        }
        unsent to heartRates
    } catch (_: Throwable) {
        emptyList<Run>() to emptyList<Triple<String, Int, Int>>()
    }
}
