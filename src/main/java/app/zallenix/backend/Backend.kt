package app.zallenix.backend

import android.content.Context
import app.zallenix.core.Run
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.time.LocalDate
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The app's one door to the backend, one per process: the [api] with its session kept in app
 * storage, the outbox of writes waiting to be delivered, and the last snapshot cached on disk so
 * it shows at once on the next start, also offline.
 *
 * Writes only go into the outbox; [drain] (from a refresh or the OutboxWorker) delivers them.
 */
class Backend(context: Context) {
    private val app = context.applicationContext
    private val dir = app.filesDir
    private val cacheFile = File(dir, "snapshot.json")
    private val outbox = Outbox(File(dir, "outbox"))
    private val lock = Any()
    private val drainLock = Any()
    @Volatile private var snapshot: CoachSnapshot? = null

    // Made on first use, so developer preferences written after the process started (as by a test
    // pointing the app at the stand-in) still count until the first call.
    val api: Api by lazy {
        val dev = app.getSharedPreferences("bao-dev", Context.MODE_PRIVATE)
        Api(
            dev.getString(DEV_URL, null) ?: BASE_URL,
            dev.getString(DEV_KEY, null) ?: API_KEY,
            FileSessionStorage(File(dir, "session.json")),
        )
    }

    val signedIn: Boolean get() = api.session() != null

    /** Writes waiting in the outbox. */
    val pending: Int get() = outbox.entries().size

    /** The last fetched snapshot, from disk after a restart; null when none was kept or it no longer decodes. */
    fun cached(): CoachSnapshot? = snapshot ?: synchronized(lock) {
        snapshot ?: runCatching { CoachSnapshot.decode(cacheFile.readText()) }.getOrNull()?.also { snapshot = it }
    }

    /** The current snapshot from the server, kept as the cache. */
    fun fetch(): CoachSnapshot {
        val text = api.get(COACH).toString()
        val next = CoachSnapshot.decode(text)
        synchronized(lock) {
            atomicWrite(cacheFile, text.toByteArray())
            snapshot = next
        }
        return next
    }

    /** The snapshot as of the week starting at [week], for browsing other weeks; not cached. */
    fun fetchFrom(week: LocalDate): CoachSnapshot =
        CoachSnapshot.decode(api.get("$COACH?week=$week").toString())

    /** One page of runs, newest first, older than [before] (a run start) when given. */
    fun runs(before: String?): Pair<List<Run>, Boolean> =
        CoachSnapshot.runsPage(api.get(RUNS + (before?.let { "?before=" + encode(it) } ?: "")).toString())

    /** The run's route as GPX; a run without one fails with "no_route". */
    fun gpx(id: String): ByteArray = api.getBytes("$GPX?run=${encode(id)}")

    fun preview(answers: JsonObject, timeZone: String): PlanPreview =
        PlanPreview.decode(api.preview(obj("answers" to answers, "timeZone" to timeZone.json())).toString())

    fun requestCode(email: String) = api.requestCode(email)

    fun verifyCode(email: String, code: String): Session = api.verifyCode(email, code)

    /** Ends the session on the server when it can; this device's session, outbox and cache are cleared in any case. */
    fun signOut() {
        runCatching { api.signOut() }
        synchronized(lock) {
            outbox.clear()
            cacheFile.delete()
            snapshot = null
        }
    }

    /** Queues a coach command, based on the revision of the snapshot it was made from. */
    fun command(command: Command, fields: Map<String, JsonElement>) {
        outbox.enqueue(COACH, JsonObject(fields + ("command" to command.wire.json())), cached()?.revision)
    }

    fun acknowledge(id: String) {
        outbox.enqueue(ACKNOWLEDGE, obj("id" to id.json()))
    }

    fun saveRun(run: JsonObject, source: String = "app") {
        outbox.enqueue(RUNS, obj("run" to run, "source" to source.json()))
    }

    fun heartRate(id: String, low: Int, high: Int) =
        change(RunChange.HEART_RATE, id, "low" to JsonPrimitive(low), "high" to JsonPrimitive(high))

    fun feedback(id: String, effort: Int?, note: String?) =
        change(RunChange.FEEDBACK, id, "effort" to JsonPrimitive(effort), "note" to (note?.json() ?: JsonNull))

    fun deleteRun(id: String) = change(RunChange.DELETE, id)

    private fun change(change: RunChange, id: String, vararg fields: Pair<String, JsonElement>) {
        outbox.enqueue(RUNS, obj("change" to change.wire.json(), "runId" to id.json(), *fields))
    }

    /** Queues one day's health readings. */
    fun health(day: LocalDate, fields: JsonObject) {
        outbox.enqueue(HEALTH, JsonObject(fields + ("date" to day.toString().json())))
    }

    /** Queues a FIT recording; [chosen] marks a file the runner picked. */
    fun importFit(bytes: ByteArray, chosen: Boolean = false) {
        outbox.enqueueFit(bytes, chosen)
    }

    /**
     * Delivers the outbox in order. A write the server refuses (a 4xx other than 401) is dropped
     * and reported by its error code; a connection failure, a 401 or a server error stops the
     * drain with the rest kept for a retry.
     */
    fun drain(): DrainResult = synchronized(drainLock) {
        var sent = 0
        val dropped = mutableListOf<String>()
        for (entry in outbox.entries()) {
            val id = entry.text("id")!!
            try {
                val fit = outbox.fitBytes(entry)
                if (fit != null) {
                    api.fit(fit, id, entry["chosen"] == JsonPrimitive(true))
                } else {
                    val body = entry.objectAt("body")!!
                    api.mutate(entry.text("path")!!, entry.number("base")?.let { JsonObject(body + ("base" to JsonPrimitive(it))) } ?: body)
                }
                sent++
            } catch (failure: ApiFailure) {
                if (failure.status !in 400..499 || failure.status == 401) return DrainResult(sent, dropped, true)
                dropped += failure.code
            } catch (_: IOException) {
                return DrainResult(sent, dropped, true)
            }
            outbox.remove(id)
        }
        DrainResult(sent, dropped, false)
    }

    companion object {
        /** Production placeholders; the "bao-dev" preferences [DEV_URL] and [DEV_KEY] override them. */
        private const val BASE_URL = "https://api.zallenix.app"
        private const val API_KEY = "YOUR_BACKEND_API_KEY"
        const val DEV_URL = "backend-url"
        const val DEV_KEY = "backend-key"

        private const val COACH = "/functions/v1/coach"
        private const val RUNS = "/functions/v1/runs"
        private const val GPX = "/functions/v1/gpx"
        private const val HEALTH = "/functions/v1/health"
        private const val ACKNOWLEDGE = "/functions/v1/acknowledge"

        @Volatile private var instance: Backend? = null

        /** The process's Backend, made anew only for another application (as under tests). */
        fun get(context: Context): Backend = synchronized(this) {
            instance?.takeIf { it.app === context.applicationContext }
                ?: Backend(context).also { instance = it }
        }

        private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
    }
}

/** The session as a small JSON file in app storage. */
private class FileSessionStorage(private val file: File) : SessionStorage {
    override fun load(): Session? =
        runCatching { Session.from(wireJson.parseToJsonElement(file.readText()) as JsonObject) }.getOrNull()

    override fun save(session: Session?) {
        if (session == null) file.delete() else atomicWrite(file, session.json().toString().toByteArray())
    }
}
