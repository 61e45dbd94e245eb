package app.zallenix.sync

/**
 * Where completed activities appear.
 */
interface ActivitySource {
    /**
     * Deliver activities whose source ids are not in [known], each one
     * handed to [accept], and report how the scan went.
     */
    suspend fun scan(
        known: Set<String>,
        accept: suspend (CompletedActivity) -> Unit,
    ): ActivityScan
}
