package app.zallenix.components

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import app.zallenix.theme.BaoTheme

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A tactile pressable surface: the whole view gently squishes toward [pressedScale] while held
 * (spring-back on release) with a faint ink wash over its own shape, and fires `VIRTUAL_KEY`
 * haptics on press-down.
 *
 * Deliberately *not* the Material ripple — the physical squish + milk-glass shade is drawn here.
 * Use directly on a `Modifier.clickable`/`toggleable` chain that shares [interaction]; otherwise
 * use [tactileClick].
 */
@Composable
fun Modifier.pressFeedback(
    interaction: MutableInteractionSource,
    shape: Shape,
    pressedScale: Float = 0.96f,
    rippleColor: Color = BaoTheme.colors.ink.copy(alpha = 0.08f),
): Modifier {
    // Separate from the interaction state so the visible release can lag behind the real one.
    val pressed = remember { mutableStateOf(false) }

    LaunchedEffect(interaction) {
        // Track when the current press started so release can be held until MIN_PRESS_MS — otherwise a
        // fast tap flips `pressed` true→false in the same frame the animateFloatAsState targets
        // compute, so both animations converge on "rest" before any frame renders "held" and neither
        // the squish nor the ripple visibly plays.
        var since = 0L
        var releaseJob: Job? = null
        interaction.interactions.collect { ev ->
            when (ev) {
                // Cancel any pending un-hold and re-press immediately — a tap arriving mid-release
                // re-arms the squish so a fast double-tap still reads as two presses.
                is PressInteraction.Press -> {
                    releaseJob?.cancel()
                    pressed.value = true
                    since = System.currentTimeMillis()
                }
                // Hold the release until MIN_PRESS_MS so the squish+ripple have time to be seen;
                // the coroutine is cancelable by a subsequent Press above.
                is PressInteraction.Release, is PressInteraction.Cancel -> {
                    // Launched in the effect's scope, so a pending release is dropped if the
                    // interaction source changes or the modifier leaves composition.
                    releaseJob = launch {
                        val held = System.currentTimeMillis() - since
                        // Example: a 30 ms tap waits 90 ms more, so the press shows for 120 ms. A
                        // 200 ms hold gives a negative value, clamped to 0, so it releases at
                        // once.
                        delay((MIN_PRESS_MS - held).coerceAtLeast(0))
                        pressed.value = false
                    }
                }
            }
        }
    }

    val reduced = rememberReducedMotion()
    val view = LocalView.current
    // Keyed on the false→true change only. A re-press that lands while the release is still
    // pending leaves `pressed` true, so no second haptic fires.
    LaunchedEffect(pressed.value) {
        if (pressed.value) view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }

    // Reduce Motion suppresses only the squish. The ink wash below still fades.
    val scale by animateFloatAsState(
        targetValue = if (pressed.value && !reduced) pressedScale else 1f,
        animationSpec = gentleSpring(),
        label = "squish",
    )
    // The wash fade-in is fast (60 ms) so even the shortest tap shows a visible shade before the
    // fade-out (180 ms) — transitions on the TARGET value, not post-rest catch-up.
    val rippleAlpha by animateFloatAsState(
        targetValue = if (pressed.value) 1f else 0f,
        animationSpec = tween(if (pressed.value) 60 else 180),
        label = "shade",
    )

    // Draw the milk-glass wash OVER the content (drawWithContent → draw content first, then fill
    // the same shape in ink at rippleAlpha). A plain `background()` draws before content and would
    // be hidden behind it.
    return this
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .drawWithContent {
            drawContent()
            // Skips building the outline once the wash has fully faded.
            if (rippleAlpha > 0f) {
                // Rebuilt from the current size each draw so the wash tracks resizes and the
                // layout direction.
                val outline = shape.createOutline(size, layoutDirection, this)
                drawOutline(outline = outline, color = rippleColor, alpha = rippleAlpha)
            }
        }
}

/**
 * Clickable with a tactile press + [onClick]. Drop-in replacement for `Modifier.clickable { }`.
 * [role] is reported to accessibility services.
 *
 * onClick is delayed ~[ACT_DELAY_MS] behind the squish so the press-motion *leads* the
 * consequence ("physical first, logical second" — see rememberPressThenAct).
 */
@Composable
fun Modifier.tactileClick(
    shape: Shape = RoundedCornerShape(24.dp),
    role: Role = Role.Button,
    pressedScale: Float = 0.98f,
    onClick: () -> Unit,
): Modifier {
    // Must stay the same instance across recompositions; a new source would restart the collector
    // in pressFeedback.
    val interaction = remember { MutableInteractionSource() }
    val pressThenAct = rememberPressThenAct(onClick)
    return this
        .pressFeedback(interaction, shape, pressedScale = pressedScale)
        .clickable(
            interactionSource = interaction,
            indication = null, // pressFeedback draws its own squish+ripple; don't double up with the M3 ripple
            role = role,
            onClick = pressThenAct,
        )
}

/**
 * "Physical first, logical second": returns an action that shows the press (squish+ripple) FIRST
 * and only fires [onClick] ~[ACT_DELAY_MS] later — so any visible effect of acting reads as being
 * caused BY the fingertip's squish, not as the press itself landing the change.
 *
 * Re-entry ignored while the pending action is queued (rapid double-taps can't stack two onClicks
 * if the first hasn't actually fired yet); Reduce Motion fires immediately with no delay.
 */
@Composable
fun rememberPressThenAct(onClick: () -> Unit): () -> Unit {
    val scope = rememberCoroutineScope()
    val reduced = rememberReducedMotion()
    // Lets the remembered lambda call the newest onClick without being rebuilt on every
    // recomposition.
    val latest = rememberUpdatedState(onClick)
    val pending = remember { mutableStateOf(false) }
    // Rebuilt when Reduce Motion toggles, while `pending` carries over.
    return remember(scope, reduced) {
        {
            if (reduced) {
                latest.value()
            } else if (!pending.value) {
                pending.value = true
                scope.launch {
                    // 140 ms is longer than the 120 ms minimum hold, so even the shortest tap
                    // shows its squish before onClick runs.
                    delay(ACT_DELAY_MS)
                    // Cleared before onClick runs, so a tap from inside onClick can queue again.
                    pending.value = false
                    latest.value()
                }
            }
        }
    }
}

/** See [rememberPressThenAct]: delay between press start and onClick firing — physical first,
 *  logical second. */
private const val ACT_DELAY_MS = 140L

/** Minimum time a press stays visibly held before release is shown. */
private const val MIN_PRESS_MS = 120L
