/*
 * Two pill-shaped buttons, a filled primary and an outlined secondary, that share one press
 * behaviour. Each remembers one MutableInteractionSource and hands it to both the pressFeedback
 * modifier and the Material button, so the modifier observes the button's own presses. The
 * caller's onClick always goes through rememberPressThenAct before it reaches the button.
 */
package app.zallenix.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import app.zallenix.theme.BaoTheme

/**
 * Passed as the scale argument to pressFeedback by both buttons, so changing it changes both.
 */
private const val PRESS_SCALE = 0.94f

/**
 * The product's primary call-to-action: a solid ink, fully rounded button. Its on-press motion
 * is provided by the reusable `.pressFeedback()` extension.
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // remember keeps one source across recompositions; a fresh one each time would lose any press
    // in progress.
    val interactionSource = remember { MutableInteractionSource() }
    val guardedClick = rememberPressThenAct(onClick)
    // Modifier order is the caller's modifier, then press feedback, then the minimum height.
    // RoundedCornerShape(50) sets 50 percent corners, so a 52dp-tall button gets 26dp radii, a
    // full pill.
    val pressModifier =
        modifier
            .pressFeedback(
                interactionSource,
                RoundedCornerShape(50),
                PRESS_SCALE,
                Color.Black.copy(alpha = 0.22f),
            )
            .heightIn(min = 52.dp)

    // When enabled is false, the border and muted colours replace ink and paper.
    Button(
        onClick = guardedClick,
        modifier = pressModifier,
        enabled = enabled,
        shape = RoundedCornerShape(50),
        colors =
            ButtonDefaults.buttonColors(
                containerColor = BaoTheme.colors.ink,
                contentColor = BaoTheme.colors.paper,
                disabledContainerColor = BaoTheme.colors.border,
                disabledContentColor = BaoTheme.colors.muted,
            ),
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 14.dp),
        interactionSource = interactionSource,
    ) {
        Text(text = text, style = MaterialTheme.typography.labelLarge)
    }
}

/** A quieter supporting action: a hairline-outlined pill on the surface. */
@Composable
fun SecondaryButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val interactionSource = remember { MutableInteractionSource() }
    val guardedClick = rememberPressThenAct(onClick)
    // No tint colour is passed here, unlike PrimaryButton, so pressFeedback uses its default for
    // that argument.
    val pressModifier =
        modifier
            .pressFeedback(interactionSource, RoundedCornerShape(50), PRESS_SCALE)
            .heightIn(min = 48.dp)

    // There is no enabled parameter, so this button stays enabled.
    OutlinedButton(
        onClick = guardedClick,
        modifier = pressModifier,
        shape = RoundedCornerShape(50),
        border = BorderStroke(1.dp, BaoTheme.colors.border),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
        interactionSource = interactionSource,
    ) {
        // The ink colour is set on the Text, so the label does not take the button's default
        // content colour.
        Text(text = label, style = MaterialTheme.typography.labelLarge, color = BaoTheme.colors.ink)
    }
}
