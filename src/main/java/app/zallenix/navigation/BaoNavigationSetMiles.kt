package app.zallenix.navigation

import app.zallenix.data.AppViewModel

/**
 * miles is forwarded unchanged as the new miles setting.
 */
class BaoNavigationSetMiles(private val vm: AppViewModel) : (Boolean) -> Unit {

    override fun invoke(miles: Boolean) {
        vm.setMiles(miles)
    }

}
