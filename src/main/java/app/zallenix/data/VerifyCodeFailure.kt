package app.zallenix.data

// Returning the failure instead of throwing it lets `verifyCode` turn it into a sign-in error
// message for the runner.
internal suspend fun AppViewModel.verifyCodeFailure(email: String, code: String): Throwable? = runCatching {
    // Trimming drops stray spaces pasted around the email or code.
    backend.verifyCode(email.trim(), code.trim())
}.exceptionOrNull()
