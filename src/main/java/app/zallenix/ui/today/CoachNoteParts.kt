/*
 * Holds a coach note split into its first paragraph and the text after it.
 */
package app.zallenix.ui.today

data class CoachNoteParts(val firstParagraph: String, val remainingText: String)
