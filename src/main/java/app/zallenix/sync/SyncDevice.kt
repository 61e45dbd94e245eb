package app.zallenix.sync

import app.zallenix.core.sync.SyncTarget

/**
 * A watch the phone knows, ready to choose from.
 */
data class SyncDevice(
  val target: SyncTarget,
  /** The watch's name. */
  val name: String,
  /** Whether the watch is currently connected. */
  val connected: Boolean,
)
