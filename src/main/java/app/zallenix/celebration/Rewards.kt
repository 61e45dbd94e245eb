package app.zallenix.celebration

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zallenix.backend.Badge
import app.zallenix.components.BaoIcon
import app.zallenix.components.rememberReducedMotion
import app.zallenix.theme.BaoTheme
import kotlin.math.cos
import kotlin.math.sin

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

/**
 * A progress ring: a track circle plus a round-capped progress arc starting at
 * 12 o'clock. The arc is capped at 1.05 of a full turn, while the `content` drawn
 * inside the ring is free. The arc eases from [animatedStart] to [progress], or
 * snaps straight to it under reduced motion.
 */
@Composable
fun ProgressRing(
    progress: Float,
    size: Dp,
    modifier: Modifier = Modifier,
    animatedStart: Float = 0f,
    strokeWidth: Dp = 10.dp,
    progressColor: Color = BaoTheme.colors.sage,
    content: @Composable BoxScope.() -> Unit = {},
) {
    val reduced = rememberReducedMotion()
    val track = BaoTheme.colors.border
    // Remembered without a key, so animatedStart is read only on first composition. Later
    // fractions animate from wherever the arc currently is.
    val drawn = remember { Animatable(if (reduced) progress else animatedStart) }
    LaunchedEffect(progress) {
        // A damping ratio below 1 overshoots, so drawn briefly passes progress before settling. A
        // new progress cancels the running spring and restarts it from the current value.
        if (reduced) drawn.snapTo(progress) else drawn.animateTo(progress, spring(dampingRatio = 0.55f, stiffness = 50f))
    }
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.matchParentSize()) {
            val stroke = strokeWidth.toPx()
            val inset = stroke / 2
            // The stroke is centred on the path, so the arc box shrinks by one stroke and shifts
            // by half. For 100px with a 10px stroke, that gives a 90x90 box at (5, 5).
            val arcSize = Size(this.size.width - stroke, this.size.height - stroke)
            drawArc(track, 0f, 360f, false, Offset(inset, inset), arcSize, style = Stroke(stroke))
            drawArc(
                progressColor, -90f, drawn.value.coerceIn(0f, 1.05f) * 360f, false, Offset(inset, inset), arcSize,
                style = Stroke(stroke, cap = StrokeCap.Round),
            )
        }
        // Content is drawn after the Canvas, so it sits above the ring.
        content()
    }
}

/**
 * Ring-burst sparkles: ten dots around a centre that fan OUTWARD while they fade
 * out over 900 ms. The layer is scaled beyond the host and not clipped, so the burst
 * can spread past it. Respects reduced motion (renders nothing).
 *
 * [seed] restarts the burst when it changes.
 */
@Composable
fun Sparkles(
    modifier: Modifier = Modifier,
    color: Color = BaoTheme.colors.butter,
    seed: Any = Unit,
    scale: Float = 1.6f,
) {
    if (rememberReducedMotion()) return
    // A new seed yields a fresh Animatable at 0, and the LaunchedEffect with the same key plays
    // it.
    val progress = remember(seed) { Animatable(0f) }
    LaunchedEffect(seed) {
        progress.animateTo(1f, androidx.compose.animation.core.tween(900, easing = FastOutSlowInEasing))
    }
    Canvas(modifier.graphicsLayer {
        scaleX = scale
        scaleY = scale
        clip = false
    }) {
        val t = progress.value
        // After the burst ends, nothing is drawn until the seed changes.
        if (t >= 1f) return@Canvas
        val cx = size.width / 2f
        val cy = size.height / 2f
        for (i in 0 until 10) {
            // Dots sit 36° apart, offset by 12°, at 12°, 48°, and so on up to 336°.
            val angle = Math.toRadians(i * 36.0 + 12.0)
            // Start at 0.55 of the half size and fly out to 1.05 — beyond
            // the host — while fading and shrinking to zero.
            val dist = (0.55f + 0.5f * t) * (size.minDimension / 2f)
            val x = cx + (cos(angle) * dist).toFloat()
            val y = cy + (sin(angle) * dist).toFloat()
            // Sizes alternate and are given in dp. At t = 0.5 the large dot has a 2.5dp radius.
            val r = (if (i % 2 == 0) 5f else 3.5f) * density
            drawCircle(color.copy(alpha = 1f - t), radius = r * (1f - t), center = Offset(x, y))
        }
    }
}

/** Flame chip showing a run count; `highlighted` tints it and pulses the flame. */
@Composable
fun StreakChip(count: Int, highlighted: Boolean = count > 0, modifier: Modifier = Modifier) {
    val c = BaoTheme.colors
    val fg = if (highlighted) c.accent else c.muted
    val reduced = rememberReducedMotion()
    val flame by rememberInfiniteTransition(label = "flame").animateFloat(
        initialValue = 1f, targetValue = if (highlighted && !reduced) 1.08f else 1f,
        animationSpec = infiniteRepeatable(tween(700, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "flame scale",
    )
    Row(
        modifier
            .background(if (highlighted) c.accent.copy(alpha = 0.14f) else c.paper, RoundedCornerShape(50))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        BaoIcon("flame", fg, Modifier.size(18.dp).scale(flame))
        // Only exactly 1 is singular, so 0 reads "0 runs".
        Text(if (count == 1) "1 run" else "$count runs", color = if (highlighted) c.accentStrong else c.muted, style = MaterialTheme.typography.labelLarge)
    }
}

/** A round badge medal: filled with the badge's accent when earned, a dashed outline
 * when not, with the badge's icon and optional mark inside. The mark's font size steps
 * down for three or more characters. */
@Composable
fun BadgeMedal(badge: Badge, size: Dp = 56.dp) {
    val c = BaoTheme.colors
    // For example, "badge:streak-7" gives "streak". With no "badge:" prefix, the whole id is kept
    // before cutting at "-". Unknown families fall to accentStrong.
    val family = badge.id.substringAfter("badge:").substringBefore("-")
    val accent = when (family) {
        "streak" -> c.butter
        "run" -> c.accent
        "runs" -> c.sage
        "night" -> Color(0xFF3D4F86)
        "total" -> c.blue
        "nonstop" -> c.sage
        else -> c.accentStrong
    }
    val earned = badge.earnedOn != null
    // Glyph colour that contrasts with the medal it sits on: the palette surface
    // when earned, and a softer muted for the unearned medal.
    val glyph = if (earned) c.surface else c.muted.copy(alpha = 0.8f)
    val base = Modifier.size(size)
    Box(
        // Earned uses the badge's own accent; an unreached badge shows a quiet OUTLINE —
        // no fill, a faint dashed muted ring — so it reads as "not yet".
        if (earned) base
            .background(accent.copy(alpha = 0.30f), CircleShape)
            .padding(size * 0.07f)
            .background(accent, CircleShape)
        else base.drawBehind {
            val stroke = 1.5.dp.toPx()
            // The stroke is centred on the radius, so subtracting the full stroke keeps the dashes
            // inside the box. For 56dp with a 1.5dp stroke, the radius is 26.5dp and the outer
            // edge is 27.25dp, under the 28dp half size.
            drawCircle(
                c.muted.copy(alpha = 0.55f),
                radius = this.size.minDimension / 2f - stroke,
                style = Stroke(
                    width = stroke,
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(4.dp.toPx(), 4.dp.toPx()), 0f,
                    ),
                ),
            )
        },
        contentAlignment = Alignment.Center,
    ) {
        val text = badge.mark
        if (text.isNotBlank()) {
            // icon-on-top, bold label-below
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                BaoIcon(badge.icon, glyph, Modifier.size(size * 0.22f))
                Text(
                    text, color = glyph, maxLines = 1,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize = (size.value * (if (text.length >= 3) 0.24f else 0.30f)).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = (size.value * 0.30f).sp,
                    ),
                )
            }
        } else {
            BaoIcon(badge.icon, glyph, Modifier.size(size * 0.46f))
        }
    }
}

/**
 * Count a number up from 0 to [target]. Returns the animated value so the caller
 * renders with its own formatting (a whole count, a decimal km, …). Honours reduced
 * motion (snap to the final value).
 */
@Composable
fun rememberCountUp(target: Double, durationMillis: Int = 1100, delayMillis: Int = 0): Double {
    val reduced = rememberReducedMotion()
    // Not keyed on target, so the count runs from 0 only once. After progress reaches 1, a new
    // target shows at once, because animating to 1 again has nothing to do.
    val progress = remember { Animatable(if (reduced) 1f else 0f) }
    LaunchedEffect(target) {
        if (!reduced) progress.animateTo(1f, tween(durationMillis, delayMillis, FastOutSlowInEasing))
    }
    return target * progress.value
}
