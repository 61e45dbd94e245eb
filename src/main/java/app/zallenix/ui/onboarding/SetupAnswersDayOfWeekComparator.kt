/*
 * Orders days of the week by ISO number, so Monday (1) comes first and Sunday (7) last.
 */
package app.zallenix.ui.onboarding

import java.time.DayOfWeek
import java.util.Comparator

class SetupAnswersDayOfWeekComparator : Comparator<DayOfWeek> {
    override fun compare(
        a: DayOfWeek,
        b: DayOfWeek,
    ): Int = a.value.compareTo(b.value)
}
