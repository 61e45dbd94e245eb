/*
 * Inline helper that only calls disable on the view model's sync.
 */
package app.zallenix.navigation

import app.zallenix.data.AppViewModel

suspend inline fun baoNavigationDisableSync(vm: AppViewModel) { vm.sync.disable() }
