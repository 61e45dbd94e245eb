package app.zallenix.navigation

import app.zallenix.data.AppViewModel

/** Lists the watches Gadgetbridge has approved for Bao. */
suspend fun watchAccess(vm: AppViewModel) {
    // Any value returned by approved is discarded.
    vm.sync.approved("gadgetbridge")
}
