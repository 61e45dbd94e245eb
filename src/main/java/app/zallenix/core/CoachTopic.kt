package app.zallenix.core

/** The area a coach message belongs to. */
enum class CoachTopic { TODAY, READINESS, PLAN, PROGRESS, SAFETY, DEBRIEF }
