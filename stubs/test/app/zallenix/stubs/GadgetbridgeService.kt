// Stand-in for Gadgetbridge's companion workout-sync service, a bound Service of another app. It
// serves IWorkoutSyncService for one watch, listed only to a caller approved through
// GadgetbridgeAccess: a submitted workout is read through the content URI it comes with and
// queued (a file that is not FIT fails at once); deliver() plays the watch link,
// moving queued jobs on to TRANSFERRING and then TRANSFERRED, or to FAILED while the watch is away;
// a queued job can be cancelled, and any job forgotten. install() makes it reachable through
// Robolectric's package manager (queryIntentServices) and bindService shadows.
package app.zallenix.stubs

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import app.zallenix.core.sync.TransferState
import nodomain.freeyourgadget.gadgetbridge.companion.IWorkoutSyncService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class GadgetbridgeService : Service() {
    class Job(val device: String, val bytes: ByteArray, var state: TransferState, var error: String = "")

    val device = "F1:7E:00:00:00:01"
    var connected = true
    val jobs = linkedMapOf<String, Job>()

    private fun Job.bundle() = Bundle().apply {
        putString("state", state.name)
        putString("error", error)
    }

    private fun job(request: String, device: String) = jobs[request]?.takeIf { it.device == device }

    private val binder = object : IWorkoutSyncService.Stub() {
        override fun getApiVersion() = 1

        override fun getDevices(): List<Bundle> {
            if (packageManager.getPackagesForUid(Binder.getCallingUid()).orEmpty().none { it in GadgetbridgeAccess.approved }) {
                throw SecurityException("Workout access not approved")
            }
            return listOf(Bundle().apply {
                putString("device", device)
                putString("name", "Trail watch")
                putBoolean("connected", connected)
            })
        }

        override fun getJob(request: String, device: String) =
            job(request, device)?.bundle() ?: Bundle().apply { putString("state", "NOT_FOUND") }

        override fun submitWorkout(request: String, device: String, fit: Uri): Bundle {
            require(device == this@GadgetbridgeService.device) { "Unknown watch" }
            val bytes = contentResolver.openInputStream(fit)!!.use { it.readBytes() }
            val job = if (bytes.size >= 12 && String(bytes, 8, 4) == ".FIT") Job(device, bytes, TransferState.QUEUED)
            else Job(device, bytes, TransferState.FAILED, "Not a FIT workout")
            jobs[request] = job
            return job.bundle()
        }

        override fun cancelJob(request: String, device: String): Bundle {
            val job = job(request, device)
            require(job?.state == TransferState.QUEUED) { "Only a queued job can be cancelled" }
            job!!.state = TransferState.CANCELLED
            return job.bundle()
        }

        override fun forgetJob(request: String, device: String) {
            if (job(request, device) != null) jobs.remove(request)
        }
    }

    override fun onBind(intent: Intent): IBinder = binder

    /** One step of the watch link for every job on its way. */
    fun deliver() {
        jobs.values.forEach {
            when {
                it.state == TransferState.QUEUED && !connected -> { it.state = TransferState.FAILED; it.error = "Watch not connected" }
                it.state == TransferState.QUEUED -> it.state = TransferState.TRANSFERRING
                it.state == TransferState.TRANSFERRING -> it.state = TransferState.TRANSFERRED
            }
        }
    }

    companion object {
        const val ACTION = "nodomain.freeyourgadget.gadgetbridge.action.WORKOUT_SYNC_SERVICE"

        /** Installs the service as package [pkg]'s exported workout-sync service. */
        fun install(app: Application, pkg: String = "nodomain.freeyourgadget.gadgetbridge"): GadgetbridgeService {
            val service = Robolectric.setupService(GadgetbridgeService::class.java)
            val component = ComponentName(pkg, GadgetbridgeService::class.java.name)
            val info = ResolveInfo().apply {
                serviceInfo = ServiceInfo().apply {
                    packageName = pkg
                    name = component.className
                    exported = true
                    applicationInfo = ApplicationInfo().apply { packageName = pkg }
                }
            }
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(ACTION).setPackage(pkg), info)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent(ACTION).setComponent(component), component, service.onBind(Intent(ACTION)),
            )
            shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
            return service
        }
    }
}
