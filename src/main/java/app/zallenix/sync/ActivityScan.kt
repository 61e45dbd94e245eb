package app.zallenix.sync

/**
 * The result of one scan: whether activities remain to be delivered and how
 * many transfers failed.
 */
data class ActivityScan(val remaining: Boolean = false, val failures: Int = 0)
