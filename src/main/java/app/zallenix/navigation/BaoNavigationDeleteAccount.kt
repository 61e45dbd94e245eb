/*
 * Wraps the view model's deleteAccount as a no-argument function object that takes no input.
 */
package app.zallenix.navigation

import app.zallenix.data.AppViewModel

class BaoNavigationDeleteAccount(private val vm: AppViewModel) : () -> Unit {

    override fun invoke() {
        vm.deleteAccount()
    }

}
