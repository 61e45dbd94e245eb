package app.zallenix.data

import app.zallenix.core.sync.workoutDigest
import java.io.InputStream

/** The id of a FIT file's content: the same bytes give the same id, whatever the file is called. */
fun fitContentId(bytes: ByteArray): String = workoutDigest(bytes)

/** The stream's bytes when they carry a FIT header (".FIT" at offset 8), else null. */
fun InputStream.readFitBytes(): ByteArray? =
    readBytes().takeIf { it.size >= 12 && String(it, 8, 4, Charsets.US_ASCII) == ".FIT" }
