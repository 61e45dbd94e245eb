/*
 * Lists the connection and data states a health snapshot can report.
 */
package app.zallenix.health

enum class HealthStatus { DISCONNECTED, AVAILABLE, UNAVAILABLE, UPDATE_REQUIRED, CONNECTED, PARTIAL, ERROR }
