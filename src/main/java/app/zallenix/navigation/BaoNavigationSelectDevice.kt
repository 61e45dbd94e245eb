/*
 * Inline helper that passes the given SyncDevice unchanged to select on the view model's sync.
 */
package app.zallenix.navigation

import app.zallenix.data.AppViewModel
import app.zallenix.sync.SyncDevice

suspend inline fun baoNavigationSelectDevice(vm: AppViewModel, device: SyncDevice) {
    vm.sync.select(device)
}
