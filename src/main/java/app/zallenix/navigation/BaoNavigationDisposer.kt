/*
 * Ends a Compose DisposableEffect by removing the stored observer from the owner's lifecycle, so
 * it gets no events after disposal.
 */
package app.zallenix.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class BaoNavigationDisposer(private val owner: LifecycleOwner, private val observer: LifecycleEventObserver) : DisposableEffectResult {

    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }

}
