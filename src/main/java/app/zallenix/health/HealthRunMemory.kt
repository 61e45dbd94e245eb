/*
 * Remembers across restarts which ids were marked sent, stored as boolean flags in private
 * preferences.
 */
package app.zallenix.health

import android.content.Context

class HealthRunMemory(context: Context) {
    private val prefs = context.getSharedPreferences("bao-health-runs", Context.MODE_PRIVATE)
    /**
     * Ids never marked read false.
     */
    fun sent(id: String): Boolean = prefs.getBoolean(id, false)
    fun remember(id: String) { prefs.edit().putBoolean(id, true).apply() }
    fun clear() { prefs.edit().clear().apply() }
}
