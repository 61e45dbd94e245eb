package app.zallenix.health

import android.content.Context
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject

/** Remembers the last payload sent for each local day. */
class HealthUploadMemory(context: Context) {
  private val prefs = context.getSharedPreferences("bao-health-upload", Context.MODE_PRIVATE)

  /**
   * An unseen day has no stored string, so it always counts as changed.
   */
  fun changed(day: LocalDate, payload: JsonObject): Boolean = prefs.getString(day.toString(), null) != payload.toString()
  fun sent(day: LocalDate, payload: JsonObject) {
    // Forty days outlasts the 34-day upload window, so any day that can still be sent keeps its
    // stored payload.
    val cutoff = LocalDate.now().minusDays(40)
    val editor = prefs.edit().putString(day.toString(), payload.toString())
    // Drops entries older than 40 days and keys that are not dates.
    prefs.all.keys.filter { runCatching { LocalDate.parse(it) < cutoff }.getOrDefault(true) }
      .forEach(editor::remove)
    editor.apply()
  }
  fun clear() = prefs.edit().clear().apply()
}
