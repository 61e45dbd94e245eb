/*
 * Holds login tokens, expiry and user, and converts them to and from a JSON object.
 */
package app.zallenix.backend

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Everything a session needs: tokens, expiry and user. */
data class Session(val access: String, val refresh: String, val expires: Long, val user: String) {
  fun json(): JsonObject = obj(
    "access" to access.json(),
    "refresh" to refresh.json(),
    "expires" to JsonPrimitive(expires),
    "user" to user.json(),
  )

  companion object {
    // Any null from text or number makes the !! assertions throw NullPointerException.
    fun from(o: JsonObject) = Session(o.text("access")!!, o.text("refresh")!!, o.number("expires")!!, o.text("user")!!)
  }
}
