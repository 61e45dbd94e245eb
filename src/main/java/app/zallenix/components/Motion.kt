package app.zallenix.components

import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import kotlinx.coroutines.delay

/** Time between sibling entrances in a group. */
private const val STAGGER_MS = 70L
private const val MAX_STAGGER_MS = 350L
private const val RISE_MS = 240

/** The platform's "Remove animations" / animator-duration-scale=0 setting. */
@Composable
fun rememberReducedMotion(): Boolean {
    val context = LocalContext.current
    // The setting is read once per composition, so later changes aren't picked up.
    return remember {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }
}

fun <T> gentleSpring() =
    spring<T>(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow)

/**
 * Fades and rises a piece of content in shortly after composition; [index] staggers siblings so
 * a grid cascades instead of popping in as one block. A no-op-degenerate under reduced motion.
 */
@Composable
fun Reveal(index: Int = 0, content: @Composable () -> Unit) {
    val reduced = rememberReducedMotion()
    // Starting true under reduced motion shows content from the first frame with no enter
    // animation.
    var shown by remember { mutableStateOf(reduced) }
    LaunchedEffect(Unit) {
        if (!reduced) {
            // Index 5 waits 350 ms, and every later index is capped at that, so long grids don't
            // lag.
            delay((index * STAGGER_MS).coerceAtMost(MAX_STAGGER_MS))
            shown = true
        }
    }
    AnimatedVisibility(
        visible = shown,
        enter = fadeIn(animationSpec = tween(RISE_MS), initialAlpha = 0f) +
            slideInVertically(animationSpec = gentleSpring()) { it / 8 },
    ) {
        content()
    }
}

/**
 * Fires [onVisible] once, the first frame at least 60 % of the element is on screen. Done via
 * [onGloballyPositioned] + window bounds.
 */
fun Modifier.onFirstVisible(onVisible: () -> Unit): Modifier = composed {
    // The flag is per composition, so re-entering composition can fire again.
    val fired = remember { mutableStateOf(false) }
    val view = LocalView.current
    onGloballyPositioned { coordinates ->
        if (fired.value || !coordinates.isAttached) return@onGloballyPositioned
        val rect = coordinates.boundsInWindow()
        // Off-screen elements give zero or negative height here, so they never reach the
        // threshold.
        val visibleHeight = minOf(rect.bottom, view.height.toFloat()) - maxOf(rect.top, 0f)
        // coerceAtLeast(1) keeps a zero-height element from dividing by zero. Example: top -50,
        // bottom 150 in a 1000 px view gives 150 / 200 = 0.75, which fires.
        if (visibleHeight / coordinates.size.height.coerceAtLeast(1) >= 0.6f) {
            fired.value = true
            onVisible()
        }
    }
}
