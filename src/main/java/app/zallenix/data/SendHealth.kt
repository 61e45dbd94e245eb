package app.zallenix.data

import java.time.LocalDate
import kotlinx.serialization.json.JsonObject

// Send each day's health fields, one at a time, and record each as sent once
// its send has returned.
fun AppViewModel.sendHealth(days: List<Pair<LocalDate, JsonObject>>) {
    for ((day, fields) in days) {
        // A throwing send stops the loop, so earlier days stay recorded and later days stay
        // unsent.
        backend.health(day, fields)
        healthSent.sent(day, fields)
    }
}
