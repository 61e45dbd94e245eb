/*
 * Checks the label and conversion helpers in kilometres and, after switching the shared
 * Units.miles flag, in miles.
 */
package app.zallenix.core

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class UnitsTest {
    /**
     * Units.miles is shared state, so each test restores kilometres for the tests that follow.
     */
    @After
    fun backToKilometres() {
        Units.miles = false
    }

    @Test
    fun kilometreLabels() {
        assertEquals("16.6 km", distanceLabel(16.6))
        // One decimal is kept and a trailing .0 is dropped: 9.97 rounds to 10.
        assertEquals("10 km", distanceLabel(9.97))
        assertEquals("400 m", stepDistanceLabel(400))
        assertEquals("1.5 km", stepDistanceLabel(1500))
        assertEquals("5.01 km", preciseDistance(5012.0))
        assertEquals("5:54 /km", paceLabel(354.4))
        assertEquals("60:00", clock(3600))
        assertEquals("1:00:00", timeLabel(3600))
        assertEquals(
            listOf("Marathon", "Half marathon", "10K", "25 km"),
            listOf(42.0, 21.1, 10.0, 25.0).map(::raceName),
        )
    }

    @Test
    fun milesConvertDistancesAndPacesButNotMetreSteps() {
        Units.miles = true
        assertEquals(1.0, Units.of(KM_PER_MILE), 1e-12)
        assertEquals(KM_PER_MILE, Units.toKm(1.0), 1e-12)
        assertEquals("10.3 mi", distanceLabel(16.6))
        assertEquals("1 mi", stepDistanceLabel(1609))
        assertEquals("400 m", stepDistanceLabel(400))
        assertEquals("3.11 mi", preciseDistance(5000.0))
        // 360 s/km times about 1.609 km per mile is roughly 579 s per mile, shown as 9:39.
        assertEquals("9:39 /mi", paceLabel(360.0))
        assertEquals("15.5 mi", raceName(25.0))
    }
}
