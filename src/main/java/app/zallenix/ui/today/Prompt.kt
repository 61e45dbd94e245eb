package app.zallenix.ui.today

import app.zallenix.backend.AtRisk
import app.zallenix.backend.ParkrunSpecial
import app.zallenix.core.Run
import app.zallenix.core.Suggestion

/**
 * A Today prompt tile: the streak at risk, a coach question, runs to rate, the health prompt,
 * or a parkrun special. [key] identifies the tile.
 */
sealed class Prompt(val key: String) {
    /**
     * The date or id in the key keeps tiles of one kind apart.
     */
    class Streak(val missed: AtRisk, val runs: Int) : Prompt("risk:${missed.date}")
    class Question(val suggestion: Suggestion) : Prompt("q:${suggestion.id}")
    /**
     * Fixed key, so two Rate prompts would share one key.
     */
    class Rate(val runs: List<Run>) : Prompt("rate")
    object Health : Prompt("health")
    class Parkrun(val special: ParkrunSpecial) : Prompt("parkrun:${special.date}")
}
