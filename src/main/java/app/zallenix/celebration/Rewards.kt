package app.zallenix.celebration

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Reward content shown during a celebration.
 *
 * [content] is a slot drawn inside a box; by default it is empty, so no
 * reward content is shown until one is configured.
 */
@Immutable
data class RewardSpec(
    /** Reward content to show; empty by default. */
    val content: @Composable BoxScope.() -> Unit = {},
)

/** Empty rewards: the default shows no reward content. */
val DEFAULT_REWARDS: RewardSpec = RewardSpec()

/**
 * Static local: changing the provided spec recomposes the whole subtree under the provider.
 * Without a provider, readers get the empty default.
 */
val LocalRewards = staticCompositionLocalOf { DEFAULT_REWARDS }
