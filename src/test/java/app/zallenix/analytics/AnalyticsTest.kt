package app.zallenix.analytics

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.brimelio.BrimeLio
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
        BrimeLio.captured.clear()
        Analytics.start(app)
    }

    @Test
    fun `before any choice nothing is captured, identified or flagged`() {
        val anonymous = BrimeLio.distinctId
        assertNull(Analytics.choice())
        assertTrue(BrimeLio.optedOut)
        Analytics.identify("user-1")
        Analytics.screen("Today")
        Analytics.track("run_saved")
        Analytics.error(IllegalStateException("boom"), "sync")
        assertTrue(BrimeLio.captured.isEmpty())
        assertEquals(anonymous, BrimeLio.distinctId)
        assertNull(Analytics.variant("new_today"))
    }

    @Test
    fun `agreeing opts in, captures the opt-in event and lets later events through`() {
        Analytics.setAgreed(true)
        assertFalse(BrimeLio.optedOut)
        assertEquals(listOf("analytics_opted_in"), BrimeLio.captured.map { it.name })
        Analytics.identify("user-1")
        Analytics.track("run_saved", mapOf("km" to 5, "note" to null))
        // Null properties are dropped before capture.
        assertEquals(BrimeLio.Event("run_saved", "user-1", mapOf("km" to 5)), BrimeLio.captured.last())
        // The choice holds at the next start.
        Analytics.start(app)
        assertFalse(BrimeLio.optedOut)
    }

    @Test
    fun `refusing opts out, is remembered at the next start and captures nothing`() {
        Analytics.setAgreed(true)
        Analytics.setAgreed(false)
        assertTrue(BrimeLio.optedOut)
        Analytics.start(app)
        assertEquals(false, Analytics.choice())
        assertTrue(BrimeLio.optedOut)
        Analytics.track("run_saved")
        // Only the earlier opt-in event; the opt-out itself is not tracked.
        assertEquals(listOf("analytics_opted_in"), BrimeLio.captured.map { it.name })
        assertNull(Analytics.variant("new_today"))
    }
}
