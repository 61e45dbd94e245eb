/*
 * Draws one prompt tile for each lazy list index at a fixed width, and a tap writes that prompt's
 * key into the shared open state.
 */
package app.zallenix.ui.today

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import app.zallenix.data.AppState

class PromptTilesItemContent(
    private val items: List<Prompt>,
    private val app: AppState,
    private val width: Dp,
    private val openState: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // This throws if the index is outside items, so the list's item count must match
        // items.size.
        val prompt = items[index]

        // Because of remember(prompt), the same click object is kept across recompositions until
        // the prompt changes.
        PromptTile(
            prompt = prompt,
            app = app,
            modifier = Modifier.width(width),
            onClick = remember(prompt) { PromptTileClick(prompt, openState) },
        )
    }
}
