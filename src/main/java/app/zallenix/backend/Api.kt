/*
 * Wraps an OkHttp client around the backend's auth and function endpoints and returns each answer
 * as a JSON object or raw bytes. Every call ends in bytes, which builds the URL from base, adds
 * the apikey and client headers, and throws ApiFailure on any non-success status. Authenticated
 * calls get an access token from token first, then retry once with a forced refresh on 401. The
 * stored session is the shared state, and token refreshes it while holding the Api instance's
 * lock.
 */
package app.zallenix.backend

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP client for the backend.
 *   - The session (access + refresh token) is persisted through [SessionStorage]
 *     and refreshed when it is about to expire or a call answers 401.
 *   - [fit] uploads FIT bytes to the `runs` function, keyed by an idempotency id.
 *   - Failed calls surface as [ApiFailure].
 */
class Api(
  private val base: String,
  private val key: String,
  private val storage: SessionStorage,
  private val client: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .callTimeout(35, TimeUnit.SECONDS)
    .build(),
  private val now: () -> Long = { System.currentTimeMillis() / 1000 },
) {
  fun session(): Session? = storage.load()

  fun preview(body: JsonObject): JsonObject =
    request("/functions/v1/coach?preview=1", "POST", body)

  fun requestCode(email: String) {
    request(
      "/auth/v1/otp",
      "POST",
      obj("email" to email.json(), "create_user" to JsonPrimitive(true)),
    )
  }

  fun verifyCode(email: String, code: String): Session = saveAuth(request(
    "/auth/v1/verify",
    "POST",
    obj("email" to email.json(), "token" to code.json(), "type" to "email".json()),
  ))

  // Holds the instance lock so concurrent callers cannot refresh at once. The stored token is
  // reused only if it lives more than 60 more seconds: with expires 1000 and now 950, the check
  // 1000 > 1010 fails, so it refreshes.
  fun token(force: Boolean = false): String = synchronized(this) {
    val current = storage.load() ?: throw ApiFailure(401, "sign_in_required")
    if (!force && current.expires > now() + 60) return current.access
    try {
      return saveAuth(request(
        "/auth/v1/token?grant_type=refresh_token",
        "POST",
        obj("refresh_token" to current.refresh.json()),
      )).access
    } catch (failure: ApiFailure) {
      // A rejected refresh clears the session, so the next call fails fast with sign_in_required.
      if (failure.status in setOf(400, 401, 403)) storage.save(null)
      throw failure
    }
  }

  // The !! reads throw before anything is saved if a field is missing. Without expires_at the
  // expiry is computed: expires_in 3600 at now 1000 gives 4000.
  private fun saveAuth(o: JsonObject): Session {
    val session = Session(
      o.text("access_token")!!,
      o.text("refresh_token")!!,
      o.number("expires_at") ?: (now() + o.number("expires_in")!!),
      o.objectAt("user")!!.text("id")!!,
    )
    storage.save(session)
    return session
  }

  fun signOut() {
    // The finally clears the local session even when logout or token() throws.
    try {
      authenticated("/auth/v1/logout", "POST")
    } finally {
      storage.save(null)
    }
  }

  fun get(path: String): JsonObject = authenticated(path)

  fun mutate(path: String, body: JsonObject): JsonObject =
    authenticated(path, "POST", body)

  fun deleteAccount(): JsonObject = authenticated(
    "/functions/v1/account",
    "DELETE",
    headers = mapOf("X-Confirm-Delete" to "delete-my-account"),
  )

  fun fit(bytes: ByteArray, id: String, chosen: Boolean = false): JsonObject =
    authenticated(
      "/functions/v1/runs",
      "POST",
      raw = bytes,
      id = id,
      headers = if (chosen) mapOf("X-Bao-Chosen" to "1") else emptyMap(),
    )

  // Like authenticated, this retries exactly once with a forced refresh, and only on 401.
  fun getBytes(path: String): ByteArray = try {
    bytes(path, "GET", token = token())
  } catch (failure: ApiFailure) {
    if (failure.status != 401) throw failure
    bytes(path, "GET", token = token(true))
  }

  fun download(path: String): ByteArray {
    // Throws IllegalArgumentException for any other path. Unlike getBytes, there is no retry on
    // 401.
    require(path.startsWith("/functions/v1/workouts?"))
    return bytes(path, "GET", token = token())
  }

  private fun authenticated(
    path: String,
    method: String = "GET",
    body: JsonObject? = null,
    raw: ByteArray? = null,
    id: String? = null,
    headers: Map<String, String> = emptyMap(),
  ): JsonObject {
    val first = token()
    return try {
      request(path, method, body, first, raw, id, headers)
    } catch (failure: ApiFailure) {
      if (failure.status != 401) throw failure
      request(path, method, body, token(true), raw, id, headers)
    }
  }

  private fun request(
    path: String,
    method: String,
    body: JsonObject? = null,
    token: String? = null,
    raw: ByteArray? = null,
    id: String? = null,
    headers: Map<String, String> = emptyMap(),
  ): JsonObject {
    val text = bytes(path, method, body, token, raw, id, headers).toString(Charsets.UTF_8)
    // A blank body becomes an empty object. A body that is not a JSON object throws.
    return if (text.isBlank()) obj() else wireJson.parseToJsonElement(text).jsonObject
  }

  private fun bytes(
    path: String,
    method: String,
    body: JsonObject? = null,
    token: String? = null,
    raw: ByteArray? = null,
    id: String? = null,
    headers: Map<String, String> = emptyMap(),
  ): ByteArray {
    val builder = Request.Builder()
      .url(base.trimEnd('/') + path)
      .header("apikey", key)
      .header("X-Bao-Client", CLIENT_VERSION.toString())
    if (DevClock.shifted) builder.header("X-Bao-Clock", DevClock.now().toString())
    // Caller headers are added next to the apikey, bearer token and idempotency key.
    headers.forEach { (name, value) -> builder.header(name, value) }
    // header() replaces earlier values, so these two override same-named caller headers.
    token?.let { builder.header("Authorization", "Bearer $it") }
    id?.let { builder.header("Idempotency-Key", it) }
    // Raw bytes win over the JSON body. With neither, an empty payload is used.
    val payload = raw ?: body?.toString()?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
    val mediaType = if (raw == null) "application/json" else "application/fit"
    builder.method(
      method,
      if (method == "GET" || method == "DELETE") {
        null
      } else {
        payload.toRequestBody(mediaType.toMediaType())
      },
    )
    client.newCall(builder.build()).execute().use { response ->
      val bytes = response.body?.bytes() ?: ByteArray(0)
      if (!response.isSuccessful) {
        // An unparseable error body falls back to the code server_error.
        val o = runCatching { wireJson.parseToJsonElement(bytes.toString(Charsets.UTF_8)).jsonObject }
          .getOrNull()
        throw ApiFailure(
          response.code,
          o?.text("error") ?: o?.text("msg") ?: "server_error",
          o?.number("revision"),
        )
      }
      return bytes
    }
  }
}

/**
 * Sent with every request in X-Bao-Client.
 */
const val CLIENT_VERSION = 5

/**
 * Unknown fields in server answers are skipped rather than failing the parse.
 */
val wireJson = Json { ignoreUnknownKeys = true }

fun obj(vararg fields: Pair<String, JsonElement>) = JsonObject(fields.toMap())

fun String.json() = JsonPrimitive(this)

/**
 * Without a distinct JVM name, this would clash with String.json(), which also compiles to a
 * static json(String).
 */
@JvmName("jsonOf")
fun json(value: String) = JsonPrimitive(value)

/**
 * Returns null when the key is absent, is not a primitive, or is JSON null.
 */
fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

/**
 * Also returns null for non-integer text such as a decimal number.
 */
fun JsonObject.number(key: String) = (this[key] as? JsonPrimitive)?.longOrNull

fun JsonObject.objectAt(key: String) = this[key] as? JsonObject

/**
 * A missing key or one that is not an array gives an empty list.
 */
fun JsonObject.array(key: String): List<JsonElement> = (this[key] as? JsonArray)?.toList() ?: emptyList()
