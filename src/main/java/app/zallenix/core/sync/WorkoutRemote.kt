/*
 * Describes a remote that takes workout submissions, reports their status and cancels or forgets
 * them by request string, and advertises what it supports.
 */
package app.zallenix.core.sync

import android.os.RemoteException
import java.io.IOException

interface WorkoutRemote {
    val capabilities: SyncCapabilities
    /**
     * Only submit may also throw IOException; the other calls declare RemoteException alone.
     */
    @Throws(RemoteException::class, IOException::class)
    fun submit(request: String, workout: PreparedWorkout): TransferResult
    /**
     * The result is nullable, so callers must handle a missing status.
     */
    @Throws(RemoteException::class)
    fun status(request: String): TransferResult?
    @Throws(RemoteException::class)
    fun cancel(request: String): TransferResult
    @Throws(RemoteException::class)
    fun forget(request: String)
}
