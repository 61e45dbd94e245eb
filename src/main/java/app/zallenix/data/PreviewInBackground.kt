package app.zallenix.data

import app.zallenix.backend.PlanPreview
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject

// Ask the backend for a plan preview in the device's time zone; any failure
// yields null.
suspend fun AppViewModel.previewInBackground(answers: JsonObject): PlanPreview? = try {
    // This is a region ID such as "Europe/Paris", not a fixed offset.
    val tz = ZoneId.systemDefault().id
    backend.preview(answers, tz)
} catch (t: Throwable) {
    null
}
