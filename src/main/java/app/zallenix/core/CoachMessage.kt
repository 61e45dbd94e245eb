package app.zallenix.core

/**
 * A note from the coach about one [CoachTopic], spoken with a [CoachMood]. Just data, nothing computed.
 */
data class CoachMessage(
    val topic: CoachTopic,
    val mood: CoachMood,
    val title: String,
    val text: String,
    /** Optional plain-language reasons behind the advice. */
    val facts: List<String> = emptyList(),
    /** Set when this advice ties to one recorded run. */
    val runId: String? = null,
    /** Optional extra details the runner can reveal. */
    val preview: String? = null,
)
