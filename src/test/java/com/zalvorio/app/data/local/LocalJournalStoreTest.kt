/*
 * Uses a fresh LocalJournalStore for most calls on the same files directory, so each result comes
 * from the file, not from memory. Checks newest-first order, that no plain text reaches the file,
 * delete by timestamp, and that a damaged line is skipped without hiding the others.
 */
package com.zalvorio.app.data.local

import com.zalvorio.app.entry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalJournalStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun entriesComeBackFromANewStoreNewestFirstAndEncrypted() {
        val older = entry(2, 1, 2, 3, 4, "older secret")
        val newer = entry(0, 5, 4, 3, 2, "newer secret")
        assertTrue(LocalJournalStore(context).add(older))
        assertTrue(LocalJournalStore(context).add(newer))
        // The newer entry is from today and the older from two days ago, so the newer comes first.
        assertEquals(listOf(newer, older), LocalJournalStore(context).load())
        // The files directory holds only the journal, and the word in both texts does not appear
        // in it.
        assertFalse(context.filesDir.listFiles()!!.single().readText().contains("secret"))
    }

    @Test
    fun deletingAnUnknownTimestampChangesNothing() {
        val store = LocalJournalStore(context)
        val kept = entry(0, 3, 3, 3, 3)
        store.add(kept)
        // A timestamp one millisecond off matches nothing, so delete returns false and the entry
        // stays.
        assertFalse(store.delete(kept.timestamp + 1))
        assertEquals(listOf(kept), store.load())
        assertTrue(store.delete(kept.timestamp))
        assertEquals(emptyList<Any>(), store.load())
    }

    @Test
    fun aLineThatFailsToDecryptIsSkipped() {
        val store = LocalJournalStore(context)
        store.add(entry(1, 3, 3, 3, 3, "tampered"))
        val file = context.filesDir.listFiles()!!.single()
        val line = file.readText().trim()
        // One character of the ciphertext changed: the GCM tag no longer matches.
        val flipped = line.substring(0, 20) + (if (line[20] == 'A') 'B' else 'A') + line.substring(21)
        file.writeText(flipped + "\n")
        val readable = entry(0, 4, 4, 4, 4, "readable")
        // Appended after the damaged line; load returns only this readable entry.
        store.add(readable)
        assertEquals(listOf(readable), store.load())
    }
}
