/*
 * Turns run events into spoken cue clips played one after another. The cue methods pick clip
 * names. variant() swaps in a seeded numbered alternative, and lengthClip() and distanceClip()
 * round a value to a clip that exists. play() turns each name into a raw resource id and queues
 * it. next() plays the head of the queue and, on completion, releases that player before starting
 * the next, so at most one MediaPlayer is alive.
 */
package app.zallenix.tracking

import android.content.Context
import android.media.MediaPlayer
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.random.Random

import app.zallenix.core.Step
import app.zallenix.core.TimedSegment
import app.zallenix.core.Units

/**
 * Spoken cues from the raw cue_* clips, found by name and played one after another.
 *
 * A segment is announced by its kind, then its distance when it has one, else its length.
 * Kinds with numbered variants (cue_run_0, cue_run_1, …) take one picked from the run's seed.
 */
class VoiceCues(private val context: Context) {

    private var random = Random(0)
    private val queue = ArrayDeque<Int>()
    private var player: MediaPlayer? = null

    /** Same seed, same variants: the clips of one run can be heard again. */
    fun newRun(seed: Long) {
        random = Random(seed)
    }

    /** [pipFirst] plays the long pip before the words. */
    fun segmentStarted(segment: TimedSegment, pipFirst: Boolean) {
        if (pipFirst) play("pip_long")
        play(variant(segment.kind.clip))
        // Metres win over seconds when both are set. A null clip name plays nothing, so only the
        // kind is spoken.
        play(segment.meters?.let { distanceClip(it) } ?: lengthClip(segment.seconds))
    }

    /**
     * What comes next: the end, a run, or a walk; the walk after the [lastRun] has its own clip.
     */
    fun headsUp(next: TimedSegment?, lastRun: Boolean) =
        play(
            variant(
                when {
                    next == null -> "next_end"
                    next.kind.running -> "next_run"
                    lastRun -> "next_last"
                    else -> "next_walk"
                },
            ),
        )

    fun halfway() = play(variant("halfway"))

    fun finished(pipFirst: Boolean) {
        if (pipFirst) play("pip_long")
        play(variant("done"))
    }

    fun pip() = play("pip")

    fun pipLong() = play("pip_long")

    fun release() {
        queue.clear()
        player?.release()
        player = null
    }

    /** name_0, name_1, … that exist; one of them from the seed, or the plain name when none. */
    private fun variant(name: String): String {
        // Counts from _0 and stops at the first missing index: with _0, _1 and _3 present, count
        // is 2 and _3 is never picked.
        val count = generateSequence(0) { it + 1 }.takeWhile { id("${name}_$it") != 0 }.count()
        // Makes one draw per call that has variants, so the same seed and the same order of cues
        // give the same clips.
        return if (count == 0) name else "${name}_${random.nextInt(count)}"
    }

    /**
     * Under a minute: the nearest of cue_s15/s20/s30/s45. Otherwise minutes, to the half minute
     * where a cue_m*h clip exists, else to the whole minute, else to the nearest five.
     */
    private fun lengthClip(seconds: Int): String? {
        // minBy keeps the first of equal distances: 25 s is 5 from both 20 and 30 and gives s20.
        // Anything under 15 gives s15.
        if (seconds < 60) return "s" + listOf(15, 20, 30, 45).minBy { abs(it - seconds) }
        val halves = (seconds / 30.0).roundToInt()
        val whole = (seconds / 60.0).roundToInt()
        // For 150 s, halves is 5, so m2h is tried, then m3 (2.5 rounds up), then m5. The result is
        // null when none of them exists.
        return listOf(
            if (halves % 2 == 1) "m${halves / 2}h" else "m${halves / 2}",
            "m$whole",
            "m${(seconds / 300.0).roundToInt() * 5}",
        ).firstOrNull { id(it) != 0 }
    }

    /**
     * Metres to the nearest hundred while that is under 1,000 (cue_d*). Otherwise the user's unit
     * to the half (cue_k*, cue_k*h or cue_mi*, cue_mi*h), or the whole unit when there is no half
     * clip.
     */
    private fun distanceClip(meters: Int): String? {
        // At least 1, so 0 to 49 m gives d100. 949 m gives d900, while 950 m rounds to 10 and
        // moves on to whole units.
        val hundreds = (meters / 100.0).roundToInt().coerceAtLeast(1)
        if (hundreds < 10) return "d${hundreds * 100}"
        val unit = if (Units.miles) "mi" else "k"
        val value = Units.of(meters / 1000.0)
        // A value of 2.3 doubles to 4.6 and rounds to 5 halves, so k2h (or mi2h) is tried before
        // k2.
        val halves = (value * 2).roundToInt()
        return listOf(
            if (halves % 2 == 1) "$unit${halves / 2}h" else "$unit${halves / 2}",
            "$unit${value.roundToInt()}",
        ).firstOrNull { id(it) != 0 }
    }

    private fun id(name: String): Int =
        context.resources.getIdentifier("cue_$name", "raw", context.packageName)

    /** Queues the clip; a name with no clip plays nothing. */
    private fun play(name: String?) {
        val res = name?.let { id(it) } ?: 0
        if (res == 0) return
        queue.addLast(res)
        if (player == null) next()
    }

    private fun next() {
        val res = queue.removeFirstOrNull() ?: return
        // A clip that cannot be opened is skipped.
        val mp = MediaPlayer.create(context, res) ?: return next()
        player = mp
        mp.setOnCompletionListener {
            it.release()
            player = null
            next()
        }
        mp.start()
    }

    private val Step.Kind.clip: String get() = name.lowercase()
}
