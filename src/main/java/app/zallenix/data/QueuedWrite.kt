package app.zallenix.data

// Run one queued write.
suspend fun AppViewModel.runQueued(write: suspend () -> Unit) {
    // Exceptions from write reach the caller, because nothing is caught here.
    write()
}
