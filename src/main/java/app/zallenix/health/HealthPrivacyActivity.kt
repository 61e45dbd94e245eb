/*
 * Renders a fixed, scrollable explanation of how health data is read and kept, inside the app
 * theme, with a single control that closes the screen. Everything is built in onCreate through
 * Compose, and the screen holds no state beyond its scroll position and performs no health reads
 * itself.
 */
package app.zallenix.health

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.zallenix.components.QuietBack
import app.zallenix.components.ScreenHeading
import app.zallenix.theme.ZalleNixTheme
import app.zallenix.theme.BaoTheme

class HealthPrivacyActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so content draws behind the system bars, and the safe-drawing
        // padding below then keeps the text clear of them.
        enableEdgeToEdge()
        setContent { ZalleNixTheme {
            // Modifier order matters here. The paper background comes before the insets padding so
            // it also fills the area under the bars, scrolling sits inside the safe area, and the
            // 24dp padding scrolls with the content. Children are separated by 20dp.
            Column(Modifier.fillMaxSize().background(BaoTheme.colors.paper).safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp), Arrangement.spacedBy(20.dp)) {
                // Passing finish closes this activity and returns to whatever started it.
                QuietBack("Close", onBack = ::finish)
                ScreenHeading("Your health, your choice","A little context.\n*Kept private*.")
                Text("Bao Run reads only the Health Connect categories you approve. It never writes health records.")
                Text("Sleep, resting heart rate, HRV and recent exercise provide context for recovery suggestions. Weight and height supply current measurements alongside your saved setup values.")
                Text("Reads happen when you open Bao or refresh the health screen. There is no background health permission, account, server upload, advertising or sale of health data.")
                Text("Raw Health Connect records are not copied into Bao's database. Current readings are held in memory. Bao keeps the resting-pulse reference used for training targets so background watch updates stay consistent. Your accepted recovery choices are saved with your plan so easier days aren't treated as failed runs.")
                Text("You can grant only some categories, revoke access in Android's Health Connect settings, or disconnect in Bao. No permission or missing data leaves your normal plan available.")
                Text("Readiness is a transparent estimate, not a diagnosis or a promise that exercise is safe. How you feel matters; you can keep the original session or choose recovery.")
            }
        } }
    }
}
