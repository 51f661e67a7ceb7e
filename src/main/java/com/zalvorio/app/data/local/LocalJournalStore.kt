package com.zalvorio.app.data.local

import android.content.Context
import com.zalvorio.app.domain.ZalvoRioEntry
import java.io.File

/**
 * The journal in an app-private file: one encrypted ZalvoRioEntry record a line.
 */
class LocalJournalStore(context: Context) {
    private val file = File(context.applicationContext.filesDir, FILE_NAME)
    private val cipher = LocalJournalCipher()

    /** Newest first. A line that can't be decrypted or parsed is skipped. */
    fun load(): List<ZalvoRioEntry> = lines().mapNotNull(::decode).sortedByDescending { it.timestamp }

    fun add(entry: ZalvoRioEntry): Boolean =
        runCatching { file.appendText(cipher.encrypt(entry.toRecord()) + "\n") }.isSuccess

    /** Replaces the stored entry with the same timestamp; false when there is none. */
    fun replace(entry: ZalvoRioEntry): Boolean = rewrite(entry.timestamp, cipher.encrypt(entry.toRecord()))

    /** True once the entry is gone from the file; false when it isn't there or can't be written. */
    fun delete(timestamp: Long): Boolean = rewrite(timestamp, null)

    /** Swaps the line of [timestamp] for [replacement], or drops it for null; other lines stay as they are. */
    private fun rewrite(timestamp: Long, replacement: String?): Boolean {
        val lines = lines().toMutableList()
        val index = lines.indexOfFirst { decode(it)?.timestamp == timestamp }
        if (index < 0) return false
        if (replacement == null) lines.removeAt(index) else lines[index] = replacement
        return runCatching { file.writeText(lines.joinToString("") { "$it\n" }) }.isSuccess
    }

    private fun lines(): List<String> =
        runCatching { file.readLines() }.getOrDefault(emptyList()).filter { it.isNotBlank() }

    private fun decode(line: String): ZalvoRioEntry? =
        runCatching { ZalvoRioEntry.fromRecord(cipher.decrypt(line)) }.getOrNull()

    private companion object {
        const val FILE_NAME = "zalvorio_journal.enc"
    }
}
