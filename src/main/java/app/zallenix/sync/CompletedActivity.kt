package app.zallenix.sync

/**
 * One activity a source reports from the watch: its content, or the
 * [error] that kept it from being read.
 */
class CompletedActivity(
    val sourceId: String,
    val contentId: String,
    val bytes: ByteArray?,
    val error: String? = null,
)
