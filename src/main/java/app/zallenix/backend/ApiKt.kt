@file:JvmName("ApiKt")

package app.zallenix.backend

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

const val CLIENT_VERSION = 5

val wireJson = Json { ignoreUnknownKeys = true }

fun obj(vararg fields: Pair<String, JsonElement>) = JsonObject(fields.toMap())

fun String.json() = JsonPrimitive(this)

@JvmName("jsonOf")
fun json(value: String) = JsonPrimitive(value)

/**
 * Null when the key is absent, not a primitive, or JSON null.
 */
fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

/**
 * Null unless the content parses as a whole Long, so 3.5 gives null.
 */
fun JsonObject.number(key: String) = (this[key] as? JsonPrimitive)?.longOrNull

fun JsonObject.objectAt(key: String) = this[key] as? JsonObject

/**
 * A missing or non-array value gives an empty list.
 */
fun JsonObject.array(key: String): List<JsonElement> = (this[key] as? JsonArray)?.toList() ?: emptyList()
