package com.posthog.android.replay.internal

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import com.posthog.android.internal.webpBase64
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

internal const val MIN_SCREENSHOT_SCALE = 0.1f

internal const val MAX_SCREENSHOT_SCALE = 1f

// `null` falls back to 1 / density (or 1 when the density is not a finite positive value);
// the result is clamped into [MIN_SCREENSHOT_SCALE, MAX_SCREENSHOT_SCALE].
internal fun resolveScreenshotScale(
    configured: Float?,
    density: Float,
): Float = (configured ?: if (density.isFinite() && density > 0f) 1f / density else 1f)
    .coerceIn(MIN_SCREENSHOT_SCALE, MAX_SCREENSHOT_SCALE)

/**
 * Subtracting 0.001 keeps float error from adding a pixel, e.g. 360.00003 rounds up to 360 rather
 * than 361. The result is at least 1, so a zero size still gives a valid bitmap dimension.
 */
internal fun scaledScreenshotDimension(
    size: Int,
    scale: Float,
): Int =
    max(1, ceil(size * scale - 0.001f).toInt())

// When the source is more than 2x the target on an axis, returns an intermediate size
// capped at 2x the target; otherwise `null`.
internal fun twoStageCopySize(
    sourceWidth: Int,
    sourceHeight: Int,
    targetWidth: Int,
    targetHeight: Int,
): Pair<Int, Int>? =
    if (sourceWidth > targetWidth * 2 || sourceHeight > targetHeight * 2) {
        // The min keeps an axis that is already within 2x of its target from being enlarged.
        min(sourceWidth, targetWidth * 2) to min(sourceHeight, targetHeight * 2)
    } else {
        null
    }

// Draws the bitmap onto a new one of the target size with bitmap filtering enabled;
// the new bitmap is recycled if drawing fails.
internal fun Bitmap.downscaleFiltered(
    targetWidth: Int,
    targetHeight: Int,
): Bitmap {
    val scaled = Bitmap.createBitmap(targetWidth, targetHeight, config ?: Bitmap.Config.ARGB_8888)
    return try {
        Canvas(scaled).drawBitmap(
            this,
            android.graphics.Rect(0, 0, width, height),
            android.graphics.Rect(0, 0, targetWidth, targetHeight),
            Paint(Paint.FILTER_BITMAP_FLAG),
        )
        scaled
    } catch (e: Throwable) {
        // The failure is rethrown after freeing the new bitmap.
        scaled.recycle()
        throw e
    }
}

internal fun Bitmap.downscaledWebpBase64(
    targetWidth: Int,
    targetHeight: Int,
    quality: Int,
): String {
    val scaled = downscaleFiltered(targetWidth, targetHeight)
    return try {
        scaled.webpBase64(quality)
    } finally {
        // The scaled copy is recycled whether encoding succeeds or throws. The receiver is left
        // untouched.
        scaled.recycle()
    }
}
