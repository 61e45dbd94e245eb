package app.zallenix.ui.today

import androidx.compose.runtime.MutableState

/** Opens the tapped prompt's tile by storing its key. */
internal class PromptTileClick(private val prompt: Prompt, private val openState: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // Overwrites any earlier key, so only one tile is open at once.
        openState.value = prompt.key
    }
}
