// Stand-in for the app's backend server and its e-mail sign-in, which cannot be had here: a real
// HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1 at a free port, keeping real state. An
// e-mail code is made per request and written to [log] (read it with [code]); tokens are issued,
// rotated on refresh and revoked; coach commands are taken in (SETUP, or PROFILE with a kept
// profile, gives the profile; the others are kept and get their effect from [effects]); the
// snapshot (schemaVersion 1, the shape SnapshotDecoder reads) is built from what the user sent,
// the week's sessions coming from the app's own Coach stages, and `today` from the X-Bao-Clock
// header when sent: each day's message with a session's time and heart rate for Coach's notes, a
// verdict and a debrief for each run held against the session of its day, milestones for each
// week of stages run and the graduation (with goalReached, from which coach.stage is the base),
// and race estimates from the benchmark or the fastest run; runs pages carry the same debriefs.
// The build on offer ([release]) and its APK are served to the self-update.
// Errors come as {"error": code} with their status. Point the app at it with [pointAt];
// [online] = false cuts it off.
package app.zallenix.stubs

import android.content.Context
import app.zallenix.backend.Backend
import app.zallenix.backend.Command
import app.zallenix.backend.PromptId
import app.zallenix.backend.SnapshotDecoder
import app.zallenix.core.BRace
import app.zallenix.core.Coach
import app.zallenix.core.Goal
import app.zallenix.core.Outcome
import app.zallenix.core.PlanPreset
import app.zallenix.core.Profile
import app.zallenix.core.Run
import app.zallenix.core.Session
import app.zallenix.core.Step
import app.zallenix.core.Store
import app.zallenix.core.bRaceProblem
import app.zallenix.core.clock
import app.zallenix.core.raceName
import app.zallenix.core.seconds
import app.zallenix.core.timeLabel
import com.garmin.fit.BufferEncoder
import com.garmin.fit.DateTime
import com.garmin.fit.Decode
import com.garmin.fit.FileIdMesg
import com.garmin.fit.Fit
import com.garmin.fit.Intensity
import com.garmin.fit.MesgNum
import com.garmin.fit.SessionMesg
import com.garmin.fit.Sport
import com.garmin.fit.WktStepDuration
import com.garmin.fit.WorkoutMesg
import com.garmin.fit.WorkoutStepMesg
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn(val key: String = "stand-in-key") : Closeable {
    class Refusal(val status: Int, val code: String) : Exception(code)

    class User(val id: String, val email: String) {
        var profile: JSONObject? = null
        var timeZone = "UTC"
        var revision = 0L
        val runs = linkedMapOf<String, JSONObject>()
        val health = sortedMapOf<String, JSONObject>()
        /** Each day's recovery choice: true took the easier session, false kept the original. */
        val recovery = mutableMapOf<LocalDate, Boolean>()
        val acknowledged = mutableSetOf<String>()
        val commands = mutableListOf<JSONObject>()
        val requests = mutableSetOf<String>()
        /** Days whose session was moved in, each to the day it was planned on; and skipped days. */
        val placed = mutableMapOf<LocalDate, LocalDate>()
        val skipped = mutableSetOf<LocalDate>()
        /** Days at risk settled: true excused (the streak passes over them), false let go (it ends there). */
        val settled = mutableMapOf<LocalDate, Boolean>()
        /** Parkrun specials taken, each to the day whose session it replaces (itself when none), and declined. */
        val parkruns = mutableMapOf<LocalDate, LocalDate>()
        val declined = mutableSetOf<LocalDate>()
        /** Coach questions answered, by id; and the day each plan change came in. */
        val answers = mutableMapOf<String, String>()
        val changed = mutableListOf<LocalDate>()
        val zone: ZoneId get() = ZoneId.of(timeZone)
    }

    private class Call(val exchange: HttpExchange, val body: ByteArray) {
        val method: String = exchange.requestMethod
        val path: String = exchange.requestURI.path
        val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
        val json: JSONObject by lazy { JSONObject(String(body).ifBlank { "{}" }) }
        val clock: Instant get() = header("X-Bao-Clock")?.let(Instant::parse) ?: Instant.now()
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val random = SecureRandom()
    private val codes = mutableMapOf<String, String>()
    private val users = mutableMapOf<String, User>()
    private val access = mutableMapOf<String, User>()
    private val refresh = mutableMapOf<String, Pair<User, String>>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"
    val log = CopyOnWriteArrayList<String>()
    /** While false, every request is cut off unanswered, as when the phone has no connection. */
    @Volatile var online = true
    /** The build on offer (its versionCode, versionName and notes) and its APK's bytes; none while null. */
    @Volatile var release: Pair<JSONObject, ByteArray>? = null
    /** Refresh grants that succeeded. */
    @Volatile var refreshes = 0
        private set

    /**
     * What a coach command does to the user's state, by its wire name. A command without an entry
     * is taken in and kept in [User.commands] with no effect yet; later jobs add theirs here. An
     * effect refuses the write by throwing [Refusal].
     */
    val effects: MutableMap<String, (user: User, body: JSONObject, today: LocalDate) -> Unit> = mutableMapOf(
        Command.SETUP.wire to { user, body, today ->
            user.profile = profile(body.getJSONObject("answers"), today)
            user.timeZone = body.optString("timeZone", "UTC")
        },
        // The profile a phone kept before sign-in.
        Command.PROFILE.wire to { user, body, _ ->
            user.profile = Store.profileJson(runCatching { Store.profileFrom(body.getJSONObject("profile")) }
                .getOrElse { throw Refusal(400, "invalid_profile") })
        },
        // A move swaps the sessions of the two days.
        Command.MOVE.wire to { user, body, today ->
            val (from, to) = LocalDate.parse(body.getString("date")) to LocalDate.parse(body.getString("to"))
            if (to !in moves(user, profileOf(user), from, today)) throw Refusal(422, "move_not_allowed")
            val origin = user.placed[from] ?: from
            user.placed[from] = user.placed[to] ?: to
            user.placed[to] = origin
        },
        Command.SKIP.wire to { user, body, _ ->
            val date = LocalDate.parse(body.getString("date"))
            if (sessionOn(user, profileOf(user), date) == null) throw Refusal(422, "skip_not_allowed")
            if (body.getBoolean("skipped")) user.skipped += date else user.skipped -= date
        },
        // B races go into the profile's plan when the plan's own B-race rules allow them.
        Command.ADD_B_RACE.wire to { user, body, today ->
            val plan = profileOf(user).plan
            val race = BRace(LocalDate.parse(body.getString("raceDate")), body.getDouble("distanceKm"), body.optString("name"))
            val others = plan.bRaces.filterNot { it.date == race.date }
            if (bRaceProblem(plan, race, today, others) != null) throw Refusal(422, "b_race_not_allowed")
            user.profile!!.put("plan", plan.copy(bRaces = (others + race).sortedBy { it.date }).json())
        },
        Command.REMOVE_B_RACE.wire to { user, body, _ ->
            val plan = profileOf(user).plan
            val date = LocalDate.parse(body.getString("raceDate"))
            if (plan.bRaces.none { it.date == date }) throw Refusal(404, "b_race_not_found")
            user.profile!!.put("plan", plan.copy(bRaces = plan.bRaces.filterNot { it.date == date }).json())
        },
        // A special is taken on its own day (as an extra, or in place of that day's session), in
        // place of another session of its week, or declined.
        Command.PARKRUN_DAY.wire to { user, body, today ->
            val date = LocalDate.parse(body.getString("date"))
            if (specials(user, profileOf(user), today).none { it.opt("date") == date }) throw Refusal(404, "parkrun_not_found")
            if (body.optBoolean("remove")) { user.parkruns -= date; user.declined += date }
            else user.parkruns[date] = body.optString("replaces").ifEmpty { null }?.let(LocalDate::parse) ?: date
        },
        Command.ANSWER.wire to { user, body, _ -> user.answers[body.getString("questionId")] = body.getString("choice") },
        Command.UNITS.wire to { user, body, _ -> user.profile?.put("miles", body.getBoolean("miles")) },
        Command.RECOVERY.wire to { user, body, today -> user.recovery[today] = body.getBoolean("useRecovery") },
        Command.EXCUSE.wire to { user, body, _ -> user.settled[LocalDate.parse(body.getString("date"))] = true },
        Command.LET_GO.wire to { user, body, _ -> user.settled[LocalDate.parse(body.getString("date"))] = false },
    )

    init {
        server.createContext("/") { exchange -> synchronized(this) { answer(exchange) } }
        server.start()
    }

    /** The last code sent to [email], as written to the log. */
    fun code(email: String): String? = synchronized(this) { codes[email] }
    fun user(email: String): User? = synchronized(this) { users[email] }
    /** Access tokens stop working (as when they run out); refresh tokens still work. */
    fun expireAccessTokens() = synchronized(this) { access.clear() }
    /** Every session ends server-side, refresh tokens included. */
    fun revokeSessions() = synchronized(this) { access.clear(); refresh.clear() }

    /** Writes the developer preferences that make the app's Backend call this server. */
    fun pointAt(context: Context) {
        context.getSharedPreferences("bao-dev", Context.MODE_PRIVATE).edit()
            .putString(Backend.DEV_URL, url).putString(Backend.DEV_KEY, key).commit()
    }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        if (!online) return exchange.close()
        val call = Call(exchange, exchange.requestBody.readBytes())
        val (status, type, bytes) = try {
            if (call.header("apikey") != key) throw Refusal(401, "invalid_api_key")
            when (val result = route(call)) {
                null -> Triple(204, "application/json", ByteArray(0))
                is ByteArray -> Triple(200, "application/octet-stream", result)
                else -> Triple(200, "application/json", result.toString().toByteArray())
            }
        } catch (refusal: Refusal) {
            Triple(refusal.status, "application/json", JSONObject().put("error", refusal.code).toString().toByteArray())
        } catch (e: Exception) {
            Triple(400, "application/json", JSONObject().put("error", "bad_request").toString().toByteArray())
        }
        log += "${call.method} ${exchange.requestURI} -> $status"
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (status == 204) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(call: Call): Any? = when ("${call.method} ${call.path}") {
        "POST /auth/v1/otp" -> {
            val email = call.json.getString("email")
            val code = "%06d".format(random.nextInt(1_000_000))
            codes[email] = code
            log += "code for $email: $code"
            JSONObject()
        }
        "POST /auth/v1/verify" -> {
            val email = call.json.getString("email")
            if (codes[email] == null || codes[email] != call.json.optString("token")) throw Refusal(403, "otp_invalid")
            codes.remove(email)
            issue(users.getOrPut(email) { User(UUID.randomUUID().toString(), email) })
        }
        "POST /auth/v1/token" -> {
            if (call.query["grant_type"] != "refresh_token") throw Refusal(400, "unsupported_grant_type")
            val (user, old) = refresh.remove(call.json.optString("refresh_token")) ?: throw Refusal(400, "invalid_grant")
            access.remove(old)
            refreshes++
            issue(user)
        }
        "POST /auth/v1/logout" -> {
            val token = bearer(call)
            access.remove(token)
            refresh.values.removeAll { it.second == token }
            null
        }
        "GET /functions/v1/coach" -> {
            val user = signedIn(call)
            snapshot(user, today(call, user), call.query["week"]?.let(LocalDate::parse))
        }
        "POST /functions/v1/coach" ->
            if (call.query["preview"] == "1") preview(call) else signedIn(call).let { write(it, call) { command(it, call) } }
        "DELETE /functions/v1/account" -> {
            val user = signedIn(call)
            if (call.header("X-Confirm-Delete") != "delete-my-account") throw Refusal(400, "confirmation_required")
            users.remove(user.email)
            access.values.removeAll { it === user }
            refresh.values.removeAll { it.first === user }
            JSONObject()
        }
        "GET /functions/v1/runs" -> runsPage(signedIn(call), call.query["before"]?.let(Instant::parse))
        "POST /functions/v1/runs" -> signedIn(call).let { user ->
            if (call.header("Content-Type").orEmpty().startsWith("application/fit")) fit(user, call)
            else write(user, call) { runWrite(user, call) }
        }
        "GET /functions/v1/release" -> signedIn(call).let {
            val (build, apk) = release ?: return@let JSONObject()
            if (call.query["apk"] == null) JSONObject(build.toString()).put("apk", "/functions/v1/release?apk=${build.getLong("versionCode")}")
            else apk.takeIf { call.query["apk"] == build.getLong("versionCode").toString() } ?: throw Refusal(404, "release_not_found")
        }
        "GET /functions/v1/gpx" -> gpx(signedIn(call), call.query["run"].orEmpty())
        "POST /functions/v1/health" -> signedIn(call).let { write(it, call) { it.health[call.json.getString("date")] = call.json } }
        "POST /functions/v1/acknowledge" -> signedIn(call).let { write(it, call) { it.acknowledged += call.json.getString("id") } }
        "GET /functions/v1/workouts" -> workouts(signedIn(call), call)
        else -> throw Refusal(404, "not_found")
    }

    private fun issue(user: User): JSONObject {
        val token = UUID.randomUUID().toString()
        val renewal = UUID.randomUUID().toString()
        access[token] = user
        refresh[renewal] = user to token
        return JSONObject().put("access_token", token).put("refresh_token", renewal).put("expires_in", 3600)
            .put("token_type", "bearer").put("user", JSONObject().put("id", user.id).put("email", user.email))
    }

    private fun bearer(call: Call) = call.header("Authorization")?.removePrefix("Bearer ") ?: throw Refusal(401, "no_token")
    private fun signedIn(call: Call) = access[bearer(call)] ?: throw Refusal(401, "invalid_token")
    private fun today(call: Call, user: User) = call.clock.atZone(user.zone).toLocalDate()

    /** A write carrying a requestId already taken in is answered again without a second effect. */
    private fun write(user: User, call: Call, apply: () -> Unit): JSONObject {
        val request = call.json.optString("requestId")
        if (request.isEmpty() || request !in user.requests) {
            apply()
            if (request.isNotEmpty()) user.requests += request
            user.revision++
        }
        return JSONObject().put("revision", user.revision)
    }

    private fun command(user: User, call: Call) {
        val command = call.json.getString("command")
        if (Command.entries.none { it.wire == command }) throw Refusal(400, "unknown_command")
        if (user.profile == null && command != Command.SETUP.wire && command != Command.PROFILE.wire) {
            throw Refusal(409, "profile_required")
        }
        val today = today(call, user)
        // A plan takes at most PLAN_CHANGE_LIMIT changes in any seven days.
        val change = command in PLAN_CHANGES
        if (change && user.changed.count { it > today.minusDays(7) } >= PLAN_CHANGE_LIMIT) throw Refusal(429, "plan_change_limit")
        effects[command]?.invoke(user, call.json, today)
        if (change) user.changed += today
        user.commands += call.json
    }

    private fun runWrite(user: User, call: Call) {
        val body = call.json
        val change = body.optString("change")
        if (change.isEmpty()) {
            val run = runCatching { Store.runFrom(body.getJSONObject("run")) }.getOrElse { throw Refusal(400, "invalid_run") }
            if (run.start.isAfter(call.clock.plusSeconds(300))) throw Refusal(422, "invalid_run_time")
            user.runs[run.id] = Store.runJson(run)
            return
        }
        val id = body.getString("runId")
        val run = user.runs[id] ?: throw Refusal(404, "run_not_found")
        when (change) {
            "feedback" -> run.put("effort", body.opt("effort") ?: JSONObject.NULL).put("note", body.opt("note") ?: JSONObject.NULL)
            "heartRate" -> run.put("avgHr", body.getInt("low")).put("maxHr", body.getInt("high"))
            "delete" -> user.runs.remove(id)
            else -> throw Refusal(400, "unknown_change")
        }
    }

    /** A FIT upload becomes a run from its session message; anything else is refused as invalid_fit. */
    private fun fit(user: User, call: Call): JSONObject {
        val sessions = mutableListOf<SessionMesg>()
        val read = runCatching {
            Decode().read(call.body.inputStream()) { if (it.num == MesgNum.SESSION) sessions += SessionMesg(it) }
        }.getOrDefault(false)
        val session = sessions.firstOrNull()?.takeIf { read && it.startTime != null } ?: throw Refusal(400, "invalid_fit")
        val seconds = (session.totalElapsedTime ?: 0f).toInt()
        val run = Run(
            "fit-" + (call.header("Idempotency-Key") ?: UUID.randomUUID()), session.startTime.date.toInstant(), seconds,
            (session.totalDistance ?: 0f).toDouble(), session.avgHeartRate?.toInt(), session.maxHeartRate?.toInt(),
            null, null, emptyList(), seconds, seconds, null, emptyList(),
        )
        if (run.start.isAfter(call.clock.plusSeconds(300))) throw Refusal(422, "invalid_run_time")
        user.runs[run.id] = Store.runJson(run)
        user.revision++
        return JSONObject().put("revision", user.revision).put("runId", run.id)
    }

    private fun runsPage(user: User, before: Instant?): JSONObject {
        val profile = user.profile?.let(Store::profileFrom)
        val older = user.runs.values.map(Store::runFrom).sortedByDescending { it.start }
            .filter { before == null || it.start.isBefore(before) }
        return JSONObject().put("runs", JSONArray(older.take(PAGE).map { debriefed(it, profile?.let { p -> plannedFor(user, p, it) }) })).put("more", older.size > PAGE)
    }

    private fun gpx(user: User, id: String): ByteArray {
        val route = user.runs[id]?.optJSONArray("route") ?: throw Refusal(404, "run_not_found")
        if (route.length() < 2) throw Refusal(404, "no_route")
        val points = (0 until route.length() / 2).joinToString("") {
            "<trkpt lat=\"${route.getDouble(2 * it)}\" lon=\"${route.getDouble(2 * it + 1)}\"/>"
        }
        return ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"stand-in\"><trk><trkseg>$points" +
            "</trkseg></trk></gpx>").toByteArray()
    }

    /** The week's sessions from today on, each a FIT workout file behind its href. */
    private fun workouts(user: User, call: Call): Any {
        val today = today(call, user)
        val profile = profileOf(user)
        val days = (0L..6).map { Coach.weekStart(today).plusDays(it) }.filter { it >= today && planned(profile, it) }
        val slot = call.query["slot"] ?: return JSONObject().put("workouts", JSONArray(days.mapIndexed { i, date ->
            JSONObject().put("slot", i).put("date", date).put("href", "/functions/v1/workouts?slot=$i&date=$date")
        }))
        val date = LocalDate.parse(call.query["date"])
        if (!planned(profile, date)) throw Refusal(404, "no_workout")
        val stage = Coach.stages[stageIndex(profile, date)]
        val encoder = BufferEncoder(Fit.ProtocolVersion.V2_0)
        encoder.write(FileIdMesg().apply { type = com.garmin.fit.File.WORKOUT; manufacturer = 255; timeCreated = DateTime(Date.from(date.atStartOfDay(user.zone).toInstant())) })
        encoder.write(WorkoutMesg().apply { wktName = "Slot $slot: ${stage.label}"; sport = Sport.RUNNING; numValidSteps = stage.segments.size })
        stage.segments.forEachIndexed { i, seconds ->
            encoder.write(WorkoutStepMesg().apply {
                messageIndex = i; durationType = WktStepDuration.TIME; durationTime = seconds.toFloat()
                intensity = if (i % 2 == 0) Intensity.ACTIVE else Intensity.RECOVERY
            })
        }
        return encoder.close()
    }

    private fun preview(call: Call): JSONObject {
        val today = call.clock.atZone(runCatching { ZoneId.of(call.json.getString("timeZone")) }.getOrDefault(ZoneId.of("UTC"))).toLocalDate()
        val profileJson = profile(call.json.getJSONObject("answers"), today)
        val profile = Store.profileFrom(profileJson)
        val week = (0L..6).map { Coach.weekStart(today).plusDays(it) }.mapNotNull { session(profile, it) }
        return JSONObject().put("firstWeek", JSONArray(week.map { JSONObject().put("session", it) }))
            .put("weekMinutes", week.sumOf { Coach.stages[it.getInt("stage")].segments.sum() } / 60)
    }

    /** The profile from the setup answers, on top of defaults for what they leave out. */
    private fun profile(answers: JSONObject, today: LocalDate): JSONObject {
        val o = JSONObject().put("birthYear", 1990).put("heightCm", 170).put("weightKg", 75.0).put("ability", "NONE")
            .put("days", JSONArray(Profile.defaultDays.map { it.name })).put("started", today.toString())
        answers.keys().forEach { o.put(it, answers.get(it)) }
        // The wizard's plan choices (a goal among them) make the plan, its preset giving the build-up.
        if (answers.has("goal")) o.put("plan", JSONObject().put("configured", true).put("start", today).put("parkrunSaturday", answers.optBoolean("parkrun")).apply {
            listOf("goal", "distanceKm", "end", "targets", "weeklyKm", "longestKm", "benchmarkKm", "benchmarkSeconds", "benchmarkDate", "easyPaceSeconds")
                .filter(answers::has).forEach { put(it, answers.get(it)) }
            PlanPreset.entries.find { it.name == answers.optString("preset") }?.let { put("ramp", it.ramp.name).put("rampPercent", it.ramp.percent)
                .put("difficulty", it.difficulty.name).put("hardDays", it.hardDays).put("maxEasyMinutes", it.maxEasyMinutes).put("maxLongMinutes", it.maxLongMinutes) }
        })
        return Store.profileJson(runCatching { Store.profileFrom(o) }.getOrElse { throw Refusal(400, "invalid_answers") })
    }

    private fun profileOf(user: User) = Store.profileFrom(user.profile ?: throw Refusal(409, "profile_required"))

    private fun planned(profile: Profile, date: LocalDate) = date >= profile.started && date.dayOfWeek in profile.days

    /** Each planned day since the start takes the next Coach stage, from the one the ability starts at. */
    private fun stageIndex(profile: Profile, date: LocalDate): Int {
        var done = 0
        var day = profile.started
        while (day < date) { if (planned(profile, day)) done++; day = day.plusDays(1) }
        return (profile.ability.startStage + done).coerceAtMost(Coach.stages.lastIndex)
    }

    private fun session(profile: Profile, date: LocalDate): JSONObject? {
        if (!planned(profile, date)) return null
        val index = stageIndex(profile, date)
        val stage = Coach.stages[index]
        val max = profile.maxHr ?: (220 - profile.age(date))
        return JSONObject().put("date", date).put("kind", if (stage.continuous) "EASY" else "RUN_WALK")
            .put("title", stage.label).put("why", stage.pattern).put("stage", index)
            .put("steps", JSONArray(stage.steps((max * 0.6).toInt()..(max * 0.75).toInt()).map(::step)))
    }

    private fun step(step: Step): JSONObject = when (step) {
        is Step.Repeat -> JSONObject().put("type", "repeat").put("times", step.times).put("steps", JSONArray(step.steps.map(::single)))
        is Step.Single -> JSONObject().put("type", "single").put("step", single(step))
    }

    private fun single(step: Step.Single) = JSONObject().put("kind", step.kind.name).put("seconds", step.seconds)
        .apply { step.hr?.let { put("hr", JSONArray(listOf(it.first, it.last))) } }

    private fun message(title: String, text: String) =
        JSONObject().put("topic", "TODAY").put("mood", "NEUTRAL").put("title", title).put("text", text)

    /** A session's steps one by one, each repeat written out. */
    private fun singles(steps: List<Step>): List<Step.Single> =
        steps.flatMap { step -> if (step is Step.Repeat) List(step.times) { step.steps }.flatten() else listOf(step as Step.Single) }

    /** The day message's later paragraph, for Coach's notes: the session's total time and the heart-rate range of its steps. */
    private fun notes(session: JSONObject): String {
        val steps = SnapshotDecoder.session(session).steps
        val hr = singles(steps).mapNotNull { it.hr }
        return "${clock(steps.seconds)} in all" +
            (if (hr.isEmpty()) "" else ", the runs at ${hr.minOf { it.first }}–${hr.maxOf { it.last }} bpm") + "."
    }

    /**
     * How [run] went against [planned], the session of its day: UNRATED until its effort is known;
     * BASE on a day without a session; NEUTRAL when its running is not known; PART under four fifths
     * of the session's time; then by the effort (1 to 10): TOO_MUCH from 9, HARD from 7, else DONE.
     */
    private fun outcome(run: Run, planned: Session?): Outcome {
        val effort = run.effort ?: return Outcome.UNRATED
        return when {
            planned == null -> Outcome.BASE
            !run.runningEvidenceKnown -> Outcome.NEUTRAL
            run.seconds * 5 < planned.steps.seconds * 4 -> Outcome.PART
            effort >= 9 -> Outcome.TOO_MUCH
            effort >= 7 -> Outcome.HARD
            else -> Outcome.DONE
        }
    }

    /**
     * A few words on [run] against [planned], the session of its day: its time and distance against
     * the session's (the distance when the session sets one), or as an extra run on a day without
     * one; once its effort is known, the outcome and the effort before them.
     */
    private fun debrief(run: Run, planned: Session?): String {
        val km = "%.1f km".format(run.meters / 1000)
        val against = planned?.let {
            val meters = planned.courseDistanceMeters ?: singles(planned.steps).sumOf { it.distanceMeters ?: 0 }
            "${clock(run.seconds)} of ${clock(planned.steps.seconds)} planned, $km" + (if (meters > 0) " of %.1f km".format(meters / 1000.0) else "")
        } ?: "An extra run: ${clock(run.seconds)}, $km"
        return listOfNotNull(run.effort?.let { "${outcome(run, planned).label}, effort $it of 10." }, "$against.").joinToString(" ")
    }

    /** The session of [run]'s day, decoded as the app reads it. */
    private fun plannedFor(user: User, profile: Profile, run: Run): Session? =
        sessionOn(user, profile, run.date(user.zone))?.let(SnapshotDecoder::session)

    /** [run] as sent, with its debrief against [planned], the session of its day. */
    private fun debriefed(run: Run, planned: Session?): JSONObject = Store.runJson(run).put("debrief", debrief(run, planned))

    /**
     * Milestones of the runner's progress from [stagesRun] (each day run, by its session's stage):
     * each week of [Coach.stages] whose stages, from the one the runner started at, have all been
     * run, and the graduation once the last stage has been run ([graduated], its first such day).
     */
    private fun milestones(profile: Profile, stagesRun: List<Pair<Int, LocalDate>>, ranOn: Map<LocalDate, List<Run>>, graduated: LocalDate?): List<JSONObject> {
        fun milestone(id: String, title: String, days: List<LocalDate>) = days.flatMap { ranOn[it].orEmpty() }.let { runs ->
            JSONObject().put("id", "milestone:$id").put("kind", "milestone").put("title", title)
                .put("body", "%d runs, %d min in all".format(runs.size, runs.sumOf { it.seconds } / 60))
        }
        val weeks = Coach.stages.indices.filter { it >= profile.ability.startStage }.groupBy { Coach.stages[it].week }
            .filterValues { stages -> stages.all { stage -> stagesRun.any { it.first == stage } } }
            .map { (week, stages) -> milestone("week-$week", "Week $week complete", stagesRun.filter { it.first in stages }.map { it.second }) }
        return weeks + listOfNotNull(graduated?.let { day ->
            milestone("graduation", "${Coach.stages.last().label} done: plan complete", ranOn.keys.filter { it in profile.started..day })
        })
    }

    /**
     * Likely race times from the plan's benchmark result, or without one from the fastest run held
     * (by pace), carried to 5K, 10K, the half, the marathon and the plan's own distance by Riegel's
     * T2 = T1 × (D2/D1)^1.06. A benchmark is "good" with a band of ±3 %, a run of 5 km or more
     * "fair" with ±6 %, a shorter one "rough" with ±10 %. On a race plan's race date, each whole
     * week of training left takes 0.5 % off, at most 10 %. None without a benchmark or a run.
     */
    private fun estimates(profile: Profile, runs: List<Run>, today: LocalDate): JSONObject? {
        val plan = profile.plan
        val benchmark = plan.benchmarkKm?.let { km -> plan.benchmarkSeconds?.let { km to it } }
        val fastest = runs.filter { it.pace != null }.minByOrNull { it.pace!! }
        val (km, seconds) = benchmark ?: fastest?.let { it.meters / 1000 to it.seconds } ?: return null
        val (confidence, band) = when { benchmark != null -> "good" to 0.03; km >= 5 -> "fair" to 0.06; else -> "rough" to 0.1 }
        val basis = if (benchmark != null) "From your ${raceName(km)} benchmark of ${timeLabel(seconds)}."
            else "From your fastest run, %.1f km in %s.".format(km, timeLabel(seconds))
        val distances = listOf(5.0, 10.0, 21.0975, 42.195).let { race -> if (race.any { abs(it - plan.distanceKm) < 0.3 }) race else (race + plan.distanceKm).sorted() }
        fun estimate(date: LocalDate, factor: Double) = JSONObject().put("confidence", confidence).put("basis", basis).put("date", date)
            .put("distances", JSONArray(distances.map { d ->
                val central = seconds * (d / km).pow(1.06) * factor
                JSONObject().put("km", d).put("name", raceName(d)).put("low", (central * (1 - band)).roundToInt())
                    .put("central", central.roundToInt()).put("high", (central * (1 + band)).roundToInt())
            }))
        val raceDay = plan.end?.takeIf { plan.goal == Goal.RACE && it >= today }
        return JSONObject().put("today", estimate(today, 1.0))
            .put("raceDay", raceDay?.let { estimate(it, 1 - (ChronoUnit.WEEKS.between(today, it) * 0.005).coerceAtMost(0.1)) } ?: JSONObject.NULL)
    }

    private fun snapshot(user: User, today: LocalDate, week: LocalDate?): JSONObject {
        val profile = profileOf(user)
        val runs = user.runs.values.map(Store::runFrom)
        val ranOn = runs.groupBy { it.date(user.zone) }
        val start = Coach.weekStart(week ?: today)
        // Another week's snapshot brings the three weeks after it too.
        val span = if (week == null) 7L else 28L
        val week = (0L until span).map { start.plusDays(it) }
        val todays = session(profile, user.placed[today] ?: today)?.put("date", today)?.takeIf { today !in user.skipped }
        val baselines = baselines(user, today)
        val readiness = readiness(user, today, baselines)
        val recovery = recovery(user, todays, readiness.opt("level"), today)
        val days = week.map { date ->
            val origin = user.placed[date] ?: date
            val session = recovery?.takeIf { date == today && it.getBoolean("chosen") }?.getJSONObject("session")
                ?: sessionOn(user, profile, date)
            JSONObject().put("date", date).put("session", session ?: JSONObject.NULL)
                .put("runs", JSONArray(ranOn[date].orEmpty().map { JSONObject().put("id", it.id) }))
                .put("skipped", date in user.skipped).put("movedFrom", if (origin != date) origin else JSONObject.NULL)
                .put("canSkip", session != null)
                .put("canMoveTo", JSONArray(moves(user, profile, date, today).map { it.toString() }))
                .put("bao", session?.let { message(it.getString("title"), it.getString("why") + "\n\n" + notes(it)) } ?: message("Rest day", "Rest and recover."))
        }
        // The streak counts planned days with a run back from today, passing over skipped and
        // excused days. Today while not yet run, and each unsettled miss of the last week, put a
        // streak at risk; an older miss, or a day let go, ends it.
        var streak = 0
        val (risk, pending) = mutableListOf<LocalDate>() to mutableListOf<LocalDate>()
        for (day in generateSequence(today) { it.minusDays(1) }.takeWhile { it >= profile.started }) when {
            sessionOn(user, profile, day) == null || day in user.skipped || user.settled[day] == true -> Unit
            day in ranOn -> { streak++; risk += pending; pending.clear() }
            day !in user.settled && day >= today.minusDays(7) -> pending += day
            else -> break
        }
        val badges = badges(runs, user.zone)
        // The stage of each day run, in date order; the goal is reached on the first run of the last stage.
        val stagesRun = ranOn.keys.sorted().mapNotNull { day -> (sessionOn(user, profile, day)?.opt("stage") as? Int)?.let { it to day } }
        val goalReached = stagesRun.firstOrNull { it.first == Coach.stages.lastIndex }?.second
        // Each run received, each badge earned and each milestone reached is celebrated until acknowledged.
        val celebrations = runs.sortedBy { it.start }.mapIndexed { i, run ->
            JSONObject().put("id", "run:${run.id}").put("kind", "run").put("title", "Run ${i + 1} done")
                .put("body", "%.1f km in %d min".format(run.meters / 1000, run.seconds / 60))
        } + badges.filter { !it.isNull("earnedOn") }.map {
            JSONObject().put("id", it.getString("id")).put("kind", "badge").put("title", it.getString("title")).put("body", it.getString("body"))
        } + milestones(profile, stagesRun, ranOn, goalReached)
        // Each run held has its verdict and its debrief against the session of its day.
        val planned = runs.associate { it.id to plannedFor(user, profile, it) }
        val verdicts = runs.map { run ->
            JSONObject().put("runId", run.id).put("stage", planned[run.id]?.stage ?: JSONObject.NULL)
                .put("outcome", outcome(run, planned[run.id]).name).put("change", JSONObject.NULL)
        }
        val weekRuns = runs.filter { Coach.weekStart(it.date(user.zone)) == Coach.weekStart(today) }
        val minutes = weekRuns.sumOf { it.seconds } / 60
        val km = weekRuns.sumOf { it.meters } / 1000
        // The runner's place in the progression: the base once the last stage has been run, or from
        // the start for a runner who starts there; the day's stage before that.
        val base = profile.ability.startStage >= Coach.stages.size || goalReached?.let { it <= today } == true
        val stage = if (base) Coach.stages.size else stageIndex(profile, today)
        return JSONObject().put("schemaVersion", 1).put("revision", user.revision).put("today", today)
            .put("timeZone", user.timeZone).put("profile", user.profile).put("tier", "free").put("requiredTier", "free")
            .put("coach", JSONObject().put("stage", stage).put("verdicts", JSONArray(verdicts)).put("goalReached", goalReached ?: JSONObject.NULL)
                .put("lastRun", ranOn.keys.maxOrNull() ?: JSONObject.NULL).put("suggestions", JSONArray()))
            .put("readiness", readiness).put("recovery", recovery ?: JSONObject.NULL)
            .put("questions", JSONArray(questions(user, profile, today, ranOn.keys))).put("changes", Store.changesJson(app.zallenix.core.Changes(
                readinessOverrides = user.recovery.filterValues { !it }.keys,
                readinessAdjustedDays = user.recovery.filterValues { it }.keys,
            ), start))
            .put("progress", Coach.stages.getOrNull(stage)?.label ?: profile.plan.title())
            .put("totals", JSONObject().put("weekMinutes", minutes).put("runCount", runs.size).put("weekKm", km)
                .put("weeks", JSONArray(listOf(JSONObject().put("start", Coach.weekStart(today)).put("minutes", minutes)
                    .put("km", km).put("runs", weekRuns.size)))))
            .put("baselines", baselines)
            .put("celebrations", JSONArray(celebrations.filter { it.getString("id") !in user.acknowledged }))
            .put("prompts", JSONArray(listOf(PromptId.HEALTH_CONNECT).filter { it !in user.acknowledged && user.health.isEmpty() }))
            .put("streak", JSONObject().put("runs", streak).put("best", streak).put("atRisk", JSONArray(risk.map {
                JSONObject().put("date", it).put("title", sessionOn(user, profile, it)!!.getString("title"))
                    .put("canMoveTo", JSONArray(moves(user, profile, it, today).map(LocalDate::toString)))
            })))
            .put("runs", JSONArray(runs.map { debriefed(it, planned[it.id]) }))
            .put("days", JSONArray(days))
            .put("weeks", JSONArray((0L until span / 7).map(start::plusWeeks).map { JSONObject().put("start", it).put("brief", Coach.stages[stageIndex(profile, it)].pattern) }))
            .put("parkrunSpecials", JSONArray(specials(user, profile, today)))
            .put("badges", JSONArray(badges))
            .put("estimates", estimates(profile, runs, today) ?: JSONObject.NULL)
    }

    /** Badges from the runs held, each earned on the day of the run that reached it; the night one is optional. */
    private fun badges(runs: List<Run>, zone: ZoneId): List<JSONObject> {
        val sorted = runs.sortedBy { it.start }
        var km = 0.0
        fun badge(id: String, title: String, icon: String, mark: String, earned: Run?, optional: Boolean = false) =
            JSONObject().put("id", "badge:$id").put("title", title).put("body", title).put("icon", icon).put("mark", mark)
                .put("earnedOn", earned?.date(zone) ?: JSONObject.NULL).put("optional", optional)
        return listOf(
            badge("run-1", "First run", "shoe", "1", sorted.firstOrNull()),
            badge("runs-10", "Ten runs", "shoe", "10", sorted.getOrNull(9)),
            badge("total-50", "50 km in all", "road", "50", sorted.firstOrNull { km += it.meters / 1000; km >= 50 }),
            badge("night-1", "Night run", "moon", "", sorted.firstOrNull { it.start.atZone(zone).hour >= 21 }, optional = true),
        )
    }

    /**
     * Usual ranges from the health days before today: a resting pulse (the mean) from three days
     * on, an HRV range (the mean ± one standard deviation) from seven.
     */
    private fun baselines(user: User, today: LocalDate): JSONObject {
        val earlier = user.health.filterKeys { LocalDate.parse(it) < today }.values
        val resting = earlier.filter { !it.isNull("restingHrNow") }.map { it.getInt("restingHrNow") }
        val hrv = earlier.mapNotNull { it.optJSONObject("hrv") }.filter { !it.isNull("lastNightAverage") }.map { it.getInt("lastNightAverage") }
        val o = JSONObject().put("restingHrDays", resting.size)
        if (resting.size >= 3) o.put("restingHr", resting.average().roundToInt())
        if (hrv.size >= 7) {
            val mean = hrv.average()
            val spread = sqrt(hrv.sumOf { (it - mean) * (it - mean) } / hrv.size)
            o.put("hrvLow", (mean - spread).roundToInt()).put("hrvHigh", (mean + spread).roundToInt())
        }
        return o
    }

    /**
     * Today's health day against the baselines. Each reading scores 90, or 40 when it is off (sleep
     * under 6 hours, resting pulse more than 5 above usual, HRV under its range); one low reading
     * makes the day REDUCED, two or more REST; no reading gives no level.
     */
    private fun readiness(user: User, today: LocalDate, baselines: JSONObject): JSONObject {
        val day = user.health[today.toString()] ?: JSONObject()
        val factors = buildList {
            if (!day.isNull("sleepDurationMinutes")) {
                val minutes = day.getInt("sleepDurationMinutes")
                add(factor("Sleep", "${minutes / 60}h ${minutes % 60}m", minutes >= 360, day.opt("sleepAt")))
            }
            if (!day.isNull("restingHrNow") && baselines.has("restingHr")) {
                val above = day.getInt("restingHrNow") - baselines.getInt("restingHr")
                add(factor("Resting heart rate", "%+d vs usual".format(above), above <= 5, day.opt("restingHrAt")))
            }
            day.optJSONObject("hrv")?.takeIf { baselines.has("hrvLow") && !it.isNull("lastNightAverage") }?.let {
                add(factor("HRV", "${it.getInt("lastNightAverage")} ms", it.getInt("lastNightAverage") >= baselines.getInt("hrvLow"), it.opt("at")))
            }
        }
        val low = factors.count { it.getInt("score") < 75 }
        val level = when { factors.isEmpty() -> null; low >= 2 -> "REST"; low == 1 -> "REDUCED"; else -> "READY" }
        return JSONObject().put("level", level ?: JSONObject.NULL).put("source", "stand-in")
            .put("score", if (factors.isEmpty()) JSONObject.NULL else factors.sumOf { it.getInt("score") } / factors.size)
            .put("factors", JSONArray(factors)).put("assessedAt", Instant.now()).put("freshGarminScore", false)
    }

    private fun factor(name: String, value: String, usual: Boolean, at: Any?) = JSONObject().put("name", name).put("value", value)
        .put("interpretation", if (usual) "within your usual range" else "outside your usual range")
        .put("at", at ?: JSONObject.NULL).put("score", if (usual) 90 else 40).put("weight", 1.0)

    /**
     * On a REDUCED or REST day with a session planned, today's recovery offer: a 20-minute easy run,
     * or a 20-minute walk on a REST day. Once taken, the offer stays for the day.
     */
    private fun recovery(user: User, original: JSONObject?, level: Any?, today: LocalDate): JSONObject? {
        val chosen = user.recovery[today] == true
        if (original == null || (level !in setOf("REDUCED", "REST") && !chosen)) return null
        val walk = level == "REST"
        val step = JSONObject().put("kind", if (walk) "WALK" else "EASY").put("seconds", 1200)
        val easier = JSONObject().put("date", today).put("kind", if (walk) "WALK" else "EASY")
            .put("title", if (walk) "Gentle walk" else "Easy run").put("why", "An easier day while your readings recover.")
            .put("stage", JSONObject.NULL).put("steps", JSONArray(listOf(JSONObject().put("type", "single").put("step", step))))
        return JSONObject().put("original", original).put("session", easier).put("adjusted", true)
            .put("reason", "Readiness is ${level.toString().lowercase()} today.").put("chosen", chosen)
    }

    /** The session on [date] after the runner's moves and the parkrun specials taken. */
    private fun sessionOn(user: User, profile: Profile, date: LocalDate): JSONObject? = when (date) {
        in user.parkruns -> parkrun(date)
        in user.parkruns.values -> null
        else -> session(profile, user.placed[date] ?: date)?.put("date", date)
    }

    /** The days of its week, from today on, that the session on [date] may move to. */
    private fun moves(user: User, profile: Profile, date: LocalDate, today: LocalDate): List<LocalDate> =
        if (sessionOn(user, profile, date) == null) emptyList()
        else (0L..6).map { Coach.weekStart(date).plusDays(it) }.filter { it != date && it >= today }

    private fun parkrun(date: LocalDate) = JSONObject().put("date", date).put("kind", "EASY").put("title", "parkrun")
        .put("why", "5 km with everyone else, at an easy effort.").put("courseDistanceMeters", 5000)
        .put("steps", JSONArray(listOf(JSONObject().put("type", "single")
            .put("step", JSONObject().put("kind", "EASY").put("seconds", 2400).put("distanceMeters", 5000)))))

    /** For a Saturday parkrunner, the Christmas and New Year's Day parkruns of the next four weeks, unless declined. */
    private fun specials(user: User, profile: Profile, today: LocalDate): List<JSONObject> =
        (0L..28).map(today::plusDays).filter { profile.plan.parkrunSaturday && ((it.monthValue == 12 && it.dayOfMonth == 25) || it.dayOfYear == 1) }
            .filter { it !in user.declined }.map { date ->
                val replaceable = (0L..6).map { Coach.weekStart(date).plusDays(it) }.filter { it != date && it >= today }
                    .mapNotNull { day -> sessionOn(user, profile, day)?.let { JSONObject().put("date", day).put("title", it.getString("title")) } }
                JSONObject().put("date", date).put("name", if (date.dayOfYear == 1) "New Year's Day" else "Christmas Day")
                    .put("status", when { date in user.parkruns -> "planned"; sessionOn(user, profile, date) != null -> "run"; else -> "offered" })
                    .put("replaceable", JSONArray(replaceable))
            }

    /** Each planned session of the last seven days left undone asks whether to repeat it; answers are kept. */
    private fun questions(user: User, profile: Profile, today: LocalDate, ran: Set<LocalDate>): List<JSONObject> =
        (7L downTo 1).map(today::minusDays).filter { it >= profile.started && it !in ran && it !in user.skipped }
            .mapNotNull { date -> sessionOn(user, profile, date)?.let { date to it } }.map { (date, session) ->
                val id = "missed:$date"
                JSONObject().put("id", id).put("date", date).put("title", "Repeat ${session.getString("title")}?")
                    .put("reason", "That run didn't happen. Repeat it, or carry on as planned.").put("recommended", "REPEAT_RUN")
                    .put("options", JSONArray(listOf("REPEAT_RUN", "CARRY_ON"))).put("answer", user.answers[id] ?: JSONObject.NULL)
            }

    private companion object {
        val PLAN_CHANGES = listOf(Command.MOVE, Command.SKIP, Command.ADD_B_RACE, Command.REMOVE_B_RACE, Command.PARKRUN_DAY).map { it.wire }
        const val PLAN_CHANGE_LIMIT = 8
        const val PAGE = 20
    }
}
