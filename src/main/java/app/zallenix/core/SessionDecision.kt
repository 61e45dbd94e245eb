package app.zallenix.core

/**
 * The session to run today, the original it came from, whether it was
 * adjusted and why.
 */
data class SessionDecision(
    val original: Session,
    val session: Session,
    val adjusted: Boolean,
    val reason: String?,
)
