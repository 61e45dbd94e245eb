package app.zallenix.tracking

import android.content.Context
import android.os.VibrationEffect
import android.os.VibratorManager

import app.zallenix.core.TimedSegment

/**
 * Routes interval moments to whichever outputs the user has switched on:
 * vibration, voice or beeps.
 *
 * Vibration marks segment transitions independently of the other modes; when
 * voice is on it takes the place of beeps.
 */
class CueOutput(private val context: Context) {

    private val prefs = context.getSharedPreferences("bao-tracking", Context.MODE_PRIVATE)
    private val voice = VoiceCues(context)

    /**
     * If nothing is stored, only VIBRATE is on. A stored empty set stays empty. Names that no
     * longer match a CueMode are dropped instead of throwing.
     */
    fun modes(): Set<CueMode> =
        (prefs.getStringSet(KEY, setOf(CueMode.VIBRATE.name)) ?: emptySet())
            .mapNotNull { name -> runCatching { CueMode.valueOf(name) }.getOrNull() }
            .toSet()

    /**
     * apply() updates memory at once, so the next modes() call already sees the new set.
     */
    fun setModes(modes: Set<CueMode>) {
        prefs.edit().putStringSet(KEY, modes.map { it.name }.toSet()).apply()
    }

    private fun pips(modes: Set<CueMode>): Boolean =
        CueMode.VOICE in modes || CueMode.BEEP in modes

    fun newRun(seed: Long) = voice.newRun(seed)

    /**
     * Modes are read on every cue, so a change applies from the next cue. Vibration is independent
     * of the others; voice replaces the beep.
     */
    fun segmentStarted(segment: TimedSegment) {
        val modes = modes()
        if (CueMode.VIBRATE in modes) vibrate(segment.kind.running)
        if (CueMode.VOICE in modes) voice.segmentStarted(segment, true)
        else if (CueMode.BEEP in modes) voice.pipLong()
    }

    /**
     * Heads-up and halfway are voice-only, with no beep or vibration equivalent.
     */
    fun headsUp(next: TimedSegment?, lastRun: Boolean) {
        if (CueMode.VOICE in modes()) voice.headsUp(next, lastRun)
    }

    /**
     * Countdown tick: a pip when voice or beep is on, otherwise a short tap
     * when vibration is on.
     */
    fun countdown() {
        val modes = modes()
        // An audio pip takes precedence, so the tap happens only when both voice and beep are off.
        when {
            pips(modes) -> voice.pip()
            CueMode.VIBRATE in modes -> tap()
        }
    }

    fun halfway() {
        if (CueMode.VOICE in modes()) voice.halfway()
    }

    fun finished() {
        val modes = modes()
        if (CueMode.VIBRATE in modes) vibrate(running = false, long = true)
        if (CueMode.VOICE in modes) voice.finished(true)
        else if (CueMode.BEEP in modes) voice.pipLong()
    }

    fun release() = voice.release()

    private fun tap() {
        // Does nothing when there is no vibrator service or no vibrator hardware.
        val vibrator = context.getSystemService(VibratorManager::class.java)?.defaultVibrator
            ?: return
        if (!vibrator.hasVibrator()) return
        vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    private fun vibrate(running: Boolean, long: Boolean = false) {
        val manager = context.getSystemService(VibratorManager::class.java) ?: return
        val vibrator = manager.defaultVibrator ?: return
        if (!vibrator.hasVibrator()) return
        // The values alternate wait and buzz in milliseconds. For example, 0,500,200,500 gives two
        // 500ms buzzes with 200ms between them.
        val pattern = when {
            long -> longArrayOf(0, 500, 200, 500)            // finished
            running -> longArrayOf(0, 120, 120, 120)         // running: two short taps
            else -> longArrayOf(0, 400)                      // otherwise: one longer buzz
        }
        // A repeat index of -1 plays the pattern once.
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
    }

    private companion object {
        const val KEY = "cues"
    }
}
