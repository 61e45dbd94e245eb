package app.zallenix.components

/** An authored headline split around its `*`-marked phrase: ink text, emphasised text, ink text. */
data class HeadlineParts(
    val before: String,
    val marked: String,
    val after: String,
)
