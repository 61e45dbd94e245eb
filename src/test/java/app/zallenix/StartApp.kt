package app.zallenix

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

import app.zallenix.navigation.AppScreen
import app.zallenix.stubs.BackendStandIn
import app.zallenix.stubs.GadgetbridgeAccess
import app.zallenix.stubs.GadgetbridgeService
import app.zallenix.stubs.ShadowHealthConnectClient

/**
 * The start command, not a test: runs the app as its host would, under Robolectric, with the
 * stand-ins (the backend server, Health Connect, Gadgetbridge), then writes what shows to
 * target/start.png and prints its texts. Run it by name:
 * `mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowHealthConnectClient::class])
class StartApp {
    @Test
    fun start() {
        val app: Application = ApplicationProvider.getApplicationContext()
        BackendStandIn().use { backend ->
            backend.pointAt(app)
            GadgetbridgeService.install(app)
            GadgetbridgeAccess.install(app)
            // Frames come only as the clock moves, so Bao's endless animations let the looper idle.
            ShadowChoreographer.setPaused(true)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // The first screen settles once the backend has answered.
            AppScreen.idle(3000)
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File("target/start.png").apply { parentFile?.mkdirs() }
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${png.absolutePath}")
            AppScreen.texts().forEach(::println)
        }
    }
}
