package app.zallenix.navigation

import app.zallenix.data.AppViewModel

/**
 * Syncs the whole plan, unlike the single-entry sync variant.
 */
suspend inline fun baoNavigationSyncAll(vm: AppViewModel) { vm.sync.sync() }
