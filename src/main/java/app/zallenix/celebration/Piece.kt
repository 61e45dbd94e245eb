/*
 * Immutable bundle of position, timing, motion and colour values for one piece.
 */
package app.zallenix.celebration

internal class Piece(
    val x: Float,
    val delay: Float,
    val speed: Float,
    val sway: Float,
    val spin: Float,
    val colour: Int,
)
