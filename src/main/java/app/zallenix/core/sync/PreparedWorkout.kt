/*
 * Holds a workout's raw bytes together with its remote key and date.
 */
package app.zallenix.core.sync

import java.time.LocalDate

data class PreparedWorkout(val remoteKey: String, val date: LocalDate, val bytes: ByteArray)
