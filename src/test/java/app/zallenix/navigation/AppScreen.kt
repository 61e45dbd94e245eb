/*
 * Each test pairs fresh(), called before the activity starts, with close(), called before its
 * server shuts down. fresh() points the app at the backend and clears the process-wide objects a
 * previous test left behind, so nothing from that test leaks into the next. In between, every
 * query gathers semantics nodes from all window roots and reads their texts. Actions call a node's
 * semantics action directly and then idle, so effects are on screen before the next query. Waiting
 * runs the looper clock in 50 ms steps and sleeps briefly for real time, so replies from backend
 * threads can arrive.
 */
package app.zallenix.navigation

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.work.impl.WorkManagerImpl
import com.posthog.PostHog
import com.posthog.PostHogStateless
import java.time.DayOfWeek
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertFalse
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

import app.zallenix.backend.Backend
import app.zallenix.backend.Command
import app.zallenix.stubs.BackendStandIn
import app.zallenix.sync.SyncCoordinator

/**
 * Reads and works the app's Compose windows under Robolectric through their semantics, as a user
 * would: texts, clicks, typing, and waiting while the backend answers on other threads.
 */
object AppScreen {
    /** Readies a test of the running app: [app] talks to [server], and the process-wide parts start afresh. */
    fun fresh(app: Application, server: BackendStandIn) {
        // Runs first, before anything in the test can obtain the backend.
        server.pointAt(app)
        // Frames come only as the clock moves, so Bao's endless animations let the looper idle.
        ShadowChoreographer.setPaused(true)
        // Compose's main-thread dispatcher outlives the test before it, whose looper was cleared
        // with its dispatches still marked as scheduled; unmarked, it schedules again.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
            // Reflection clears both private flags on the shared dispatcher instance.
            AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(ui, false)
        }
        // The process-wide WorkManager, SyncCoordinator and view-model factory start again with this
        // test's application.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach {
            // With both static instances null, the next WorkManager lookup builds a new one on
            // this test's application.
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        SyncCoordinator::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps each authority's roots, which lie in an earlier test's data directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        restartPostHog()
    }

    /**
     * Closes PostHog, so that the next setup starts it with that test's application, and drops the
     * settings it held: a setup reads the stored opt-out through them, from an earlier test's data.
     */
    fun restartPostHog() {
        PostHog.close()
        val shared = PostHog::class.java.getDeclaredField("shared").apply { isAccessible = true }.get(null)
        PostHogStateless::class.java.getDeclaredField("config").apply { isAccessible = true }.set(shared, null)
    }

    /**
     * Takes down the test's windows while its looper still holds their frames: a window left up
     * keeps its traversal and its composition, which would run on the next test's reset looper and
     * clock. An activity's window goes first, its composition dismissing its own dialogs and sheets.
     */
    fun close() {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val remove = global.getMethod("removeView", View::class.java, Boolean::class.javaPrimitiveType)
        // The window list is read again on each pass, because removing an activity's window can
        // also take its dialogs away. The `true` asks for immediate removal. The loop ends once no
        // window is left.
        while (true) remove.invoke(global.getMethod("getInstance").invoke(null), windows().firstOrNull() ?: break, true)
        // Lets the looper process what the removals queued.
        idle()
    }

    /** A user signed in at [server] whose plan has a session every day. */
    fun signedInWithPlan(app: Application, server: BackendStandIn, email: String) {
        val backend = Backend.get(app)
        // Signs in through the backend directly, without going through the screens, using the code
        // the server issued.
        backend.requestCode(email)
        backend.verifyCode(email, server.code(email)!!)
        val days = JsonArray(DayOfWeek.entries.map { JsonPrimitive(it.name) })
        // The setup answers list all seven days, and the time zone is UTC.
        backend.command(Command.SETUP, mapOf("answers" to JsonObject(mapOf("days" to days)), "timeZone" to JsonPrimitive("UTC")))
        // drain() sends the queued commands. The sign-in counts as failed if draining stopped.
        assertFalse(backend.drain().stopped)
    }

    /** Every window's root view, dialogs and sheets included. */
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        // WindowManagerGlobal keeps its root views in a private list. The copy below lets close()
        // remove windows without changing the list it got back.
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance)
        @Suppress("UNCHECKED_CAST")
        return (views as List<View>).toList()
    }

    /**
     * Depth-first and parent before children, so views come in drawing order.
     */
    private fun views(view: View): Sequence<View> = sequenceOf(view) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } }
            ?: emptySequence())

    /**
     * Walks the unmerged tree, so a text inside a merged button is still its own node with its own
     * parents.
     */
    private fun tree(node: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(node) + node.children.asSequence().flatMap { tree(it) }

    /**
     * Only Compose roots implement ViewRootForTest, so plain views give no nodes.
     */
    fun nodes(): List<SemanticsNode> = windows().flatMap { window ->
        views(window).filterIsInstance<ViewRootForTest>().flatMap { tree(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * Includes a field's current contents as well as its static texts, so typed values can be
     * found.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** The texts on screen, in drawing order. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /**
     * A substring test, so a query for part of a longer text still matches.
     */
    fun shows(text: String): Boolean = texts().any { text in it }

    /** Lets the main looper and its clock run, and the other threads answer, for [millis]. */
    fun idle(millis: Long = 200) {
        // 200 ms gives four 50 ms steps. Anything under 50 ms still runs one step.
        repeat((millis / 50).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // A real sleep, so replies from backend threads can arrive between clock steps.
            Thread.sleep(10)
        }
    }

    /** Idles until [done] holds; fails with the screen's texts after a minute. */
    fun waitFor(what: String, done: () -> Boolean) {
        // Measured in real time, not looper time, because each round advances the looper clock by
        // 100 ms.
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what; the screen shows ${texts()}" }
            idle(100)
        }
    }

    fun waitFor(text: String) = waitFor("\"$text\"") { shows(text) }

    /** Clicks the first node showing [text], through the nearest node that takes clicks. */
    fun click(text: String) {
        val node = nodes().firstOrNull { node -> node.texts().any { text in it } } ?: error("No \"$text\" in ${texts()}")
        // Climbs parents until one takes clicks, so text inside a button triggers the button. It
        // throws if no ancestor has OnClick.
        generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Clicks the last node reading exactly [text], as a sheet's button drawn over the screen. */
    fun clickLast(text: String) {
        // Unlike click(), this needs an exact text match and searches from the end, where later
        // windows come.
        generateSequence(nodes().last { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }) { it.parent }
            .first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        // Finds the first editable node whose subtree holds the label, because a field's label
        // sits inside its own semantics tree.
        val field = nodes().first { SemanticsActions.SetText in it.config && tree(it).any { n -> n.texts().any { label in it } } }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}
