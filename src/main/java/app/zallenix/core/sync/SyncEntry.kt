/*
 * One ledger row: a workout's transfer to a target, with request, hash and state.
 */
package app.zallenix.core.sync

import java.time.LocalDate

/**
 * error and note default to empty strings when omitted.
 */
data class SyncEntry(
    val target: String,
    val remoteKey: String,
    val date: LocalDate,
    val request: String,
    val hash: String,
    val state: TransferState,
    val error: String = "",
    val note: String = "",
)
