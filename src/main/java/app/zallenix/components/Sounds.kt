package app.zallenix.components

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

object Sounds {
    private var pool: SoundPool? = null
    private val ids = mutableMapOf<Sfx, Int>()
    private lateinit var audio: AudioManager

    fun warm(context: Context) = ensure(context)

    private fun ensure(context: Context) {
        // The pool is stored only after every load is queued, so ids is filled once this returns
        // early.
        if (pool != null) return
        audio = context.getSystemService(AudioManager::class.java)!!
        // At most three sounds play at once.
        val pool = SoundPool.Builder()
            .setMaxStreams(3)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .build()
        // The application context keeps the pool from holding an activity.
        Sfx.entries.forEach { ids[it] = pool.load(context.applicationContext, it.res, 1) }
        this.pool = pool
    }

    fun play(context: Context, sfx: Sfx) {
        ensure(context)
        // NORMAL mode only; SILENT and VIBRATE stay quiet. Note `>= NORMAL` is not the test
        // here: the constants are 0 SILENT, 1 VIBRATE, 2 NORMAL.
        if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        // A sound that has no id plays nothing. It plays at priority 1, once, at normal rate.
        ids[sfx]?.let { pool?.play(it, sfx.volume, sfx.volume, 1, 0, 1f) }
    }
}

/** A composable convenience over [Sounds.play]. */
@Composable
fun rememberSound(): (Sfx) -> Unit {
    val context = LocalContext.current
    // Keyed on context so the same lambda is reused across recompositions. Warming here queues the
    // clips' loads when the screen first composes, so they are ready by the first play.
    return remember(context) { Sounds.warm(context); { sfx: Sfx -> Sounds.play(context, sfx) } }
}
