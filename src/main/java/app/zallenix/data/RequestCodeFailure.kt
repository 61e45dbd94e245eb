package app.zallenix.data

// Request a sign-in code for the trimmed e-mail address. Returns the failure,
// or null on success.
suspend fun AppViewModel.requestCodeFailure(email: String): Throwable? = try {
    backend.requestCode(email.trim())
    null
} catch (t: Throwable) {
    t
}
