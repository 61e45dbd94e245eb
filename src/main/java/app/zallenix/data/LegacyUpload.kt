package app.zallenix.data

// Uploads the data stored on the device before sign-in, then any answers held meanwhile.
internal suspend fun AppViewModel.uploadLegacyAnswers() {
    LegacyData.upload(repository, backend)
    // Answers held since the device data was stored go up separately, when there are any.
    heldAnswers?.let { LegacyData.uploadNew(it, backend) }
}
