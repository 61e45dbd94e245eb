/*
 * Inline helper that only calls forgetFolder on the view model's sync.
 */
package app.zallenix.navigation

import app.zallenix.data.AppViewModel

suspend inline fun baoNavigationForgetFolder(vm: AppViewModel) { vm.sync.forgetFolder() }
