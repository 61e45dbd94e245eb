/*
 * Stores sync entries, where each put, listing and removal can fail with IOException.
 */
package app.zallenix.core.sync

import java.io.IOException

interface SyncLedger {
    @Throws(IOException::class)
    fun put(entry: SyncEntry)
    @Throws(IOException::class)
    fun entries(): List<SyncEntry>
    @Throws(IOException::class)
    fun remove(entry: SyncEntry)
}
