package app.zallenix.backend

import java.time.LocalDate

/** A badge; [earnedOn] is null while it is not yet earned. */
data class Badge(
    val id: String,
    val title: String,
    val body: String,
    val icon: String,
    val earnedOn: LocalDate?,
    val mark: String,
    val optional: Boolean,
)
