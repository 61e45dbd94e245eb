/*
 * Builds a plan preview from JSON text: the firstWeek array becomes sessions in array order, plus
 * the weekMinutes value.
 */
package app.zallenix.backend

import app.zallenix.core.Session
import org.json.JSONArray
import org.json.JSONObject

/** The first week of a plan and its weekly minutes. */
data class PlanPreview(val firstWeek: List<Session>, val weekMinutes: Int) {
  companion object {
    fun decode(text: String): PlanPreview {
      val o = JSONObject(text)
      val nodes = o.getJSONArray("firstWeek")
      // Each array element wraps its session under a "session" key.
      val week = (0 until nodes.length()).map { i ->
        SnapshotDecoder.session(nodes.getJSONObject(i).getJSONObject("session"))
      }
      return PlanPreview(week, o.getInt("weekMinutes"))
    }
  }
}
