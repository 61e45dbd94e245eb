/*
 * Describes a phone app that bridges to watches: callers get its access screen, list the approved
 * watches, open a connection to one, locate its finished activities and ask it to fetch more. Of
 * these, only the connection holds a resource the caller must close.
 */
package app.zallenix.sync

import android.content.Intent
import android.net.Uri
import app.zallenix.core.sync.SyncCapabilities
import app.zallenix.core.sync.SyncTarget

/**
 * An app on the phone that sends workouts to a watch and exports its activities.
 */
interface TrainingProvider {
    val id: String
    val name: String
    val capabilities: SyncCapabilities

    /** The screen where the user grants access, or null when the provider is not installed. */
    fun authorizationIntent(): Intent?

    /** The watches the user has approved. */
    suspend fun devices(): List<SyncDevice>

    /** A connection to [target]; the caller closes it. */
    suspend fun open(target: SyncTarget): TrainingConnection

    /** Where [target]'s completed activities appear, or null when nothing is chosen. */
    fun activitySource(target: SyncTarget, folder: Uri?): ActivitySource?

    /** Asks the provider to fetch new activities from [target]. */
    fun requestActivities(target: SyncTarget)
}
