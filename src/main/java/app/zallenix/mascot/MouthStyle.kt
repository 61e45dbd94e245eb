/*
 * Lists the mouth shapes a MoodDrawing can pick, with SMILE as its default.
 */
package app.zallenix.mascot

enum class MouthStyle { SMILE, OPEN, FLAT, O, SMUG, WAVY }
