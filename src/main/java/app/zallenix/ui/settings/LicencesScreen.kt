/*
 * Renders a scrolling page of credits: a back control, a heading, then one card per licence text
 * read from the app's assets under licences/. The onBack callback goes straight to the back
 * control, so navigation stays with the caller.
 */
package app.zallenix.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import app.zallenix.components.BaoCard
import app.zallenix.components.QuietBack
import app.zallenix.components.ScreenHeading
import app.zallenix.theme.BaoTheme

@Composable
fun LicenceScreen(modifier: Modifier, onBack: () -> Unit) {
  val ctx = LocalContext.current
  // Scroll comes before padding in the chain, so the 20.dp padding sits inside the scrolling
  // content and scrolls with it.
  Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp)) {
    QuietBack(onBack = onBack)
    ScreenHeading("A little credit", "Made with *care*.")
    // Each pair maps an asset file name to the title shown on its card, so a new entry needs a
    // matching file under licences/, since a missing asset makes the open call throw.
    listOf("Fraunces-OFL.txt" to "Fraunces", "Archivo-OFL.txt" to "Archivo",
        "SourceSerif4-OFL.txt" to "Source Serif 4", "Voice-Kokoro.txt" to "Bao's voice",
        "Maps-OSM.txt" to "Maps").forEach { (file, name) ->
      BaoCard {
        Text(name, style = MaterialTheme.typography.titleLarge, color = BaoTheme.colors.ink)
        Spacer(Modifier.height(8.dp))
        // Keyed on file, the asset is read once per card during composition and reused on later
        // recompositions, and use closes the reader even when reading fails.
        val body = remember(file) {
          ctx.assets.open("licences/$file").bufferedReader().use { it.readText() }
        }
        Text(body, style = MaterialTheme.typography.bodyMedium, color = BaoTheme.colors.ink)
      }
    }
  }
}
