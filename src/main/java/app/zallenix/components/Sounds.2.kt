package app.zallenix.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** A composable convenience over [Sounds.play]. */
@Composable
fun rememberSound(): (Sfx) -> Unit {
    val context = LocalContext.current
    // Keyed on context so the same lambda is reused across recompositions.
    return remember(context) { { sfx: Sfx -> Sounds.play(context, sfx) } }
}
