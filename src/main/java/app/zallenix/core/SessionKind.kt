/*
 * Names each kind of session, and gives each one the label text that is shown for it.
 */
package app.zallenix.core

/**
 * What a session is organised around.
 */
enum class SessionKind(val label: String) {
    RUN_WALK("Run/walk"),
    /**
     * This label is written as a longer run/walk.
     */
    TIME_ON_FEET("Run/walk, longer"),
    WALK("Brisk walk"),
    EASY("Easy run"),
    STRIDES("Easy + strides"),
    FARTLEK("Fartlek"),
    HILLS("Hills"),
    PROGRESSION("Progression run"),
    LONG("Long run"),
    RACE("Race"),
    TEMPO("Tempo run"),
    INTERVALS("Intervals"),
}
