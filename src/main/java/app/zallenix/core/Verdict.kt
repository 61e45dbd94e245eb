/*
 * Pairs a run's outcome with an optional stage and change text.
 */
package app.zallenix.core

data class Verdict(val runId: String, val stage: Int?, val outcome: Outcome, val change: String?)
