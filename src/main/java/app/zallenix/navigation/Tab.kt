package app.zallenix.navigation

/** The app's tabs, each with its label. */
enum class Tab(val label: String) {
    /**
     * Navigator.saver stores the constant's name, so renaming one breaks restoring it.
     */
    TODAY("Today"),
    PLAN("Plan"),
    PROGRESS("Progress"),
    SETTINGS("Settings"),
}
