/*
 * Names four readiness levels, from READY down to REST, each with a display label.
 */
package app.zallenix.core

enum class ReadinessLevel(val label: String) {
    READY("Ready"), OK("OK"), REDUCED("Reduced"), REST("Rest"),
}
