/*
 * Lists the arm poses a MoodDrawing can pick, with DOWN as its default.
 */
package app.zallenix.mascot

enum class ArmStyle { DOWN, HAPPY, CHEER, PROUD, THINKING }
