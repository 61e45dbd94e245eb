package app.zallenix.backend

import java.io.File
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * A persistent, file-backed outbox of pending writes, kept in
 * outbox.json. Each entry has an id that also rides along in the body as
 * its requestId. FIT recordings are stored in files of their own beside
 * outbox.json; the entry only holds the file name.
 */
class Outbox(private val dir: File) {
    private val file = File(dir, "outbox.json")

    /**
     * The lock is this instance; two Outbox objects on the same dir don't share it, and every
     * change rewrites the whole file.
     */
    @Synchronized
    fun entries(): List<JsonObject> = if (!file.exists()) emptyList()
    else wireJson.parseToJsonElement(file.readText()).jsonArray.map { it.jsonObject }

    /**
     * A JSON write. The body carries the entry id as its requestId.
     * `base` is stored with the entry only when given.
     */
    @Synchronized
    fun enqueue(path: String, body: JsonObject, base: Long? = null): String {
        val id = UUID.randomUUID().toString()
        val seed = buildMap<String, JsonElement> {
            put("id", json(id))
            put("path", json(path))
            // The map's right side wins, so any requestId already in body is replaced by the entry
            // id.
            put("body", JsonObject(body + ("requestId" to json(id))))
            if (base != null) put("base", JsonPrimitive(base))
        }
        write(entries() + JsonObject(seed))
        return id
    }

    /**
     * A FIT ingest: writes the recording to its own file beside outbox.json,
     * then appends the entry pointing at it, together with the `chosen` flag.
     */
    @Synchronized
    fun enqueueFit(bytes: ByteArray, chosen: Boolean = false): String {
        val id = UUID.randomUUID().toString()
        // The FIT file is written before its entry; if the process dies between, the .fit has no
        // entry and only clear() removes it.
        atomicWrite(File(dir, "$id.fit"), bytes)
        write(
            entries() + obj(
                "id" to json(id),
                "path" to json("/functions/v1/runs"),
                "fit" to json("$id.fit"),
                "chosen" to JsonPrimitive(chosen),
            )
        )
        return id
    }

    /** The FIT bytes behind an outbox record, read off its own file. */
    fun fitBytes(entry: JsonObject): ByteArray? =
        entry.text("fit")?.let { File(dir, it).readBytes() }

    @Synchronized
    fun remove(id: String) {
        val list = entries()
        // The FIT file is deleted before the list is rewritten, so a crash between leaves an entry
        // without its file.
        list.firstOrNull { it.text("id") == id }?.let { e ->
            e.text("fit")?.let { File(dir, it).delete() }
        }
        // An unknown id deletes nothing and rewrites the list unchanged.
        write(list.filter { it.text("id") != id })
    }

    @Synchronized
    fun clear() {
        (dir.listFiles() ?: emptyArray())
            .filter { it.name.endsWith(".fit") }
            .forEach(File::delete)
        // Also removes .fit files no entry points at; entries() is then empty because the file is
        // missing.
        file.delete()
    }

    private fun write(entries: List<JsonObject>) =
        atomicWrite(file, JsonArray(entries).toString().toByteArray())
}
