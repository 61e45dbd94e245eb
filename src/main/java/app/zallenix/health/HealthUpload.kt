/*
 * Turns a health snapshot into JSON upload bodies. payload builds the current body from readiness
 * inputs, weight and height, and keeps only readings inside a 34-day window. days groups the
 * resting heart rate and HRV histories into one body per past local day, then appends today's body
 * from payload. Both skip fields whose value or timestamp is missing, and payload returns null
 * when nothing qualifies.
 */
package app.zallenix.health

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Builds health upload payloads, one per local day. */
object HealthUpload {
  private const val SOURCE = "health-connect"
  /**
   * recent and latestByDay share this lookback limit, and a reading exactly 34 days old is
   * excluded because both use isAfter.
   */
  private val window = Duration.ofDays(34)

  fun payload(health: HealthSnapshot, now: Instant): JsonObject? {
    val inputs = health.inputs
    val data = buildMap<String, JsonElement> {
      // sleepAt gates the whole sleep group, so duration and score are dropped when that timestamp
      // is stale or absent, and the !! below holds because recent returns false on null.
      if (recent(now, inputs.sleepAt)) {
        putNumber("sleepDurationMinutes", inputs.sleepDurationMinutes)
        putNumber("sleepScore", inputs.sleepScore)
        put("sleepAt", inputs.sleepAt!!)
        put("sleepDurationEstimated", JsonPrimitive(inputs.sleepDurationEstimated))
      }
      if (inputs.restingHrNow != null && recent(now, inputs.restingHrAt)) {
        putNumber("restingHrNow", inputs.restingHrNow)
        put("restingHrAt", inputs.restingHrAt!!)
        put("restingHrSource", JsonPrimitive(SOURCE))
      }
      inputs.hrv?.takeIf { it.lastNightAverage != null && recent(now, it.at) }?.let {
        put("hrv", JsonObject(mapOf(
          "at" to JsonPrimitive(it.at.toString()),
          "lastNightAverage" to JsonPrimitive(it.lastNightAverage),
        )))
        put("hrvSource", JsonPrimitive(SOURCE))
      }
      health.weight?.takeIf { recent(now, it.at) }?.let {
        putNumber("weightKg", it.value)
        put("weightAt", it.at)
      }
      // Height is sent without a freshness check and is truncated to whole centimetres, e.g. 175.9
      // becomes 175.
      health.height?.let { putNumber("heightCm", it.value.toInt()) }
    }
    return if (data.isEmpty()) null else JsonObject(data)
  }

  // Accepts values from the last 34 days, allowing up to 5 minutes of clock skew into the future.
  private fun recent(now: Instant, value: Instant?): Boolean =
    value != null && value.isAfter(now.minus(window)) && !value.isAfter(now.plusSeconds(300))

  private fun MutableMap<String, JsonElement>.putNumber(key: String, value: Number?) {
    if (value != null) put(key, JsonPrimitive(value))
  }

  private fun MutableMap<String, JsonElement>.put(key: String, value: Instant) {
    put(key, JsonPrimitive(value.toString()))
  }

  fun days(health: HealthSnapshot, now: Instant, zone: ZoneId): List<Pair<LocalDate, JsonObject>> {
    val today = now.atZone(zone).toLocalDate()
    val rest = latestByDay(now, zone, health.restingHistory)
    val hrv = latestByDay(now, zone, health.hrvHistory)
    // Keys from both histories are merged as a set, so a day with only HRV still yields one body,
    // and today is filtered out here and only added back through payload.
    return (rest.keys + hrv.keys)
      .filter { it < today }.sorted()
      .map { day -> day to JsonObject(buildMap {
        rest[day]?.let {
          // History values are rounded to integers, e.g. 57.5 becomes 58.
          put("restingHrNow", JsonPrimitive(it.value.roundToInt()))
          put("restingHrAt", JsonPrimitive(it.at.toString()))
          put("restingHrSource", JsonPrimitive(SOURCE))
        }
        hrv[day]?.let { value ->
          put("hrv", JsonObject(mapOf("at" to JsonPrimitive(value.at.toString()),
            "lastNightAverage" to JsonPrimitive(value.value.roundToInt()))))
          put("hrvSource", JsonPrimitive(SOURCE))
        }
      })}
      // Today's entry comes from the current payload rather than the history.
      .plus(listOfNotNull(payload(health, now)?.let { today to it }))
  }

  // Latest value per local day within the window.
  private fun latestByDay(now: Instant, zone: ZoneId, values: List<HealthValue>) =
    values.filter { it.at.isAfter(now.minus(window)) }
      .groupBy { it.at.atZone(zone).toLocalDate() }
      .mapValues { (_, day) -> day.maxBy { it.at } }
}
