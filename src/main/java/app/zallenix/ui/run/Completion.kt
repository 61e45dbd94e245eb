package app.zallenix.ui.run

/** How much was run, relative to the plan. */
enum class Completion { FULL, MOST, SHORT, UNPLANNED }
