/*
 * Enumerates the seven states a workout transfer can take.
 */
package app.zallenix.core.sync

enum class TransferState { SUBMITTING, QUEUED, TRANSFERRING, TRANSFERRED, FAILED, UNCERTAIN, CANCELLED }
