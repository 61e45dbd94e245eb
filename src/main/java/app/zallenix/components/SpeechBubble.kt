package app.zallenix.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import app.zallenix.theme.BaoTheme
import kotlinx.coroutines.delay

/**
 * Speech bubble with a 2dp ink border and a tail on its left edge.
 *
 * The border is an ink background showing around an inset bubble fill. The tail
 * is a filled `bubble` triangle whose two slanted edges are stroked in ink.
 *
 * Text types on a character at a time behind a ▌ cursor, which blinks a few
 * times once the line is complete. Each line is typed once per process; it is
 * shown instantly to reduced-motion users.
 */

private val BORDER = 2.dp
private val TAIL_OUT = 9.dp // how far the tail pokes out past the body edge
private val TAIL_IN = 4.dp // depth the tail reaches into the body

@Composable
fun SpeechBubble(
    text: String,
    modifier: Modifier = Modifier,
) {
    val colors = BaoTheme.colors
    Box(modifier = modifier) {
        // Body — the ink border is this fill showing around an inset bubble fill.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(colors.ink, RoundedCornerShape(16.dp))
                    .padding(BORDER)
                    .background(colors.bubble, RoundedCornerShape(14.dp))
                    .padding(14.dp),
        ) {
            TypedText(text)
        }

        // Tail: a bubble-filled triangle with ink strokes on its two slanted edges.
        Canvas(
            modifier =
                Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = -TAIL_OUT)
                    .size(width = TAIL_OUT + TAIL_IN, height = 22.dp),
        ) {
            val w = size.width
            val h = size.height
            val mid = h / 2f

            val bubbleTriangle =
                Path().apply {
                    moveTo(0f, mid)
                    lineTo(w, 0f)
                    lineTo(w, h)
                    close()
                }
            // The canvas is drawn after the body, so this fill covers the body's ink border where
            // the tail joins and opens the tail into the bubble.
            drawPath(bubbleTriangle, colors.bubble)

            // Ink strokes, clipped so they end just inside the body's ink border
            // instead of running on into the bubble fill.
            val border = BORDER.toPx()
            clipRect(
                left = -border,
                top = -border,
                right = (TAIL_OUT + BORDER).toPx() - 1f,
                bottom = h + border,
            ) {
                drawLine(colors.ink, Offset(0f, mid), Offset(w, 0f), border, StrokeCap.Round)
                drawLine(colors.ink, Offset(0f, mid), Offset(w, h), border, StrokeCap.Round)
            }
        }
    }
}

/** Types [text] into the bubble, then blinks the ▌ cursor a few times and removes it. */
@Composable
private fun TypedText(text: String) {
    val colors = BaoTheme.colors
    val body = MaterialTheme.typography.bodyMedium
    val reduceMotion = rememberReducedMotion()

    val instant = reduceMotion || Typed.seen.contains(text)
    // Keyed on text, so a new line restarts from zero unless it is instant.
    var shown by remember(text) { mutableIntStateOf(if (instant) text.length else 0) }
    var typing by remember(text) { mutableStateOf(!instant) }
    var blinkOn by remember(text) { mutableStateOf(true) }

    LaunchedEffect(text) {
        if (instant) return@LaunchedEffect
        // Marked as seen before typing starts, so a line whose typing is cancelled partway shows
        // in full next time instead of restarting.
        Typed.seen.add(text)

        // ~10ms a character, capped short, measured against real frame time so it
        // keeps pace under GC hitches or a dropped frame.
        val total = (text.length * 10L).coerceAtMost(1_100L)
        val start = withFrameMillis { it }
        while (shown < text.length) {
            val elapsed = withFrameMillis { it } - start
            // Progress is proportional to frame time, so a 50-character line (total 500ms) shows
            // 25 characters at 250ms; 200 characters are capped at 1100ms. The divisor is kept at
            // 1 or more so it is never zero.
            shown = (text.length * elapsed / total.coerceAtLeast(1)).toInt().coerceAtMost(text.length)
        }

        // A few blinks, then the cursor is gone.
        repeat(4) {
            delay(220)
            blinkOn = !blinkOn
        }
        typing = false
    }

    // The full line, drawn transparent, reserves the final size immediately; the
    // visible text writes into that same space instead of the bubble growing.
    Box {
        Text(text = text, style = body, color = Color.Transparent)
        Text(
            text =
                buildAnnotatedString {
                    append(text.take(shown))
                    if (typing) {
                        withStyle(
                            SpanStyle(color = if (blinkOn) colors.ink else Color.Transparent),
                        ) { append("▌") }
                    }
                },
            style = body,
            color = colors.ink,
        )
    }
}
