package app.zallenix.core

/** How long the person can run today; the answer picks the stage they start on. */
enum class Ability(val label: String, val detail: String, val minutes: Int) {
    NONE("Not yet", "Walking is fine, running isn't yet", 0),
    MINUTE("About a minute", "Then I need to walk", 1),
    FEW("A few minutes", "Two or three, then walk", 3),
    FIVE("Five minutes or so", "Without stopping", 5),
    TEN("Ten minutes or more", "Without stopping", 10),
    TWENTY("Twenty minutes", "Without stopping", 20),
    THIRTY("Thirty minutes or more", "Comfortable continuous running", 30);

    /**
     * Via Coach.startStage, NONE and MINUTE both give 0, FEW gives 6 and THIRTY gives the full
     * stage count.
     */
    val startStage get() = Coach.startStage(minutes)
}
