package app.zallenix.data

/** Deletes the signed-in account server-side; yields the failure, or null on success. */
internal class DeleteAccountFailure(private val model: AppViewModel) {
    suspend fun failure(): Throwable? {
        // Exceptions are returned, not thrown; null means the deletion succeeded.
        return runCatching { model.backend.api.deleteAccount() }.exceptionOrNull()
    }
}
