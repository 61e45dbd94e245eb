// Stand-in for a part of the PostHog Android SDK that its served version (3.27.2) lacks: the
// screenshot encoder that the session-replay scaling in com.posthog.android.replay.internal calls.
package com.posthog.android.internal

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

/** The bitmap as a WebP image at [quality] (0–100), Base64-encoded without line breaks. */
fun Bitmap.webpBase64(quality: Int): String {
    val out = ByteArrayOutputStream()
    @Suppress("DEPRECATION")
    compress(Bitmap.CompressFormat.WEBP, quality, out)
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}
