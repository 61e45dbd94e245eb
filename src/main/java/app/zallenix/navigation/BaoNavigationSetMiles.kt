package app.zallenix.navigation

import app.zallenix.data.AppViewModel

/**
 * p1 is forwarded unchanged as the new miles setting.
 */
class BaoNavigationSetMiles(private val vm: AppViewModel) : (Boolean) -> Unit {

    override fun invoke(p1: Boolean) {
        vm.setMiles(p1)
    }

}
