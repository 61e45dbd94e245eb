/*
 * Reads a FIT file's bytes through the content resolver; a URI that opens no stream throws
 * IllegalStateException.
 */
package app.zallenix.data

import android.app.Application
import android.net.Uri

internal class FitBytesReader(private val model: AppViewModel, private val uri: Uri) {
    suspend fun read(): ByteArray =
        model.getApplication<Application>().contentResolver.openInputStream(uri)
            ?.use { it.readFitBytes() }
            ?: error("Could not open this FIT file")
}
