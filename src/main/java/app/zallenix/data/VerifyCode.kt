package app.zallenix.data

import app.zallenix.analytics.Analytics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Complete sign-in: redeem the code and report the outcome. On success the account state flips
// to CHECKING, any answers saved before are uploaded and we reload the logged-in data.
internal suspend fun AppViewModel.verifyCode(email: String, code: String, done: (String?) -> Unit) {
    val failure = withContext(Dispatchers.IO) { verifyCodeFailure(email, code) }
    // The caller hears the outcome before analytics and the upload run.
    done(failure?.let { signInError(it) })
    // Counts whether the sign-in went through or not.
    Analytics.track(if (failure == null) "sign_in_completed" else "sign_in_failed")
    if (failure == null) {
        update { it.copy(account = Account.CHECKING) }
        withContext(Dispatchers.IO) { uploadLegacyAnswers() }
        // Held answers are dropped only after the upload returns, so a throw there keeps them.
        heldAnswers = null
        refresh()
    }
}
