package app.zallenix.core

import java.time.LocalDate

/**
 * A proposal, and the runner's answer once they have given one.
 *
 * `answer == null` means the question is still open.
 */
data class Suggestion(
    val id: String,
    val date: LocalDate,
    val runId: String?,
    val title: String,
    val reason: String,
    /** What is used if no answer is given. */
    val recommended: Choice,
    val options: List<Choice>,
    /** The target value for each option; may be empty. */
    val targets: Map<Choice, Int> = emptyMap(),
    val answer: Choice? = null,
) {
    /**
     * Stays true until an answer is set, even while inForce falls back to the recommendation.
     */
    val pending: Boolean get() = answer == null

    /**
     * The choice in force: the answer if given, otherwise the recommendation,
     * but only when there are targets. Null when neither applies.
     */
    val inForce: Choice? get() = answer ?: recommended.takeIf { targets.isNotEmpty() }
}
