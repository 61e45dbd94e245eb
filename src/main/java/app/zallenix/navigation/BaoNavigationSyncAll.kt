package app.zallenix.navigation

import app.zallenix.data.AppViewModel

/**
 * Syncs with confirmReplace set to true, unlike the single-entry sync variant.
 */
suspend inline fun baoNavigationSyncAll(vm: AppViewModel) { vm.sync.sync(confirmReplace = true) }
