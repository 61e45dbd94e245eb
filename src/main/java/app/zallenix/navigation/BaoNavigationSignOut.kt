/*
 * Wraps the view model's signOut as a no-argument function object that takes no input.
 */
package app.zallenix.navigation

import app.zallenix.data.AppViewModel

class BaoNavigationSignOut(private val vm: AppViewModel) : () -> Unit {

    override fun invoke() {
        vm.signOut()
    }

}
