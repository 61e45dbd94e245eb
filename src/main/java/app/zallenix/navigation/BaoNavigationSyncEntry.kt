package app.zallenix.navigation

import app.zallenix.core.sync.SyncEntry
import app.zallenix.data.AppViewModel

/**
 * Syncs, first retrying the one entry given.
 */
suspend inline fun baoNavigationSyncEntry(vm: AppViewModel, entry: SyncEntry) { vm.sync.sync(retry = entry) }
