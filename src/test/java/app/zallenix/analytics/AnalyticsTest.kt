package app.zallenix.analytics

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.zallenix.navigation.AppScreen
import com.posthog.PostHog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A plain Application: the test starts analytics itself, as BaoApplication does.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AnalyticsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun start() {
        AppScreen.restartPostHog()
        Analytics.start(app)
    }

    /** The events PostHog has queued on disk for sending, oldest first, once [count] are there. */
    private fun queued(count: Int): List<JSONObject> {
        var events = emptyList<JSONObject>()
        repeat(50) {
            events = app.cacheDir.resolve("posthog-disk-queue").walk().filter { it.isFile }
                .sortedBy { it.lastModified() }.map { JSONObject(it.readText()) }.toList()
            if (events.size >= count) return events
            Thread.sleep(100)
        }
        return events
    }

    @Test
    fun `before any choice nothing is captured, identified or flagged`() {
        val anonymous = PostHog.distinctId()
        assertNull(Analytics.choice())
        assertTrue(PostHog.isOptOut())
        Analytics.identify("user-1")
        Analytics.screen("Today")
        Analytics.track("run_saved")
        Analytics.error(IllegalStateException("boom"), "sync")
        assertTrue(queued(1).isEmpty())
        assertEquals(anonymous, PostHog.distinctId())
        assertNull(Analytics.variant("new_today"))
    }

    @Test
    fun `agreeing opts in, captures the opt-in event and lets later events through`() {
        Analytics.setAgreed(true)
        assertFalse(PostHog.isOptOut())
        Analytics.identify("user-1")
        Analytics.track("run_saved", mapOf("km" to 5, "note" to null))
        val events = queued(3).filter { it.getString("event") in setOf("analytics_opted_in", "run_saved") }
        assertEquals(listOf("analytics_opted_in", "run_saved"), events.map { it.getString("event") })
        // Null properties are dropped before capture.
        val saved = events.last()
        assertEquals("user-1", saved.getString("distinct_id"))
        assertEquals(5, saved.getJSONObject("properties").getInt("km"))
        assertFalse(saved.getJSONObject("properties").has("note"))
        // The choice holds at the next start.
        AppScreen.restartPostHog()
        Analytics.start(app)
        assertFalse(PostHog.isOptOut())
    }

    @Test
    fun `refusing opts out, is remembered at the next start and captures nothing`() {
        Analytics.setAgreed(true)
        Analytics.setAgreed(false)
        assertTrue(PostHog.isOptOut())
        AppScreen.restartPostHog()
        Analytics.start(app)
        assertEquals(false, Analytics.choice())
        assertTrue(PostHog.isOptOut())
        Analytics.track("run_saved")
        // Only the earlier opt-in event; the opt-out itself is not tracked.
        assertEquals(listOf("analytics_opted_in"), queued(2).map { it.getString("event") })
        assertNull(Analytics.variant("new_today"))
    }
}
