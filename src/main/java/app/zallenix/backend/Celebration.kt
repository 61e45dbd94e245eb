package app.zallenix.backend

/** Something to celebrate, shown until acknowledged by its id. */
data class Celebration(val id: String, val kind: String, val title: String?, val body: String?)
