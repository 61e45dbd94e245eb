package app.zallenix.navigation

import app.zallenix.core.sync.SyncEntry
import app.zallenix.data.AppViewModel

/**
 * Syncs one entry by name without passing confirmReplace.
 */
suspend inline fun baoNavigationSyncEntry(vm: AppViewModel, entry: SyncEntry) { vm.sync.sync(entry = entry) }
