/*
 * Keeps the sync ledger as one JSON array in a single file. entries() parses every object back
 * into a SyncEntry. put() and remove() each read the whole list, filter it, and have save()
 * rewrite the file whole.
 */
package app.zallenix.sync

import android.util.AtomicFile

import app.zallenix.core.sync.SyncEntry
import app.zallenix.core.sync.SyncLedger
import app.zallenix.core.sync.TransferState

import java.io.File
import java.time.LocalDate

import org.json.JSONArray
import org.json.JSONObject

/**
 * The ledger persisted atomically (write-temp-then-rename) as JSON: a write
 * either lands whole or the previous ledger survives intact.
 */
class FileSyncLedger(file: File) : SyncLedger {

  private val atomic = AtomicFile(file)

  override fun entries(): List<SyncEntry> {
    // readFully can fall back to the .bak backup that AtomicFile keeps, so the ledger is empty
    // only when neither file exists.
    if (!atomic.baseFile.exists() && !(File("${atomic.baseFile.path}.bak").exists())) {
      return emptyList()
    }
    val array = JSONArray(String(atomic.readFully()))
    return buildList(array.length()) {
      for (i in 0 until array.length()) {
        val item = array.getJSONObject(i)
        add(
          SyncEntry(
            target = item.getString("target"),
            remoteKey = item.getString("key"),
            date = LocalDate.parse(item.getString("date")),
            request = item.getString("request"),
            hash = item.getString("hash"),
            state = TransferState.valueOf(item.getString("state")),
            error = item.optString("error"),
            note = item.optString("note"),
          )
        )
      }
    }
  }

  override fun put(entry: SyncEntry) {
    // Keeps one entry per target and remoteKey pair: the old entry is dropped and the new one is
    // appended last.
    val current = entries().filterNot { it.target == entry.target && it.remoteKey == entry.remoteKey }
    save(current + entry)
  }

  override fun remove(entry: SyncEntry) {
    // Matches on target and request, unlike put, which matches on remoteKey.
    val current = entries().filterNot { it.target == entry.target && it.request == entry.request }
    save(current)
  }

  private fun save(entries: List<SyncEntry>) {
    val array = JSONArray()
    entries.forEach {
      array.put(
        JSONObject()
          .put("target", it.target)
          .put("key", it.remoteKey)
          .put("date", it.date.toString())
          .put("request", it.request)
          .put("hash", it.hash)
          .put("state", it.state.name)
          .put("error", it.error)
          .put("note", it.note)
      )
    }
    // Creates the parent directory so the first write can open its file.
    atomic.baseFile.parentFile?.mkdirs()
    val stream = atomic.startWrite()
    try {
      stream.write(array.toString().toByteArray())
      atomic.finishWrite(stream)
    } catch (error: Exception) {
      // Discards the partial write so the previous ledger stays readable, then rethrows so callers
      // still see the failure.
      atomic.failWrite(stream)
      throw error
    }
  }
}
