/*
 * Turns digits typed as on a stopwatch into a run time in seconds, labels partial entries while
 * they are typed, turns seconds back into digits, and describes duration and pace over a distance.
 * parseSmartTime reads one or two digits as minutes and five or six as hh:mm:ss. It hands three or
 * four digits to chooseShortTime, which weighs the minute:second and hour:minute readings against
 * the pace over the distance when one is given. formatTimeEntry tries parseSmartTime first and
 * only lays out the raw digits when parsing rejects them.
 */
package app.zallenix.core

import kotlin.math.abs
import kotlin.math.roundToInt

/** Accepts imprecise watch-style entry and turns it into a run time. */
fun parseSmartTime(
    digits: String,
    distanceKm: Double? = null,
): SmartTime? {
    val entry = digits.filter(Char::isDigit).take(6)
    if (entry.isEmpty()) return null
    val seconds =
        if (entry.length <= 2) {
            // One or two digits are whole minutes, so "45" is 2700 s; "0" and anything above 59
            // give null.
            entry.toIntOrNull()?.takeIf { it in 1..59 }?.times(60)
        } else if (entry.length == 5 || entry.length == 6) {
            // Five digits gain a leading zero as hours: "13000" becomes 01:30:00, which is 5400 s.
            val padded = entry.padStart(6, '0')
            durationSeconds(
                hours = padded.substring(0, 2).toInt(),
                minutes = padded.substring(2, 4).toInt(),
                seconds = padded.substring(4, 6).toInt(),
            )
        } else {
            chooseShortTime(
                entry,
                minuteSecondSeconds(
                    entry.dropLast(2).toInt(),
                    entry.takeLast(2).toInt(),
                ),
                durationSeconds(
                    entry.dropLast(2).toInt(),
                    entry.takeLast(2).toInt(),
                ),
                distanceKm,
            )
        }
    return seconds?.let { SmartTime(it, timeLabel(it)) }
}

fun timeEntryDigits(seconds: Int): String? {
    // The same 1..86400 range that parseSmartTime can return, so the digits read back to the same
    // time when no distance is given.
    if (seconds !in 1..86_400) return null
    return if (seconds >= 3_600) {
        "%02d%02d%02d".format(seconds / 3_600, (seconds / 60) % 60, seconds % 60)
    } else {
        // Minutes are not zero-padded: "0930" would read back as 9 h 30 min.
        "%d%02d".format(seconds / 60, seconds % 60)
    }
}

fun formatTimeEntry(
    digits: String,
    distanceKm: Double? = null,
): String {
    val entry = digits.filter(Char::isDigit).take(6)
    if (entry.isEmpty()) return ""
    parseSmartTime(entry, distanceKm)?.let { return it.formatted }
    // Reached when parsing fails: "875" has 75 seconds and 75 minutes, so both readings are null
    // and the entry shows as "8:75".
    return when (entry.length) {
        1, 2 -> {
            val minutes = entry.toIntOrNull()
            "${minutes ?: entry}:00"
        }
        3, 4 -> "${entry.dropLast(2)}:${entry.takeLast(2)}"
        else -> {
            val padded = entry.padStart(6, '0')
            "${padded.substring(0, 2)}:${padded.substring(2, 4)}:${padded.substring(4, 6)}"
        }
    }
}

fun timeEntryDetail(
    time: SmartTime?,
    distanceKm: Double?,
): String? {
    if (time == null || distanceKm == null || !distanceKm.isFinite() || distanceKm <= 0.0) {
        return null
    }
    val hours = time.seconds / 3_600
    val minutes = (time.seconds / 60) % 60
    val duration =
        if (hours > 0) {
            "$hours h $minutes min"
        } else {
            "${time.seconds / 60} min"
        }
    // Seconds per km, rounded: 1800 s over 5.0 km gives clock(360).
    val pace = clock((time.seconds / distanceKm).roundToInt())
    return "$duration · $pace /km"
}

private fun durationSeconds(
    hours: Int,
    minutes: Int,
    seconds: Int = 0,
): Int? {
    if (hours < 0 || minutes !in 0..<60 || seconds !in 0..<60 || hours > 24) {
        return null
    }
    // 24 hours is allowed only as exactly 24:00:00.
    if (hours == 24 && (minutes != 0 || seconds != 0)) return null
    val total = hours * 3_600 + minutes * 60 + seconds
    return total.takeIf { it in 1..86_400 }
}

private fun minuteSecondSeconds(
    minutes: Int,
    seconds: Int,
): Int? {
    // Minutes up to 1439 let the minute:second reading cover almost a full day.
    if (minutes !in 0..<1_440 || seconds !in 0..<60) return null
    return (minutes * 60 + seconds).takeIf { it in 1..86_400 }
}

private fun chooseShortTime(
    digits: String,
    minuteSecond: Int?,
    hourMinute: Int?,
    distanceKm: Double?,
): Int? {
    if (distanceKm == null || !distanceKm.isFinite() || distanceKm <= 0.0) {
        return when {
            // Without a distance, a leading zero means hours: "0130" is 5400 s, while "130" and
            // "1030" stay minute:second (90 s and 630 s).
            digits.length == 4 && digits.startsWith('0') && hourMinute != null -> hourMinute
            else -> minuteSecond
        }
    }
    fun plausible(seconds: Int?): Int? {
        val pace = seconds?.div(distanceKm) ?: return null
        // Keeps a reading only if its pace is 150–1200 s per km; over 10 km, "0130" gives 90 s (9
        // s/km, rejected) and 5400 s (540 s/km, kept).
        return seconds.takeIf { pace in 150.0..1_200.0 }
    }
    val minuteSecondPlausible = plausible(minuteSecond)
    val hourMinutePlausible = plausible(hourMinute)
    if (minuteSecondPlausible == null) return hourMinutePlausible
    if (hourMinutePlausible == null) return minuteSecondPlausible
    if (digits.length == 4 && digits.startsWith('0')) return hourMinutePlausible
    val minuteDistance = abs(minuteSecondPlausible.toDouble() / distanceKm - 390.0)
    val hourDistance = abs(hourMinutePlausible.toDouble() / distanceKm - 390.0)
    return if (hourDistance < minuteDistance) hourMinutePlausible else minuteSecondPlausible
}
