package app.zallenix.sync

import android.content.Context

import app.zallenix.core.sync.SyncTarget

/**
 * What the phone chose to sync, and which activities it already has.
 */
class SyncPreferences(context: Context) {

  private val prefs =
    context.getSharedPreferences("training-sync", Context.MODE_PRIVATE)

  /** The watch the user chose, or null while none is chosen. */
  val target: SyncTarget?
    get() {
      // A target exists only when all three parts are saved; any one missing gives null.
      val provider = prefs.getString("provider", null) ?: return null
      val account = prefs.getString("account", null) ?: return null
      val device = prefs.getString("device", null) ?: return null
      return SyncTarget(provider, account, device)
    }

  /** The watch's name, for the screens. */
  val deviceName: String get() = prefs.getString("name", "Your watch")!!

  var folder: String?
    get() = prefs.getString("folder", null)
    set(value) {
      // commit writes synchronously and returns false on failure; check turns that into an
      // exception, as in every write below.
      check(prefs.edit().putString("folder", value).commit())
    }

  /** The resting heart rate for training, or null when unset. */
  var trainingRestingHr: Int?
    get() = prefs.getInt("training-resting-hr", 0).takeIf { it > 0 }
    set(value) {
      // Null is stored as 0, which the getter reads back as null because it keeps only positive
      // values.
      check(prefs.edit().putInt("training-resting-hr", value ?: 0).commit())
    }

  /** Whether automatic sync is on. */
  val enabled: Boolean get() = prefs.getBoolean("enabled", false)

  /**
   * One commit saves the watch and turns sync on together, so neither is written without the
   * other.
   */
  fun select(device: SyncDevice) {
    check(
      prefs.edit()
        .putString("provider", device.target.provider)
        .putString("account", device.target.account)
        .putString("device", device.target.device)
        .putString("name", device.name)
        .putBoolean("enabled", true)
        .commit()
    )
  }

  fun disable() {
    check(prefs.edit().putBoolean("enabled", false).commit())
  }

  /** Ids of activities already delivered to the phone. */
  fun knownSources(): Set<String> = prefs.getStringSet("sources", emptySet())!!.toSet()

  /** Remember one delivered activity. */
  fun rememberSource(id: String) {
    check(prefs.edit().putStringSet("sources", knownSources() + id).commit())
  }

  /** Forget every delivered activity. */
  fun clearSources() {
    check(prefs.edit().remove("sources").commit())
  }
}
