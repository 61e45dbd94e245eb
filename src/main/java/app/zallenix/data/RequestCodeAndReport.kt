package app.zallenix.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Request the code on the IO dispatcher and pass a sign-in error message
// (null on success) to done.
suspend fun AppViewModel.requestCodeAndReport(email: String, done: (String?) -> Unit) {
    val failure = withContext(Dispatchers.IO) { requestCodeFailure(email) }
    // done runs in the caller's context, and null means the request succeeded.
    done(failure?.let { signInError(it) })
}
