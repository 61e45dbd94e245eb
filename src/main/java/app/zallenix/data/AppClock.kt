/*
 * Supplies today's date through a single-method interface that callers can replace.
 */
package app.zallenix.data

import java.time.LocalDate

fun interface AppClock { fun today(): LocalDate }
