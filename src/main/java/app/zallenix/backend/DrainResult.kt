package app.zallenix.backend

/**
 * OutboxWorker reports dropped codes even when stopped is true, and then retries.
 */
data class DrainResult(
    /** Writes delivered. */
    val sent: Int,
    /** Error codes of the writes the server refused and that were dropped. */
    val dropped: List<String>,
    /** The drain stopped mid-way; retry later. */
    val stopped: Boolean,
)
