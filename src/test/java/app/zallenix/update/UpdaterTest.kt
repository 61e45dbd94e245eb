package app.zallenix.update

import android.app.Application
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import app.zallenix.backend.Backend
import app.zallenix.stubs.BackendStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdaterTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * pointAt writes this server's address and key into the app's preferences before Backend is
     * first used in setUp.
     */
    private val server = BackendStandIn().also { it.pointAt(app) }
    /**
     * Arbitrary APK bytes; the download test compares the saved file with them byte for byte.
     */
    private val apk = byteArrayOf(0x50, 0x4b, 3, 4, 1, 2, 3)

    @Before
    fun setUp() {
        // FileProvider keeps each authority's roots for the process, and an earlier test's app had
        // another data directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Installed versionCode 5 is the line the tests draw: an offer of 6 counts as newer, an
        // offer of 5 does not.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 5
        Backend.get(app).run {
            requestCode("ann@example.com")
            verifyCode("ann@example.com", server.code("ann@example.com")!!)
        }
    }

    @After
    fun stop() = server.close()

    private fun offer(code: Int) {
        // versionName is built as 1.<code>, so offer(6) gives the 1.6 that the first test expects.
        server.release = JSONObject().put("versionCode", code).put("versionName", "1.$code").put("notes", "Steadier GPS.") to apk
    }

    @Test
    fun newerReleaseIsDownloadedAndHandedToTheInstaller() {
        offer(6)
        val release = Updater.latest(app)!!
        assertEquals(listOf<Any>(6L, "1.6", "Steadier GPS."), listOf(release.versionCode, release.versionName, release.notes))

        val file = Updater.download(app, release)
        assertArrayEquals(apk, file.readBytes())
        Updater.install(app, file)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The URI's path has to match the provider's updates root, so the download has to land in
        // the directory that root maps.
        assertEquals("content://app.zallenix.sync-files/updates/${file.name}", intent.data.toString())
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun theInstalledVersionOrNoReleaseGivesNothing() {
        offer(5)
        assertNull(Updater.latest(app))
        // With no release on offer, the server answers an empty object, and latest must still give
        // null.
        server.release = null
        assertNull(Updater.latest(app))
    }

    @Test
    fun aFailedDownloadThrows() {
        offer(6)
        val release = Updater.latest(app)!!
        // While online is false, the server closes each request unanswered, so fetching the APK
        // fails even though latest succeeded.
        server.online = false
        assertEquals(true, runCatching { Updater.download(app, release) }.isFailure)
    }
}
