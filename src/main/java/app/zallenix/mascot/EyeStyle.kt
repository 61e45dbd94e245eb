/*
 * Lists the eye shapes a MoodDrawing can pick, with OPEN as its default.
 */
package app.zallenix.mascot

enum class EyeStyle { OPEN, HAPPY, TIRED, LOOKING_UP }
