package app.zallenix.sync

import app.zallenix.core.sync.SyncEntry
import app.zallenix.core.sync.SyncTarget
import java.time.Instant

/**
 * What the watch screens show: the chosen watch, the last message, the ledger's
 * entries, and the watches offered for choosing.
 */
data class SyncStatus(
    val enabled: Boolean = false,
    val target: SyncTarget? = null,
    val deviceName: String = "",
    val message: String = "",
    val entries: List<SyncEntry> = emptyList(),
    val folderConnected: Boolean = false,
    val devices: List<SyncDevice> = emptyList(),
    val syncing: Boolean = false,
    val lastSynced: Instant? = null,
)
