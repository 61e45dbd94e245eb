package app.zallenix

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf

import app.zallenix.navigation.BaoNavigation
import app.zallenix.theme.ZalleNixTheme

class MainActivity : ComponentActivity() {

    // An incoming intent that still needs to be consumed by the navigation.
    private val importIntent = mutableStateOf<Intent?>(null)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later getIntent() calls then see this intent rather than the one that launched the
        // activity.
        setIntent(intent)
        importIntent.value = intent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The launch intent takes the same path as later ones; onImportConsumed resets it to null
        // so navigation handles each intent once. A recreated activity has handled it already.
        if (savedInstanceState == null) importIntent.value = intent
        setContent {
            ZalleNixTheme {
                BaoNavigation(
                    importIntent = importIntent.value,
                    onImportConsumed = { importIntent.value = null },
                )
            }
        }
    }
}
