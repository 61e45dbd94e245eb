/*
 * Shows TrackerScreen alone in a bare activity over a finished run published to TrackerHub,
 * presses one button on its rating sheet and reports what onSave received and whether onClose ran.
 * The Compose root is found by walking the activity's view tree, and buttons are pressed through
 * their semantics click actions, with the main looper idled before and after. Saving without a
 * rating must hand on the tracked run with no effort, discarding must save nothing, and both close
 * the screen and leave the hub inactive.
 */
package app.zallenix.tracking

import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

import app.zallenix.core.Point
import app.zallenix.core.Run
import app.zallenix.core.RunTimeline
import app.zallenix.core.Session
import app.zallenix.core.SessionKind
import app.zallenix.core.Step
import app.zallenix.navigation.AppScreen
import app.zallenix.theme.ZalleNixTheme

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TrackerScreenTest {
    /**
     * One 60 s run, then one 60 s walk.
     */
    private val steps = listOf(Step.Single(Step.Kind.RUN, 60), Step.Single(Step.Kind.WALK, 60))
    private val session = Session(LocalDate.of(2026, 3, 2), SessionKind.RUN_WALK, "Week 1 · Run & walk", "", steps, 1)

    @After
    fun tearDown() = AppScreen.close()
    /**
     * The saved run's id is built from this start time.
     */
    private val start = Instant.parse("2026-03-02T07:00:00Z")

    /** Shows the screen over a finished run and presses [label]; gives what was saved and whether it closed. */
    private fun finishWith(label: String): Pair<Pair<Run, Int?>?, Boolean> {
        // finished = true brings up the rating sheet at once; elapsed 100 at index 1 means the 60
        // s run is done and 40 s of the walk.
        TrackerHub.publish(
            TrackerSnapshot(
                active = true, title = session.title, segments = RunTimeline.of(steps), startedAt = start,
                elapsed = 100, index = 1, finished = true, meters = 250.0, route = listOf(Point(51.5, -0.1)),
            ),
        )
        // Frames only as the clock moves: the rating sheet's popup asks for one after another.
        ShadowChoreographer.setPaused(true)
        var saved: Pair<Run, Int?>? = null
        var closed = false
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // The callbacks only record what they receive, for finishWith to return.
            ZalleNixTheme { TrackerScreen(session, detailed = true, onSave = { r, e -> saved = r to e }, onClose = { closed = true }) }
        }
        settle()
        // The Compose content sits under a view implementing ViewRootForTest, whose semantics
        // owner gives the node tree.
        val root = views(activity.window.decorView).filterIsInstance<ViewRootForTest>().first()
        val node = nodes(root.semanticsOwner.unmergedRootSemanticsNode)
            .first { label in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        // The label's own node may not be clickable, so the nearest ancestor with OnClick is
        // pressed.
        generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        settle()
        return saved to closed
    }

    @Test
    fun savingWithoutRatingHandsOnTheTrackedRun() {
        val (saved, closed) = finishWith("Save without rating")
        val (run, effort) = saved!!
        assertNull(effort)
        // The id is phone- plus the start in epoch milliseconds; seconds and meters come from the
        // snapshot, and runningSeconds counts only the finished 60 s run step.
        assertEquals(listOf("phone-${start.toEpochMilli()}", 100, 250.0, 60), listOf(run.id, run.seconds, run.meters, run.runningSeconds))
        assertEquals(listOf(Point(51.5, -0.1)), run.route)
        assertEquals(true, closed)
        assertFalse(TrackerHub.state.value.active)
    }

    @Test
    fun discardingSavesNothing() {
        val (saved, closed) = finishWith("Discard this run")
        assertNull(saved)
        assertEquals(true, closed)
        assertFalse(TrackerHub.state.value.active)
    }

    /**
     * Advances the main looper by half a second so pending callbacks and frames run.
     */
    private fun settle() = ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)

    /**
     * Every view under v, v first, depth first.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
}
