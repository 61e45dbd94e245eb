/*
 * Supplies the result object that a resume-pause lifecycle effect returns, keeping the scope it
 * was built with.
 */
package app.zallenix.tracking

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class TrackerScreenPauseOrDisposeResult(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
    }
}
