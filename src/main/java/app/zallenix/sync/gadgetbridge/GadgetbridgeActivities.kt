/*
 * Lists the direct children of a granted document tree, keeps those whose display name ends in
 * ".fit", and passes each one not yet seen to the caller's accept callback as a CompletedActivity.
 * A file's key joins its document URI, size and last-modified time, so a file whose size or time
 * changes counts as new again. Read failures are turned into error entries passed to accept rather
 * than thrown. The returned ActivityScan says whether files beyond this batch remain and how many
 * reads failed.
 */
package app.zallenix.sync.gadgetbridge

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import app.zallenix.data.fitContentId
import app.zallenix.data.readFitBytes
import app.zallenix.sync.ActivityScan
import app.zallenix.sync.ActivitySource
import app.zallenix.sync.CompletedActivity
import java.util.concurrent.CancellationException

/**
 * Reads the FIT files of a folder picked through the Storage Access Framework.
 * Each file is identified by "uri|size|modified"; files whose key is already
 * known are skipped.
 */
class GadgetbridgeActivities(
    private val context: Context,
    private val tree: Uri,
) : ActivitySource {
    override suspend fun scan(
        known: Set<String>,
        accept: suspend (CompletedActivity) -> Unit,
    ): ActivityScan {
        data class Document(val uri: Uri, val size: Long, val modified: Long)

        val childUri =
            DocumentsContract.buildChildDocumentsUriUsingTree(
                tree,
                DocumentsContract.getTreeDocumentId(tree),
            )
        // The cursor reads below rely on this projection order: 0 is the id, 1 the name, 2 the
        // size and 3 the modified time. A null cursor means the tree could not be queried, and the
        // scan throws.
        val documents =
            context.contentResolver
                .query(
                    childUri,
                    arrayOf(
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_SIZE,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                    ),
                    null,
                    null,
                    null,
                )?.use { cursor ->
                    val found = mutableListOf<Document>()
                    while (cursor.moveToNext()) {
                        // A null display name becomes an empty string, so that document is
                        // skipped.
                        if ((cursor.getString(1) ?: "").endsWith(".fit", ignoreCase = true)) {
                            found +=
                                Document(
                                    uri = DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0)),
                                    size = cursor.getLong(2),
                                    modified = cursor.getLong(3),
                                )
                        }
                    }
                    found
                }
                ?: throw IllegalStateException("The run folder couldn't be opened. Choose it again.")

        // This key must match the one built for each accepted file, or files already seen would be
        // read again.
        val pending =
            documents.filter { document -> "${document.uri}|${document.size}|${document.modified}" !in known }
        var unreadable = 0
        // At most 32 files per scan; the rest is reported as a partial scan.
        pending.take(32).forEach { document ->
            val key = "${document.uri}|${document.size}|${document.modified}"
            accept(
                try {
                    require(document.size <= MAX_BYTES) { "FIT file exceeds 32 MB" }
                    val bytes =
                        checkNotNull(context.contentResolver.openInputStream(document.uri)) { "Unreadable FIT file" }
                            .use { it.readFitBytes() }
                            ?: error("Unreadable FIT file")
                    CompletedActivity(
                        sourceId = key,
                        contentId = fitContentId(bytes),
                        bytes = bytes,
                    )
                } catch (cause: CancellationException) {
                    // Cancellation is rethrown so the general catch below does not swallow
                    // coroutine cancellation.
                    throw cause
                } catch (e: Exception) {
                    unreadable += 1
                    // An empty contentId and null bytes mark a failed read, but the entry still
                    // carries the same key as a successful one.
                    CompletedActivity(sourceId = key, contentId = "", bytes = null, error = "Couldn't read this FIT file")
                },
            )
        }
        // For example, 40 pending files give 32 accepted and remaining true, while exactly 32 give
        // remaining false.
        return ActivityScan(remaining = pending.size > 32, failures = unreadable)
    }

    companion object {
        /**
         * This is 33,554,432 bytes, checked against the size the cursor reports before the file is
         * opened.
         */
        const val MAX_BYTES = 32 * 1024 * 1024
    }
}
