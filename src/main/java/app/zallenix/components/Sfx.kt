/*
 * Pairs each sound effect's raw resource with the volume it plays at.
 */
package app.zallenix.components

import app.zallenix.R

enum class Sfx(val res: Int, val volume: Float) {
    SUCCESS(R.raw.sfx_success, 0.35f),
    BADGE(R.raw.sfx_badge, 0.35f),
    STREAK(R.raw.sfx_streak, 0.30f),
    TAP(R.raw.sfx_tap, 0.20f),
}
