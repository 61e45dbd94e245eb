package app.zallenix.data

import android.content.Context
import app.zallenix.core.Profile
import app.zallenix.core.Run
import app.zallenix.core.Store
import java.io.File

/** What this phone keeps for itself: the stored profile and runs, imported file ids and the health switch. */
class RunRepository(context: Context) {
    private val store = Store(File(context.filesDir, "bao"))
    private val prefs = context.getSharedPreferences("bao-repository", Context.MODE_PRIVATE)

    var healthEnabled: Boolean
        get() = prefs.getBoolean("healthEnabled", false)
        set(value) { prefs.edit().putBoolean("healthEnabled", value).apply() }

    fun profile(): Profile? = store.profile()
    fun runs(): List<Run> = store.runs()
    fun imported(): Set<String> = store.imported()
    fun saveImported(names: Set<String>) = store.saveImported(names)

    /** Erases the stored data; the health switch is the phone's own setting and stays. */
    fun clear() = store.clear()
}
