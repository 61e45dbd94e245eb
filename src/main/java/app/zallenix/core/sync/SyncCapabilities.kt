/*
 * Declares which sync operations a remote offers.
 */
package app.zallenix.core.sync

/**
 * Only uploadWorkouts must be given; every other capability defaults to false.
 */
data class SyncCapabilities(
    val uploadWorkouts: Boolean,
    val scheduleWorkouts: Boolean = false,
    val deleteWorkouts: Boolean = false,
    val cancelQueued: Boolean = false,
    val importActivities: Boolean = false,
)
