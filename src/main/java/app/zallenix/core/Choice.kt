package app.zallenix.core

// Options offered to the person when the plan can change. The labels are
// plain language describing what each option asks of them.

enum class Choice(val label: String) {
    /**
     * Labels are text the person reads. Editing one changes the wording only; the constant behind
     * it stays the same.
     */
    REPEAT_RUN("Repeat this run"),
    BACK_WEEK("Go back a week"),
    BACK_TWO("Go back two weeks"),
    PLACE("Move to the suggested week"),
    CARRY_ON("Carry on as planned"),
    KEEP_PLACE("Keep my place"),
    EASE_WEEK("Make next week lighter"),
    KEEP("Keep the plan as it is"),
    STEP_UP("Build a bit faster"),
    HR_TARGETS("Use heart-rate targets"),
    NO_HILLS("Turn off hill repeats"),
    EASE_BACK("Ease back in"),
    REBUILD("Rebuild slowly"),
    SLOW_EASY("Slow my easy pace"),
    SHORTER_LONG("Make long runs shorter for now"),
}
