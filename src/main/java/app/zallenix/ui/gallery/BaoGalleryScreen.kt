/*
 * Draws a scrolling screen with one card for each CoachMood constant. Each card shows the mood's
 * name, then a light panel and a dark panel, in that order. Each panel sits inside its own
 * ZalleNixTheme, so the labels and backgrounds read that theme's colors. Inside each panel,
 * BaoCharacter is drawn at three small sizes in a row and then once large.
 */
package app.zallenix.ui.gallery

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.zallenix.components.BaoCard
import app.zallenix.components.Headline
import app.zallenix.components.QuietBack
import app.zallenix.core.CoachMood
import app.zallenix.mascot.BaoCharacter
import app.zallenix.theme.ZalleNixTheme
import app.zallenix.theme.BaoTheme

/** Bao's mood gallery — every expression, in light and dark themes at several sizes. */
@Composable
fun BaoGalleryScreen(modifier: Modifier, onBack: () -> Unit) {
    // verticalScroll comes before padding, so the 20dp inset sits inside the scrolled content and
    // moves with it.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        QuietBack(onBack = onBack)
        Headline("Bao's *many* moods.")
        // Cards follow the enum's declaration order, so there is one card for each constant.
        CoachMood.entries.forEach { mood ->
            BaoCard {
                // The name is lowercased and only its first character is uppercased, so a constant
                // spelled FOO_BAR shows as "Foo_bar".
                Text(mood.name.lowercase().replaceFirstChar { it.uppercase() },
                    color = BaoTheme.colors.ink, style = MaterialTheme.typography.titleLarge)
                // Light + dark
                listOf(false, true).forEach { dark ->
                    ZalleNixTheme(darkTheme = dark) {
                        // The background reads BaoTheme.colors.paper inside the nested
                        // ZalleNixTheme, so each half shows that theme's own paper rather than the
                        // outer screen's colors.
                        Column(
                            Modifier.fillMaxWidth().background(BaoTheme.colors.paper).padding(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The muted color also comes from the nested theme, so the label
                            // contrasts with that panel's own paper.
                            Text(if (dark) "Dark" else "Light", color = BaoTheme.colors.muted,
                                style = MaterialTheme.typography.labelLarge)
                            // SpaceBetween pushes the first and last figures to the edges, and
                            // CenterVertically lines up figures of different heights on their
                            // centres.
                            Row(Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically) {
                                listOf(28, 44, 72).forEach { size ->
                                    BaoCharacter(mood, size.dp, true)
                                }
                            }
                            // Below the row, one 200dp figure per theme brings each mood to eight
                            // drawings in all.
                            BaoCharacter(mood, size = 200.dp, true)
                        }
                    }
                }
            }
        }
    }
}
