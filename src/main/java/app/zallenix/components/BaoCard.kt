package app.zallenix.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.zallenix.theme.BaoPalette
import app.zallenix.theme.BaoTheme

/**
 * The card every screen is built from: a full-width surface with a hairline border and the
 * palette's card radius. [modifier] comes first, so a press or visibility modifier wraps the whole
 * card.
 */
@Composable
fun BaoCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val colors = BaoTheme.colors
    val shape = RoundedCornerShape(BaoPalette.cardRadius.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surface, shape)
            .border(1.dp, colors.border, shape)
            .padding(BaoPalette.screenMargin.dp),
        content = content,
    )
}
