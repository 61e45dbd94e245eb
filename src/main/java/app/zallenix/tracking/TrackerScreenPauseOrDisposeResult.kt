package app.zallenix.tracking

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class TrackerScreenPauseOrDisposeResult(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    /**
     * Runs once when the lifecycle pauses or the effect leaves composition.
     */
    override fun runPauseOrOnDisposeEffect() {
        val owner = this.scope as LifecycleOwner
    }
}
