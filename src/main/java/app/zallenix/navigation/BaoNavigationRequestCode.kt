package app.zallenix.navigation

import app.zallenix.data.AppViewModel

/**
 * onResult is handed to requestCode as a callback receiving the error, or null once the code is sent.
 */
class BaoNavigationRequestCode(private val vm: AppViewModel) : (String, (String?) -> Unit) -> Unit {

    override fun invoke(email: String, onResult: (String?) -> Unit) {
        vm.requestCode(email, onResult)
    }

}
