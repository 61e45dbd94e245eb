/*
 * Runs TrackerService directly, without the app's start-up, on a timeline handed over through
 * TrackerHub.pending before the start command. Time moves only with the main looper, and every
 * MediaPlayer Robolectric creates is recorded, so the voice cues can be read back as clip names
 * after each step. The tests check the three-second countdown, the cue order per segment, route
 * and distance from simulated fixes, stopping early on the finish action, and which length or
 * distance clip VoiceCues picks in metric or imperial units.
 */
package app.zallenix.tracking

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.media.MediaPlayer
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer

import app.zallenix.core.Point
import app.zallenix.core.RunTimeline
import app.zallenix.core.Step
import app.zallenix.core.Step.Kind
import app.zallenix.core.TimedSegment
import app.zallenix.core.Units

// A plain Application: the service needs nothing of the app's start-up.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TrackerServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val players = mutableListOf<MediaPlayer>()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Each clip reports a 200 ms length and no preparation delay, so it finishes within one
        // looper step.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // Voice mode, so cues play as clips that clips() can read back.
        CueOutput(app).setModes(setOf(CueMode.VOICE))
        TrackerHub.reset()
    }

    @After
    fun tearDown() {
        TrackerHub.reset()
        // Units.miles is global; resetting it keeps clipChoice's switch out of other tests.
        Units.miles = false
    }

    /** Clips played so far, without their variant numbers: "run", "m1", … */
    private fun clips(): List<String> = players.map {
        // Strips the cue_ prefix and a trailing one-digit variant, so cue_run_2 reads as run; the
        // list is then cleared so each call returns only the clips since the last.
        app.resources.getResourceEntryName(shadowOf(it).sourceResId).removePrefix("cue_").replace(Regex("_\\d$"), "")
    }.also { players.clear() }

    private fun seconds(n: Long) = ShadowLooper.idleMainLooper(n, TimeUnit.SECONDS)

    private fun fix(lat: Double, lon: Double) =
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat
                longitude = lon
                accuracy = 5f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
            },
        )

    private fun start(segments: List<TimedSegment>) =
        Robolectric.buildService(TrackerService::class.java).create().also {
            // Set after create and before startCommand, which takes the title and segments from
            // it.
            TrackerHub.pending = "Run & walk" to segments
            it.startCommand(0, 1)
        }

    @Test
    fun sessionCountsDownCuesEachSegmentAndTracksTheRoute() {
        val run = Step.Single(Kind.RUN, 60)
        val walk = Step.Single(Kind.WALK, 60)
        start(RunTimeline.of(listOf(Step.Repeat(2, listOf(run, walk)))))
        assertEquals(3, TrackerHub.state.value.countdown)
        fix(51.4, -0.1) // before the start the dot moves and the route waits
        ShadowLooper.idleMainLooper()
        assertEquals(Point(51.4, -0.1), TrackerHub.state.value.here)

        seconds(3)
        assertEquals(0, TrackerHub.state.value.countdown)
        fix(51.5, -0.1)
        // Five seconds into the first run: three countdown pips, the long pip, then the run's
        // cues.
        seconds(5)
        assertEquals(listOf("pip", "pip", "pip", "pip_long", "run", "m1"), clips())
        seconds(20)
        fix(51.501, -0.1)
        // Now 61 s in, so the walk has begun, announced by its heads-up.
        seconds(36)
        assertEquals(listOf("next_walk", "pip_long", "walk", "m1"), clips())
        var s = TrackerHub.state.value
        assertEquals(1, s.index)
        assertEquals(Kind.WALK, s.current!!.kind)
        assertEquals(listOf(Point(51.5, -0.1), Point(51.501, -0.1)), s.route)
        // 0.001° of latitude is about 111.2 m.
        assertEquals(111.2, s.meters, 0.1)

        seconds(120)
        // The second run is the last: the heads-up in it names the last walk.
        assertEquals(listOf("next_run", "pip_long", "run", "m1", "halfway", "next_last", "pip_long", "walk", "m1"), clips())
        seconds(60)
        assertEquals(listOf("next_end", "pip_long", "done"), clips())
        s = TrackerHub.state.value
        assertTrue(s.finished)
        // Four 60 s segments, 240 s in all.
        assertEquals(240, s.elapsed)

        fix(51.502, -0.1) // after the end nothing more is tracked
        ShadowLooper.idleMainLooper()
        assertEquals(2, TrackerHub.state.value.route.size)
    }

    @Test
    fun finishingEarlyKeepsWhatWasTimed() {
        val service = start(RunTimeline.of(listOf(Step.Single(Kind.EASY, 600))))
        // Three seconds of countdown, then 95 s of the 600 s segment.
        seconds(3 + 95)
        service.withIntent(android.content.Intent().setAction(TrackerService.ACTION_FINISH)).startCommand(0, 2)
        // Time after the finish adds nothing: elapsed stays at the 95 s timed, still in the first
        // segment.
        seconds(30)
        val s = TrackerHub.state.value
        assertTrue(s.finished)
        assertEquals(95, s.elapsed)
        assertEquals(0, s.index)
    }

    /** Segment lengths and distances pick the nearest clip that exists, in the user's units. */
    @Test
    fun clipChoice() {
        val voice = VoiceCues(app)
        // Starts one segment, gives its cue five seconds to play, and returns the last clip.
        fun said(seconds: Int, meters: Int? = null): String {
            voice.segmentStarted(TimedSegment(Kind.EASY, seconds, 0, "", meters), false)
            seconds(5)
            return clips().last()
        }
        assertEquals("s45", said(40))
        assertEquals("m1h", said(90))
        assertEquals("m12", said(11 * 60 + 30)) // no cue_m11h
        assertEquals("m65", said(64 * 60))
        assertEquals("d400", said(180, 400))
        assertEquals("k1", said(300, 960))
        assertEquals("k1h", said(450, 1500))
        Units.miles = true
        assertEquals("mi1", said(600, 1609))
        assertEquals("mi3h", said(1800, 5632))
    }
}
