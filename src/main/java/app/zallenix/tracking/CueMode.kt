package app.zallenix.tracking

/** Output mode. Any set of them can be on at once. */
enum class CueMode(val label: String) { VIBRATE("Vibrate"), VOICE("Voice"), BEEP("Beep") }
