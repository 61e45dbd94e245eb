package app.zallenix.backend

import java.io.File
import java.io.FileOutputStream

/** A durable file write, never left half-written:
 * write a sibling .tmp, fsync, then rename it over the target. */
fun atomicWrite(file: File, bytes: ByteArray) {
    file.parentFile?.mkdirs()
    val tmp = File(file.parentFile, file.name + ".tmp")
    FileOutputStream(tmp).use { out ->
        out.write(bytes)
        // Sync before renaming, so a crash never leaves the target pointing at bytes not yet on
        // disk.
        out.fd.sync()
    }
    check(tmp.renameTo(file)) { "Could not save ${file.name}" }
}
