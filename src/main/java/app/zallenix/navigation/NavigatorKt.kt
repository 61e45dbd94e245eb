@file:JvmName("NavigatorKt")

package app.zallenix.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * Reading this with no navigator provided throws.
 */
val LocalNavigator = staticCompositionLocalOf<Navigator> { error("No navigator") }

/**
 * The saver keeps the tab and pages across recreation of the activity.
 */
@Composable
fun rememberNavigator(): Navigator =
    rememberSaveable(saver = Navigator.saver) { Navigator() }
