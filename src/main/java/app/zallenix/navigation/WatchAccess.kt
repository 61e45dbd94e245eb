package app.zallenix.navigation

import app.zallenix.data.AppViewModel

/** Asks the sync to approve access for Gadgetbridge. */
suspend fun watchAccess(vm: AppViewModel) {
    // Any value returned by approved is discarded.
    vm.sync.approved("gadgetbridge")
}
