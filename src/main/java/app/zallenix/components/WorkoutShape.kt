package app.zallenix.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.zallenix.core.RunTimeline
import app.zallenix.core.Step
import app.zallenix.theme.BaoTheme

/** A session's timeline as bars, each as wide as its share of the total time. */
fun shapeBars(steps: List<Step>): List<ShapeBar> {
    val segments = RunTimeline.of(steps)
    val total = RunTimeline.totalSeconds(segments).toFloat()
    return segments.map { ShapeBar(it.kind, it.seconds, it.seconds / total) }
}

/**
 * The run/walk bar of a session: running legs full height in the accent, walking legs lower in
 * the walk colour, as the Run and Walk legend beside it names them.
 */
@Composable
fun WorkoutShape(steps: List<Step>, modifier: Modifier = Modifier) {
    val colors = BaoTheme.colors
    val bars = remember(steps) { shapeBars(steps) }
    Row(
        modifier = modifier.fillMaxWidth().height(28.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        bars.forEach { bar ->
            Box(
                Modifier
                    .weight(bar.weight)
                    .fillMaxHeight(if (bar.kind.running) 1f else 0.55f)
                    .background(if (bar.kind.running) colors.accent else colors.walk, RoundedCornerShape(4.dp)),
            )
        }
    }
}
