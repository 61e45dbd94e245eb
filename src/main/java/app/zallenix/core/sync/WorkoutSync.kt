/*
 * Hashes the bytes with SHA-256 and returns lowercase hex, two characters per byte.
 */
package app.zallenix.core.sync

import java.security.MessageDigest

fun workoutDigest(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { "%02x".format(it) }
