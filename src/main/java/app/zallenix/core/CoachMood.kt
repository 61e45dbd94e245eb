package app.zallenix.core

/** What the coach is doing right now. */
enum class CoachMood { NEUTRAL, HAPPY, CHEERING, PROUD, THINKING, CONCERNED, TIRED, RESTING, STRETCHING }
