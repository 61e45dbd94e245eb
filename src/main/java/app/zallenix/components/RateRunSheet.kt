/*
 * Shows a sheet that asks how hard a run felt and passes back the effort the user picks.
 * RateRunSheet keeps the pending choice in its own state and hands it down to EffortChoices.
 * EffortChoices draws either three described cards or a scale of ten numbered circles, and it
 * calls back on every tap with a sound and a haptic pulse. Both layouts colour their options
 * through effortColour, which blends three theme colours across efforts 1 to 10. onRate runs only
 * when the user presses Save, so a tap alone changes nothing outside the sheet.
 */
package app.zallenix.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp

import app.zallenix.core.Run
import app.zallenix.theme.BaoTheme

/** "How did it feel?" sheet that asks for the effort of a run. */
@Composable
fun RateRunSheet(run: Run, detailed: Boolean, onRate: (Int) -> Unit, onDismiss: () -> Unit) {
    // The state is keyed on run.id, so opening the sheet for a different run resets the choice to
    // that run's stored effort, which may be null.
    var picked by remember(run.id) { mutableStateOf(run.effort) }
    val d = run.date()
    // For example, a run of 1,830 seconds ends the subtitle with "30 min".
    val subtitle = "${dayLabel(d)} · ${shortDate(d)} · ${timeLabelShort(run.seconds)}"

    // Save stays disabled until an effort is picked, and it then passes that value to onRate. "Not
    // now" only dismisses, so the run's stored effort is left as it was.
    BaoSheet(
        onDismiss = onDismiss,
        title = "How did it feel?",
        icon = "heart",
        subtitle = subtitle,
        primary = SheetAction("Save", enabled = picked != null) { picked?.let(onRate) },
        secondary = SheetAction("Not now", onClick = onDismiss),
    ) {
        // A tap only updates picked, and nothing reaches the caller until Save.
        EffortChoices(
            detailed = detailed,
            effort = picked,
            onChoose = { picked = it },
        )
    }
}

/**
 * Integer division drops the leftover seconds, so 125 seconds shows as "2 min" and anything under
 * 60 shows as "0 min".
 */
private fun timeLabelShort(seconds: Int) = "${seconds / 60} min"

/** Effort picker: three described levels when detailed, otherwise a 1–10 scale. */
@Composable
fun EffortChoices(
    detailed: Boolean,
    effort: Int?,
    showMeaning: Boolean = false,
    onChoose: (Int) -> Unit,
) {
    val k = BaoTheme.colors
    val sound = rememberSound()
    val haptics = LocalHapticFeedback.current
    // Both layouts share this helper, so every tap reports the value first and then plays the tap
    // sound and the haptic pulse.
    fun choose(n: Int) {
        onChoose(n)
        sound(Sfx.TAP)
        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    }

    if (detailed) {
        // The three cards stand for 3, 6 and 9 on the same 1–10 scale. A stored effort such as 5
        // matches none of them, so no card shows as selected.
        listOf(
            Triple(3, "Comfortable", "Could have chatted"),
            Triple(6, "A bit hard", "Talking took effort"),
            Triple(9, "Very hard", "Needed to stop or slow"),
        ).forEach { (value, label, note) ->
            val selected = effort == value
            // A selected card gets a 22% tint of its effort colour and a 2dp border in that
            // colour. Otherwise it uses the paper background with a 1dp theme border.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (selected) effortColour(value).copy(alpha = 0.22f) else k.paper,
                        RoundedCornerShape(16.dp),
                    )
                    .border(
                        width = if (selected) 2.dp else 1.dp,
                        color = if (selected) effortColour(value) else k.border,
                        shape = RoundedCornerShape(16.dp),
                    )
                    .tactileClick(shape = RoundedCornerShape(16.dp)) { choose(value) }
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(14.dp).background(effortColour(value), CircleShape))
                Column(Modifier.weight(1f)) {
                    Text(label, style = MaterialTheme.typography.titleMedium, color = k.ink)
                    Text(note, style = MaterialTheme.typography.bodySmall, color = k.muted)
                }
            }
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            (1..10).forEach { n ->
                val selected = effort == n
                // The selected circle springs up to 115% of its size. The scale is applied in
                // graphicsLayer, so it leaves the layout size unchanged and the neighbouring
                // circles don't shift.
                val scale by animateFloatAsState(
                    if (selected) 1.15f else 1f,
                    animationSpec = gentleSpring(),
                    label = "effort",
                )
                // weight(1f) together with aspectRatio(1f) splits the row width into ten equal
                // square cells, each clipped to a circle.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(1f)
                        .graphicsLayer {
                            scaleX = scale
                            scaleY = scale
                        }
                        .background(
                            if (selected) effortColour(n) else effortColour(n).copy(alpha = 0.22f),
                            CircleShape,
                        )
                        .clickable { choose(n) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "$n",
                        style = MaterialTheme.typography.labelLarge,
                        color = if (selected) k.surface else k.ink,
                    )
                }
            }
        }
        // The first label takes all the spare width, which pushes "All out" to the right edge
        // beneath circle 10.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Text("Very easy", Modifier.weight(1f), style = MaterialTheme.typography.labelSmall, color = k.muted)
            Text("All out", style = MaterialTheme.typography.labelSmall, color = k.muted)
        }
        if (showMeaning) {
            // With no effort picked, a prompt shows in muted colour. The fade runs only when the
            // text changes, and because numbers share meanings in pairs, moving from 3 to 4 shows
            // no transition.
            val meaning = effort?.let { effortMeaning(it) } ?: "Tap a number."
            AnimatedContent(
                targetState = meaning,
                transitionSpec = { fadeIn(tween(180)) togetherWith fadeOut(tween(120)) },
                label = "effort meaning",
            ) { msg ->
                Text(
                    msg,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (effort == null) k.muted else k.ink,
                )
            }
        }
    }
}

/**
 * Effort colour blends continuously from sage through butter to accent
 * across efforts 1..10.
 */
@Composable
fun effortColour(effort: Int): Color {
    // t maps efforts 1..10 onto 0..1 and clamps anything outside that range. Effort 3 gives t ≈
    // 0.22, which is 44% of the way from sage to butter. Effort 6 gives t ≈ 0.56, which is 11% of
    // the way from butter to accent.
    val t = ((effort - 1) / 9f).coerceIn(0f, 1f)
    val k = BaoTheme.colors
    return if (t < 0.5f) {
        lerp(k.sage, k.butter, t * 2f)
    } else {
        lerp(k.butter, k.accent, (t - 0.5f) * 2f)
    }
}

/**
 * 10, and any value outside 1..9 such as 0 or a negative, falls through to the last branch.
 */
private fun effortMeaning(n: Int): String = when (n) {
    1, 2 -> "Very easy. Barely felt like work."
    3, 4 -> "Easy. You could chat the whole way."
    5, 6 -> "Moderate. Talking in short sentences."
    7, 8 -> "Hard. A few words at a time."
    9 -> "Very hard. Hanging on at the end."
    else -> "Everything you had."
}
