/*
 * Links the app to an installed Gadgetbridge build through its exported workout sync service, for
 * uploading workouts, tracking and cancelling their jobs, and importing activities. The provider
 * finds which known packages export that service, binds to one, waits for the binder, checks its
 * API version and wraps it in a Connection. open then ties that Connection to one watch, so every
 * later job call names that device. Submitting writes the workout to a cache file and shares it
 * with a read grant that lasts only for the call. close must be called to unbind.
 */
package app.zallenix.sync.gadgetbridge

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import androidx.core.content.FileProvider
import app.zallenix.core.sync.PreparedWorkout
import app.zallenix.core.sync.SyncCapabilities
import app.zallenix.core.sync.SyncTarget
import app.zallenix.core.sync.TransferResult
import app.zallenix.core.sync.TransferState
import app.zallenix.sync.ActivitySource
import app.zallenix.sync.SyncDevice
import app.zallenix.sync.TrainingConnection
import app.zallenix.sync.TrainingProvider
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import nodomain.freeyourgadget.gadgetbridge.companion.IWorkoutSyncService

class GadgetbridgeProvider(
    private val context: Context,
) : TrainingProvider {
    override val id = "gadgetbridge"
    override val name = "Gadgetbridge"
    override val capabilities =
        SyncCapabilities(
            uploadWorkouts = true,
            cancelQueued = true,
            importActivities = true,
        )

    /**
     * Keeps the known packages, in list order, that have at least one exported service answering
     * the sync action.
     */
    private fun installed() =
        packages.filter { pkg ->
            context.packageManager
                .queryIntentServices(Intent(SERVICE).setPackage(pkg), 0)
                .any { it.serviceInfo.exported }
        }

    /**
     * Uses the first installed package, so list order picks the build. Returns null when none is
     * installed.
     */
    override fun authorizationIntent() =
        installed()
            .firstOrNull()
            ?.let { Intent(ACCESS).setPackage(it) }

    /**
     * Each package is bound, queried and unbound by use. Bundles without a device id are skipped,
     * and a missing name becomes "Watch". A SecurityException gives an empty list for that
     * package; any other exception propagates.
     */
    override suspend fun devices() =
        installed().flatMap { pkg ->
            try {
                connect(pkg).use { link ->
                    link.api.devices.mapNotNull { value ->
                        value.getString("device")?.let {
                            SyncDevice(
                                SyncTarget(id, pkg, it),
                                value.getString("name") ?: "Watch",
                                value.getBoolean("connected"),
                            )
                        }
                    }
                }
            } catch (_: SecurityException) {
                emptyList()
            }
        }

    override suspend fun open(target: SyncTarget): TrainingConnection {
        // Rejects targets from another provider or from a package outside the known list.
        require(target.provider == id && target.account in packages)
        val link = connect(target.account)
        return try {
            // The watch must be among those the service reports for this app; otherwise open fails
            // with a message asking for approval.
            check(link.api.devices.any { value -> value.getString("device") == target.device }) {
                "Watch access needs approval"
            }
            // Stored on the Connection so status, submit, cancel and forget address this watch.
            link.apply { device = target.device }
        } catch (e: Exception) {
            // Unbinds before rethrowing so a failed open leaves no bound service.
            link.close()
            throw e
        }
    }

    override fun activitySource(
        target: SyncTarget,
        folder: Uri?,
    ) = folder?.let { GadgetbridgeActivities(context, it) }

    override fun requestActivities(target: SyncTarget) {
        require(target.provider == id && target.account in packages)
        // The broadcast is limited to the target package and carries a fixed value under the
        // "dataTypesHex" extra.
        context.sendBroadcast(
            Intent(ACTIVITY_SYNC)
                .setPackage(target.account)
                .putExtra("dataTypesHex", "0x00000007"),
        )
    }

    private suspend fun connect(pkg: String): Connection {
        // Only the first callback counts, because later completions of an already completed
        // deferred are ignored.
        val ready = CompletableDeferred<IWorkoutSyncService>()
        val link =
            object : ServiceConnection {
                override fun onServiceConnected(
                    name: ComponentName,
                    binder: IBinder,
                ) {
                    ready.complete(IWorkoutSyncService.Stub.asInterface(binder))
                }

                override fun onServiceDisconnected(name: ComponentName) {
                    ready.completeExceptionally(IllegalStateException("Disconnected"))
                }

                override fun onNullBinding(name: ComponentName) {
                    ready.completeExceptionally(IllegalStateException("No companion API"))
                }

                override fun onBindingDied(name: ComponentName) {
                    ready.completeExceptionally(IllegalStateException("Binding ended"))
                }
            }
        // Binds by explicit component to the first exported service found.
        val service =
            context.packageManager
                .queryIntentServices(Intent(SERVICE).setPackage(pkg), 0)
                .firstOrNull { it.serviceInfo.exported }
                ?.serviceInfo
                ?: error("Companion API not installed")
        // A false result from bindService becomes an IllegalStateException.
        check(
            context.bindService(
                Intent(SERVICE).setComponent(ComponentName(service.packageName, service.name)),
                link,
                Context.BIND_AUTO_CREATE,
            ),
        ) {
            "Could not connect to Gadgetbridge"
        }
        return try {
            // Waits up to 8 seconds; the timeout exception is caught below and unbinds.
            val api = withTimeout(8_000) { ready.await() }
            // Only API version 1 is accepted; any other version unbinds and throws.
            require(api.apiVersion == 1) { "Unsupported Gadgetbridge API" }
            Connection(pkg, link, api)
        } catch (e: Exception) {
            context.unbindService(link)
            throw e
        }
    }

    /**
     * A missing or unknown state, for example "" or an unexpected name, makes valueOf throw, which
     * maps to UNCERTAIN. A missing error becomes an empty string.
     */
    private fun result(value: Bundle) =
        TransferResult(
            runCatching { TransferState.valueOf(value.getString("state").orEmpty()) }
                .getOrDefault(TransferState.UNCERTAIN),
            value.getString("error").orEmpty(),
        )

    private inner class Connection(
        val pkg: String,
        val service: ServiceConnection,
        val api: IWorkoutSyncService,
    ) : TrainingConnection {
        override val capabilities = this@GadgetbridgeProvider.capabilities
        // Empty until open assigns the watch id.
        var device = ""

        // A job unknown to Gadgetbridge yields no result.
        override fun status(request: String) =
            api.getJob(request, device).takeIf { it.getString("state") != "NOT_FOUND" }?.let(::result)

        override fun submit(
            request: String,
            workout: PreparedWorkout,
        ): TransferResult {
            // Named by the request id, so resubmitting the same request overwrites the earlier
            // file.
            val file =
                File(context.cacheDir, "sync-workouts/$request.fit").apply {
                    parentFile?.mkdirs()
                    writeBytes(workout.bytes)
                }
            val uri =
                FileProvider.getUriForFile(context, "${context.packageName}.sync-files", file)
            return try {
                // The service must read the file during submitWorkout, because the finally block
                // revokes the grant and deletes the file whether the call succeeds or fails.
                context.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                result(api.submitWorkout(request, device, uri))
            } finally {
                context.revokeUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                file.delete()
            }
        }

        override fun cancel(request: String) =
            try {
                // If the service rejects the cancel with IllegalArgumentException, the job's
                // current status is reported instead, or UNCERTAIN when the job is unknown.
                result(api.cancelJob(request, device))
            } catch (_: IllegalArgumentException) {
                status(request) ?: TransferResult(TransferState.UNCERTAIN)
            }

        override fun forget(request: String) {
            api.forgetJob(request, device)
        }

        override fun close() {
            // Releases the binding made in connect; the Connection's api is not used after this.
            context.unbindService(service)
        }
    }

    companion object {
        const val SERVICE = "nodomain.freeyourgadget.gadgetbridge.action.WORKOUT_SYNC_SERVICE"
        const val ACCESS = "nodomain.freeyourgadget.gadgetbridge.action.REQUEST_WORKOUT_ACCESS"
        const val ACTIVITY_SYNC = "nodomain.freeyourgadget.gadgetbridge.command.ACTIVITY_SYNC"
        const val JOB_CHANGED = "nodomain.freeyourgadget.gadgetbridge.action.WORKOUT_JOB_CHANGED"
        /**
         * Order sets preference: the first installed entry is used for authorization.
         */
        val packages =
            listOf(
                "nodomain.freeyourgadget.gadgetbridge",
                "nodomain.freeyourgadget.gadgetbridge.nightly",
                "nodomain.freeyourgadget.gadgetbridge.nightly_nopebble",
            )
    }
}
