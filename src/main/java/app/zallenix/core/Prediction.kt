/*
 * Holds a predicted time span with a central value, source, date and caution; range joins low and
 * high through timeLabel with an en dash.
 */
package app.zallenix.core

import java.time.LocalDate

data class Prediction(
    val low: Int,
    val high: Int,
    val central: Int,
    val source: String,
    val date: LocalDate,
    val caution: String,
) {
    val range: String get() = "${timeLabel(low)}–${timeLabel(high)}"
}
