package app.zallenix.navigation

import app.zallenix.data.AppViewModel

/**
 * p2 is handed to requestCode as a callback receiving the error, or null once the code is sent.
 */
class BaoNavigationRequestCode(private val vm: AppViewModel) : (String, (String?) -> Unit) -> Unit {

    override fun invoke(p1: String, p2: (String?) -> Unit) {
        vm.requestCode(p1, p2)
    }

}
