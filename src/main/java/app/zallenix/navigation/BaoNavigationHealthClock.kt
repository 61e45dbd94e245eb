/*
 * Calls tickHealthClock on the view model once a minute until the receiving coroutine scope stops
 * being active.
 */
package app.zallenix.navigation

import app.zallenix.data.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend inline fun CoroutineScope.baoNavigationHealthClock(vm: AppViewModel) {
    while (isActive) {
        // Waiting comes before the tick, so the first tick lands 60 seconds after start.
        delay(60_000)  // minute!
        vm.tickHealthClock()
    }
}
