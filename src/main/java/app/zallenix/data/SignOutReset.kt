package app.zallenix.data

// Ends the coach session, forgets which health data was already sent, and resets the synced
// data, clearing the local repository.
internal suspend fun AppViewModel.signOutAndReset() {
    backend.signOut()
    // Clearing both sent sets lets the next account send its health data again.
    healthSent.clear()
    healthRunsSent.clear()
    sync.resetData { repository.clear() }
}
