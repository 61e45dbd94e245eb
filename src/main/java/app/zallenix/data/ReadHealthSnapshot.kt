package app.zallenix.data

import app.zallenix.health.HealthSnapshot

// Read the Health Connect snapshot only when the user enabled it on this device;
// otherwise report just the reader's availability.
suspend fun AppViewModel.readHealthSnapshot(): HealthSnapshot =
    if (!repository.healthEnabled) HealthSnapshot(healthReader.availability())
    else healthReader.read()
