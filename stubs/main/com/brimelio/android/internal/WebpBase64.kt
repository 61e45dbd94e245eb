// Stand-in for the BrimeLio analytics SDK (not served under this name): the screenshot encoder
// that session replay uses.
package com.brimelio.android.internal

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
