/*
 * Kinds of run change, each carrying the string used on the wire.
 */
package app.zallenix.backend

enum class RunChange(val wire: String) {
  FEEDBACK("feedback"), DELETE("delete"), HEART_RATE("heartRate"),
}
