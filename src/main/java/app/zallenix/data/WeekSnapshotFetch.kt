/*
 * Fetches the coach snapshot starting from a week's date; any failure becomes null.
 */
package app.zallenix.data

import app.zallenix.backend.CoachSnapshot

import java.time.LocalDate

internal class WeekSnapshotFetch(private val model: AppViewModel, private val week: LocalDate) {
    suspend fun fetch(): CoachSnapshot? {
        return runCatching { model.backend.fetchFrom(week) }.getOrNull()
    }
}
