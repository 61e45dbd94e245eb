package app.zallenix.components

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.zallenix.core.CoachMood
import app.zallenix.core.Step
import app.zallenix.mascot.BaoCharacter
import app.zallenix.theme.ZalleNixTheme
import app.zallenix.theme.BaoTheme
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h900dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TmpRenderTest {
    @Test
    fun render() {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var clicked = 0
        a.setContent {
            ZalleNixTheme(darkTheme = false) {
                Column(Modifier.background(BaoTheme.colors.paper).padding(8.dp)) {
                    for (row in CoachMood.entries.chunked(5)) Row { row.forEach { BaoCharacter(it, 72.dp, particles = true) } }
                    BaoCard { SectionLabel("Card"); WorkoutShape(listOf(Step.Single(Step.Kind.WARMUP, 300), Step.Repeat(4, listOf(Step.Single(Step.Kind.RUN, 60, hr = 130..145), Step.Single(Step.Kind.WALK, 90))), Step.Single(Step.Kind.COOLDOWN, 300))) }
                    StepList(listOf(Step.Single(Step.Kind.WARMUP, 300), Step.Repeat(4, listOf(Step.Single(Step.Kind.RUN, 60, hr = 130..145, paceSecondsPerKm = 330..360), Step.Single(Step.Kind.WALK, 90, distanceMeters = 400)))), true)
                }
                BaoSheet(onDismiss = {}, title = "Delete this run?", icon = "shoe", accent = BaoTheme.colors.error, subtitle = "Tue", message = "Gone for good.",
                    primary = SheetAction("Delete", destructive = true) { clicked++ }, secondary = SheetAction("Keep", enabled = false) { clicked += 10 })
            }
        }
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400)) }
        val v = a.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File("/tmp/uikit-shot.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val g = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val roots = (g.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(g) as List<*>).map { it as android.view.View }
        println("ROOTS " + roots.size + " " + roots.map { it.javaClass.name })
        roots.forEachIndexed { i, r ->
            if (r.width > 0) {
                val b = Bitmap.createBitmap(r.width, r.height, Bitmap.Config.ARGB_8888); r.draw(Canvas(b))
                File("/tmp/uikit-root$i.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
