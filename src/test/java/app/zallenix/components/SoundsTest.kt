package app.zallenix.components

import android.app.Application
import android.media.AudioManager
import android.media.SoundPool
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SoundsTest {
    // Sounds keeps its pool and audio manager private, process-wide; the test reads them.
    private fun <T> held(name: String): T =
        Sounds::class.java.getDeclaredField(name).apply { isAccessible = true }.get(Sounds).let {
            @Suppress("UNCHECKED_CAST")
            it as T
        }

    @Test
    fun `sounds play in the normal ringer mode only`() {
        val app: Application = ApplicationProvider.getApplicationContext()
        Sounds.warm(app)
        val pool = shadowOf(held<SoundPool>("pool"))
        val audio = held<AudioManager>("audio")
        pool.clearPlayed()
        for (mode in listOf(AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE)) {
            audio.ringerMode = mode
            Sounds.play(app, Sfx.TAP)
        }
        assertFalse(pool.wasResourcePlayed(Sfx.TAP.res))
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        Sounds.play(app, Sfx.TAP)
        assertTrue(pool.wasResourcePlayed(Sfx.TAP.res))
    }
}
