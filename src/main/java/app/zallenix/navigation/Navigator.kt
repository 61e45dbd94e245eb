package app.zallenix.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import java.time.LocalDate

/**
 * The app's navigation: which tab is showing and which pages are open over it.
 */
@Stable
class Navigator(tab: Tab = Tab.TODAY, routes: List<Route> = emptyList()) {

    /**
     * Changes only through switchTo, which also clears the pages.
     */
    var tab by mutableStateOf(tab)
        private set

    /**
     * A snapshot list, so pushes and pops recompose readers of top.
     */
    private val stack = mutableStateListOf<Route>().apply { addAll(routes) }

    /** The page on top of the tab, or null to show the tab itself. */
    val top: Route? get() = stack.lastOrNull()

    /** Every open page, oldest first. */
    val routes: List<Route> get() = stack.toList()

    /** True when a page sits over the tab, so Back has somewhere to go. */
    val canGoBack: Boolean get() = stack.isNotEmpty()

    fun open(route: Route) {
        // Reopening the page already on top is ignored. The same route deeper down is still added
        // again.
        if (top != route) stack.add(route)
    }

    fun openDay(date: LocalDate) = open(Route.Session(date))

    fun back() {
        // Back with no page open does nothing.
        stack.removeLastOrNull()
    }

    /** Closes pages until [route] is on top, or until none are left. */
    fun backTo(route: Route?) {
        // Passing null, or a route not on the stack, closes every page.
        while (stack.isNotEmpty() && top != route) stack.removeAt(stack.lastIndex)
    }

    fun switchTo(tab: Tab) {
        // Pages never carry over to another tab.
        stack.clear()
        this.tab = tab
    }

    /**
     * Example: the Plan tab with Calendar then Watch open saves as ["PLAN", "calendar", "watch"].
     */
    companion object {
        /** Saves the tab plus every open page as strings. */
        val saver: Saver<Navigator, List<String>> = Saver(
            save = { nav -> listOf(nav.tab.name) + nav.routes.map { it.encode() } },
            restore = { saved ->
                Navigator(
                    tab = Tab.valueOf(saved.first()),
                    routes = saved.drop(1).mapNotNull { it.decode() },
                )
            },
        )

        /**
         * The when is exhaustive over the sealed Route, so a new page will not compile until it
         * gets a string here. decode must be taught the same string.
         */
        private fun Route.encode(): String = when (this) {
            is Route.Session -> "session:$date"
            is Route.Tracker -> "tracker:$date"
            Route.Calendar -> "calendar"
            Route.EditPlan -> "edit-plan"
            Route.Watch -> "watch"
            Route.Health -> "health"
            Route.Licences -> "licences"
            Route.Gallery -> "gallery"
        }

        /**
         * An unknown string or an unreadable date gives null. mapNotNull then drops that page, and
         * the rest still restores.
         */
        private fun String.decode(): Route? = runCatching {
            when {
                startsWith("session:") -> Route.Session(LocalDate.parse(substringAfter(":")))
                startsWith("tracker:") -> Route.Tracker(LocalDate.parse(substringAfter(":")))
                this == "calendar" -> Route.Calendar
                this == "edit-plan" -> Route.EditPlan
                this == "watch" -> Route.Watch
                this == "health" -> Route.Health
                this == "licences" -> Route.Licences
                this == "gallery" -> Route.Gallery
                else -> null
            }
        }.getOrNull()
    }
}

/**
 * Reading this with no navigator provided throws.
 */
val LocalNavigator = staticCompositionLocalOf<Navigator> { error("No navigator") }

/**
 * The saver keeps the tab and pages across recreation of the activity.
 */
@Composable
fun rememberNavigator(): Navigator =
    rememberSaveable(saver = Navigator.saver) { Navigator() }
