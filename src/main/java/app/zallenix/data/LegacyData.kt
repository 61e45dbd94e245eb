package app.zallenix.data

import app.zallenix.backend.Backend
import app.zallenix.backend.Command
import app.zallenix.backend.json
import app.zallenix.backend.wireJson
import app.zallenix.core.Store
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject

/** Hands the backend what this phone kept before sign-in; every write goes through the outbox. */
internal object LegacyData {
    /** The stored profile, then each stored run. */
    fun upload(repository: RunRepository, backend: Backend) {
        repository.profile()?.let { backend.command(Command.PROFILE, mapOf("profile" to wire(Store.profileJson(it)))) }
        repository.runs().forEach { backend.saveRun(wire(Store.runJson(it))) }
    }

    /** Onboarding answers given before sign-in become the new account's plan. */
    fun uploadNew(answers: JsonObject, backend: Backend) {
        backend.command(Command.SETUP, mapOf("answers" to answers, "timeZone" to json(ZoneId.systemDefault().id)))
    }

    private fun wire(o: org.json.JSONObject) = wireJson.parseToJsonElement(o.toString()) as JsonObject
}
