package app.zallenix.ui.onboarding

import java.time.DayOfWeek
import java.util.Comparator

/** Orders days of the week by their ISO value (Monday first). */
class SummaryPageDayOfWeekComparator : Comparator<DayOfWeek> {
    /**
     * DayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so Monday sorts first.
     */
    override fun compare(
        a: DayOfWeek,
        b: DayOfWeek,
    ): Int = a.value.compareTo(b.value)
}
