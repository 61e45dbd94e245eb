/*
 * Pairs a transfer state with an error message that is empty by default.
 */
package app.zallenix.core.sync

data class TransferResult(val state: TransferState, val error: String = "")
