package app.zallenix.ui.settings

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import app.zallenix.MainActivity
import app.zallenix.navigation.AppScreen
import app.zallenix.stubs.BackendStandIn
import app.zallenix.update.Updater

/** The Settings tab in the running app, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = BackendStandIn()

    @Before
    fun setUp() {
        AppScreen.fresh(app, server)
        // The check on launch stays silent only while no manual check has been asked for.
        @Suppress("UNCHECKED_CAST")
        (Updater::class.java.getDeclaredField("checks").apply { isAccessible = true }.get(Updater) as MutableStateFlow<Int>).value = 0
        AppScreen.signedInWithPlan(app, server, EMAIL)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        AppScreen.waitFor("TODAY'S SESSION")
        // Settings is opened through the tab bar, as a user would, once the Today screen has
        // loaded.
        openTab("Settings")
        AppScreen.waitFor("Help improve Bao")
    }

    @After
    fun tearDown() {
        AppScreen.close()
        server.close()
    }

    private fun openTab(label: String) {
        // A tab matches when the label is among its own or its descendants' texts; its click
        // action is invoked directly.
        AppScreen.nodes().first { it.config.getOrNull(SemanticsProperties.Role) == Role.Tab && label in texts(it) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        AppScreen.idle()
    }

    /**
     * Collects the node's own texts followed by all of its descendants' texts, depth first.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    @Test
    fun theUnitsSwitchSetsMilesAtTheBackendAndTheLabels() {
        AppScreen.click("Use miles")
        AppScreen.waitFor("miles in the profile") { server.user(EMAIL)!!.profile!!.optBoolean("miles") }
        openTab("Progress")
        AppScreen.waitFor("a mile label") { "mi" in AppScreen.texts() }
        // After the switch, the Progress labels use miles and no longer use km.
        assertFalse("km" in AppScreen.texts())
    }

    @Test
    fun signingOutAfterConfirmingShowsTheSignInFlow() {
        AppScreen.click("Sign out")
        AppScreen.waitFor("Stay signed in")
        // The dialog's confirm button shares the label and comes last.
        AppScreen.clickLast("Sign out")
        AppScreen.waitFor("I already have an account")
        assertTrue(server.user(EMAIL) != null)
    }

    @Test
    fun deletingTheAccountAfterConfirmingRemovesItAtTheBackend() {
        AppScreen.click("Delete my account")
        AppScreen.waitFor("Delete everything")
        AppScreen.click("Delete everything")
        AppScreen.waitFor("I already have an account")
        assertNull(server.user(EMAIL))
        assertTrue(server.log.any { it.startsWith("DELETE /functions/v1/account") && it.endsWith("200") })
    }

    @Test
    fun aManualCheckOffersANewerBuildAndHandsItToTheInstaller() {
        // A short payload that is compared byte for byte once the installer has it.
        val apk = byteArrayOf(0x50, 0x4b, 3, 4, 1, 2, 3)
        // versionCode 145 is offered as newer; the test below uses 144, which is not.
        server.release = JSONObject().put("versionCode", 145).put("versionName", "1.45").put("notes", "Faster maps.") to apk
        AppScreen.click("Check for updates")
        AppScreen.waitFor("Bao Run 1.45 is ready")
        AppScreen.clickLast("Update")
        AppScreen.waitFor("the installer") { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(apk.contentEquals(app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() }))
        // The offer goes with the next frame after the installer starts.
        AppScreen.waitFor("the offer to close") { !AppScreen.shows("Bao Run 1.45 is ready") }
    }

    @Test
    fun aManualCheckWithNoNewerBuildSaysTheAppIsUpToDate() {
        server.release = JSONObject().put("versionCode", 144).put("versionName", "1.44").put("notes", "") to byteArrayOf(1)
        AppScreen.click("Check for updates")
        AppScreen.waitFor("the up-to-date toast") { ShadowToast.getTextOfLatestToast() == "You're on the latest version" }
        assertFalse(AppScreen.shows("is ready"))
    }

    @Test
    fun theHealthPageWithoutHealthConnectSaysSoAndStaysUp() {
        // With checking on, starting an activity that nothing can handle fails as it would on a
        // phone without Health Connect.
        shadowOf(app).checkActivities(true)
        AppScreen.click("Health & recovery")
        AppScreen.waitFor("Open Android health settings")
        AppScreen.click("Open Android health settings")
        AppScreen.waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "Health Connect settings aren't available on this phone." }
        // The page stays open after the failure.
        assertTrue(AppScreen.shows("Open Android health settings"))
    }

    @Test
    fun theLicencesPageOpensWithEachCredit() {
        AppScreen.click("Open-source licences")
        AppScreen.waitFor("Made with care.")
        assertTrue(AppScreen.shows("unmodified copy of DejaVu Sans"))
        assertTrue(AppScreen.shows("OpenStreetMap contributors"))
    }

    private companion object {
        const val EMAIL = "runner@example.com"
    }
}
