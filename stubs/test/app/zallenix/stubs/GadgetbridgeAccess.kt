// Stand-in for Gadgetbridge's workout-access screen, an activity of another app opened by
// REQUEST_WORKOUT_ACCESS: it approves the calling package for the workout-sync service
// (GadgetbridgeService), or turns it down while refuse is set, and finishes with its answer.
// install() makes it reachable through Robolectric's package manager and has an activity started
// for it run it and get its result, as Android would; answer() runs it for an intent directly.
package app.zallenix.stubs

import android.app.Activity
import android.app.Application
import android.app.Instrumentation
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.os.Bundle
import androidx.test.runner.intent.IntentStubber
import androidx.test.runner.intent.IntentStubberRegistry
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class GadgetbridgeAccess : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!refuse) approved += callingPackage!!
        setResult(if (refuse) RESULT_CANCELED else RESULT_OK)
        finish()
    }

    companion object {
        const val ACTION = "nodomain.freeyourgadget.gadgetbridge.action.REQUEST_WORKOUT_ACCESS"

        /** The packages approved since install(). */
        val approved = mutableSetOf<String>()
        /** While set, the user turns the request down. */
        var refuse = false

        /** Runs the screen for [intent] with the app as its caller; its result. */
        fun answer(intent: Intent): Instrumentation.ActivityResult {
            val controller = Robolectric.buildActivity(GadgetbridgeAccess::class.java, intent)
            shadowOf(controller.get()).setCallingPackage(RuntimeEnvironment.getApplication().packageName)
            val shadow = shadowOf(controller.create().get())
            return Instrumentation.ActivityResult(shadow.resultCode, shadow.resultIntent)
        }

        /** Installs the screen as package [pkg]'s, with nothing approved yet. */
        fun install(app: Application, pkg: String = "nodomain.freeyourgadget.gadgetbridge") {
            approved.clear()
            refuse = false
            val info = ResolveInfo().apply {
                activityInfo = ActivityInfo().apply {
                    packageName = pkg
                    name = GadgetbridgeAccess::class.java.name
                    exported = true
                    applicationInfo = ApplicationInfo().apply { packageName = pkg }
                }
            }
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(ACTION).setPackage(pkg), info)
            // Robolectric's instrumentation asks the one stubber, kept for the process, for each start.
            if (!IntentStubberRegistry.isLoaded()) IntentStubberRegistry.load(IntentStubber { if (it.action == ACTION) answer(it) else null })
        }
    }
}
