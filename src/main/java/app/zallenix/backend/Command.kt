package app.zallenix.backend

/** An intent the UI sends, identified on the wire by [wire]. */
enum class Command(val wire: String) {
    /**
     * The wire strings, not the constant names, identify each command on the wire.
     */
    SETUP("setup"), PROFILE("profile"),
    MOVE("move"), EXCUSE("excuse"), LET_GO("let_go"), SKIP("skip"),
    ANSWER("answer"), RECOVERY("recovery"),
    ADD_B_RACE("add_b_race"), REMOVE_B_RACE("remove_b_race"),
    UNITS("units"), PARKRUN_DAY("parkrun_day"),
    ANALYTICS("analytics"),
    MEMORY("memory"),
}
