package app.zallenix.navigation

import app.zallenix.data.AppViewModel

/**
 * enabled is forwarded unchanged as the new analytics setting.
 */
class BaoNavigationSetAnalytics(private val vm: AppViewModel) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        vm.setAnalytics(enabled)
    }

}
