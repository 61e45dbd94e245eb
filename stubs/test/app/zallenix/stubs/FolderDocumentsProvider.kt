// Stand-in for the folder Gadgetbridge exports activities to, as the system's folder picker hands
// it to the app: a DocumentsProvider over one directory (document ids are "root" and "root/NAME"),
// so the app's DocumentsContract scan lists and reads real files. install() registers it with
// Robolectric and gives the tree URI the picker would return. Robolectric's ContentResolver calls a
// provider's pre-O query form, which DocumentsProvider refuses; ShadowDocumentsProvider hands such a
// query on to the Bundle form, as Android's ContentResolver does (@Config(shadows = [...])).
package app.zallenix.stubs

import android.Manifest
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Maps each document id to a file under dir and reports it as one cursor row. Children are the
 * directory's entries sorted by name, whatever sortOrder asks for. install sets dir only after
 * create(), so any query made before install fails on the unset field.
 */
class FolderDocumentsProvider : DocumentsProvider() {
    lateinit var dir: File

    override fun onCreate() = true

    private fun file(id: String) = if (id == ROOT) dir else File(dir, id.removePrefix("$ROOT/"))

    private fun cursor(projection: Array<out String>?) = MatrixCursor(projection ?: arrayOf(
        Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE,
        Document.COLUMN_LAST_MODIFIED, Document.COLUMN_MIME_TYPE,
    ))

    private fun MatrixCursor.add(id: String) {
        val file = file(id)
        newRow()
            .add(Document.COLUMN_DOCUMENT_ID, id)
            .add(Document.COLUMN_DISPLAY_NAME, file.name)
            .add(Document.COLUMN_SIZE, file.length())
            .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
            .add(Document.COLUMN_MIME_TYPE, if (file.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")
    }

    override fun queryRoots(projection: Array<out String>?): Cursor =
        MatrixCursor(projection ?: arrayOf(Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID)).apply {
            newRow().add(Root.COLUMN_ROOT_ID, ROOT).add(Root.COLUMN_DOCUMENT_ID, ROOT)
        }

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
        cursor(projection).apply { add(documentId) }

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        cursor(projection).apply {
            file(parentDocumentId).listFiles()!!.sortedBy { it.name }.forEach { add("$ROOT/${it.name}") }
        }

    override fun isChildDocument(parentDocumentId: String, documentId: String) =
        parentDocumentId == ROOT && documentId.startsWith("$ROOT/")

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode))

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        private const val ROOT = "root"

        /** Serves [dir] and returns the tree URI of it. */
        fun install(dir: File): Uri {
            val info = ProviderInfo().apply {
                authority = AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = Manifest.permission.MANAGE_DOCUMENTS
                writePermission = Manifest.permission.MANAGE_DOCUMENTS
            }
            Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(info).get().dir = dir
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT)
        }
    }
}

@Implements(DocumentsProvider::class)
class ShadowDocumentsProvider {
    @RealObject
    private lateinit var real: DocumentsProvider

    /**
     * Passes a null Bundle, so selection, selectionArgs and sortOrder are dropped, unlike
     * Android's ContentResolver, which packs them into the query Bundle.
     */
    @Implementation
    fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        real.query(uri, projection, null as Bundle?, null)
}
