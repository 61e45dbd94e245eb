package app.zallenix.data

import app.zallenix.backend.PlanPreview
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

// Run the preview on the IO dispatcher and pass the result (null on failure) to done.
suspend fun AppViewModel.previewAndReport(
    answers: JsonObject,
    done: (PlanPreview?) -> Unit,
) {
    // done runs back in the caller's context and gets null on any failure.
    done(withContext(Dispatchers.IO) { previewInBackground(answers) })
}
