package app.zallenix.core

/**
 * How a finished run relates to the session the plan asked for.
 */
enum class CompletionCorrection { COMPLETED_AS_PLANNED, DID_NOT_COMPLETE }
