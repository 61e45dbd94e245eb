package app.zallenix.core

/**
 * A finish time: [seconds] is the raw value, [formatted] is what a person is
 * shown.
 */
data class SmartTime(val seconds: Int, val formatted: String)
