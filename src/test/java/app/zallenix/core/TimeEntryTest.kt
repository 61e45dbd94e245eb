/*
 * Checks how typed time entries become seconds. parseSmartTime keeps only the digits and reads
 * them as minutes, minutes and seconds, or hours, minutes and seconds, using a distance when one
 * is given to pick a plausible reading. formatTimeEntry shows that reading, or lays out the typed
 * digits when none is valid. timeEntryDetail adds the duration and the pace per km.
 */
package app.zallenix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TimeEntryTest {
    @Test
    fun shortEntriesAreMinutesAndLongOnesHoursMinutesSeconds() {
        assertEquals(SmartTime(2700, "45:00"), parseSmartTime("45"))
        assertNull(parseSmartTime("0"))
        assertNull(parseSmartTime("75"))
        assertNull(parseSmartTime("ab"))
        // Non-digits go, five digits gain a leading zero, and only six digits are kept.
        assertEquals(SmartTime(5400, "1:30:00"), parseSmartTime("1:30:00"))
        assertEquals(3723, parseSmartTime("01:02:03:99")?.seconds)
        // Twenty-four hours is the ceiling: 240000 reads as 86,400 s, and one second more is
        // refused.
        assertEquals(86_400, parseSmartTime("240000")?.seconds)
        assertNull(parseSmartTime("240001"))
        // Sixty in the minutes place is refused.
        assertNull(parseSmartTime("006000"))
    }

    @Test
    fun threeOrFourDigitsAreReadAgainstTheDistance() {
        // Without a distance: minutes and seconds, unless a leading zero marks hours.
        assertEquals(90, parseSmartTime("130")?.seconds)
        assertEquals(5400, parseSmartTime("0130")?.seconds)
        assertEquals(90, parseSmartTime("130", Double.NaN)?.seconds)
        // With one, only a reading at 150 to 1200 s per km counts.
        assertEquals(5400, parseSmartTime("130", 5.0)?.seconds)
        // Over 0.5 km, 90 s gives 180 s/km, so the minutes-and-seconds reading is kept.
        assertEquals(90, parseSmartTime("130", 0.5)?.seconds)
        assertNull(parseSmartTime("0500", 5.0))
        // A time's own digits read back as that time without a distance.
        assertEquals(570, parseSmartTime(timeEntryDigits(570)!!)?.seconds)
        assertEquals(5400, parseSmartTime(timeEntryDigits(5400)!!)?.seconds)
    }

    @Test
    fun formattingShowsTheReadingElseTheTypedLayout() {
        assertEquals("1:30:00", formatTimeEntry("130", 5.0))
        assertEquals("75:00", formatTimeEntry("75"))
        // 999 gives no valid time, so its digits are only laid out.
        assertEquals("9:99", formatTimeEntry("999"))
        assertEquals("24:00:01", formatTimeEntry("240001"))
        assertEquals("", formatTimeEntry("::"))
    }

    @Test
    fun detailGivesDurationAndPacePerKm() {
        assertEquals("30 min · 6:00 /km", timeEntryDetail(SmartTime(1800, "30:00"), 5.0))
        // 5400 s over 21.0975 km is about 255.95 s/km, shown as 4:16.
        assertEquals("1 h 30 min · 4:16 /km", timeEntryDetail(SmartTime(5400, "1:30:00"), 21.0975))
        assertNull(timeEntryDetail(SmartTime(1800, "30:00"), 0.0))
        assertNull(timeEntryDetail(null, 5.0))
    }
}
