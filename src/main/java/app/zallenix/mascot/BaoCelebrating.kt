package app.zallenix.mascot

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp

import app.zallenix.components.Sfx
import app.zallenix.components.gentleSpring
import app.zallenix.components.rememberReducedMotion
import app.zallenix.components.rememberSound
import app.zallenix.core.CoachMood

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val POP_FROM = 0.72f

/** Mood-matched celebration: scale-pop from [POP_FROM] up to full size, with particles. */
@Composable
fun BaoCelebrating(mood: CoachMood, size: Dp) {
    val reduced = rememberReducedMotion()
    // The start value is picked once from reduced motion at first composition: 1f shows Bao at
    // full size right away, POP_FROM lets the effect below grow it.
    val scale = remember { Animatable(if (reduced) 1f else POP_FROM) }

    // Keyed on mood, so the effect reruns whenever mood changes and springs scale toward 1f from
    // wherever it currently sits.
    LaunchedEffect(mood) {
        if (!reduced) scale.animateTo(1f, gentleSpring())
    }

    Box(Modifier.graphicsLayer { scaleX = scale.value; scaleY = scale.value }) {
        BaoCharacter(mood = mood, size = size, particles = true)
    }
}

/**
 * Glanceable, alive Bao: a quiet idle float (when [animate]) and a playful tap
 * reaction — a little hop, a wobble, a cheer, a chime and a tick of haptic.
 * Reaction overrides the base [mood] for a moment and reverts.
 */
@Composable
fun ReactiveBao(mood: CoachMood, size: Dp, modifier: Modifier = Modifier, animate: Boolean = false) {
    val reduced = rememberReducedMotion()
    val haptic = LocalHapticFeedback.current
    val playSound = rememberSound()
    val hop = remember { Animatable(0f) }
    val wiggle = remember { Animatable(0f) }
    var pokes by remember { mutableIntStateOf(0) }
    var reacting by remember { mutableStateOf<CoachMood?>(null) }

    val cheers = listOf(CoachMood.HAPPY, CoachMood.CHEERING, CoachMood.PROUD)
    // Keyed on the tap counter, so each new tap cancels the running reaction and restarts it; the
    // reaction mood therefore stays until 1400 ms after the last tap's animations end.
    LaunchedEffect(pokes) {
        // The effect also runs on first composition with pokes at 0, and this return keeps Bao
        // from reacting before any tap.
        if (pokes == 0) return@LaunchedEffect
        // Cycles by tap count: tap 1 gives 1 % 3 = 1 (CHEERING), tap 2 gives PROUD, tap 3 wraps to
        // index 0 (HAPPY).
        reacting = cheers[pokes % cheers.size]
        // coroutineScope waits for both launched animations, so the hold delay below starts only
        // after the hop and wobble finish.
        if (!reduced) coroutineScope {
            launch {
                // Negative translation moves Bao up 18 dp quickly, then a low-damping spring
                // bounces it back to rest.
                hop.animateTo(-18f, tween(140, easing = FastOutSlowInEasing))
                hop.animateTo(0f, spring(dampingRatio = 0.35f, stiffness = 1500f))
            }
            launch {
                // Each step animates from the current angle, so a cancelled wobble resumes
                // smoothly from wherever it stopped.
                for (t in listOf(-10f, 8f, -5f, 0f)) wiggle.animateTo(t, tween(70))
            }
        }
        delay(1400)
        reacting = null
    }

    val bobAnim = rememberInfiniteTransition(label = "bob")
    // When animate is off or motion is reduced, the target is 0, so the transition runs but stays at
    // 0.
    val bobY by bobAnim.animateFloat(
        0f,
        if (animate && !reduced) -6f else 0f,
        infiniteRepeatable(tween(900, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "bob y",
    )

    val source = remember { MutableInteractionSource() }
    Box(
        modifier.graphicsLayer {
            // Hop and bob are in dp, so multiplying by density converts them to pixels; the two
            // offsets simply add.
            translationY = (hop.value + bobY) * density
            rotationZ = wiggle.value
        }.clickable(interactionSource = source, indication = null) {
            pokes += 1
            playSound(Sfx.TAP)
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        },
    ) {
        // While a reaction is active its mood replaces the caller's, which also reruns
        // BaoCelebrating's mood-keyed effect.
        BaoCelebrating(mood = reacting ?: mood, size = size)
    }
}
