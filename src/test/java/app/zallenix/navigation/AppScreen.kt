package app.zallenix.navigation

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Reads and works the app's Compose windows under Robolectric through their semantics, as a user
 * would: texts, clicks, typing, and waiting while the backend answers on other threads.
 */
object AppScreen {
    /** Every window's root view, dialogs and sheets included. */
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance)
        @Suppress("UNCHECKED_CAST")
        return (views as List<View>).toList()
    }

    private fun views(view: View): Sequence<View> = sequenceOf(view) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } }
            ?: emptySequence())

    private fun tree(node: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(node) + node.children.asSequence().flatMap { tree(it) }

    fun nodes(): List<SemanticsNode> = windows().flatMap { window ->
        views(window).filterIsInstance<ViewRootForTest>().flatMap { tree(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** The texts on screen, in drawing order. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun shows(text: String): Boolean = texts().any { text in it }

    /** Lets the main looper and its clock run, and the other threads answer, for [millis]. */
    fun idle(millis: Long = 200) {
        repeat((millis / 50).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Idles until [done] holds; fails with the screen's texts after a minute. */
    fun waitFor(what: String, done: () -> Boolean) {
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
        generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        val field = nodes().first { SemanticsActions.SetText in it.config && tree(it).any { n -> n.texts().any { label in it } } }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}
