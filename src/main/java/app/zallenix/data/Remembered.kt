package app.zallenix.data

import android.content.Context

/** Small facts the screens remember on this phone. */
class Remembered(context: Context) {
    private val prefs = context.getSharedPreferences("bao-remembered", Context.MODE_PRIVATE)

    /** The start of the last week whose completion was celebrated. */
    var weekCelebrated: String?
        get() = prefs.getString("weekCelebrated", null)
        set(value) { prefs.edit().putString("weekCelebrated", value).apply() }
}
