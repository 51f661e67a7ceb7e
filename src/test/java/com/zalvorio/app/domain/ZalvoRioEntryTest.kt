/*
 * Checks that toRecord writes the timestamp, the four ratings and the text as one pipe-separated
 * line, turning pipes into slashes and newlines into spaces and trimming the text. It also checks
 * that fromRecord reads a record back or gives null.
 */
package com.zalvorio.app.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ZalvoRioEntryTest {
    @Test
    fun recordRoundTripKeepsOneLineAndSixFields() {
        val entry = ZalvoRioEntry(1_700_000_000_000, "plain text", 1, 2, 3, 4)
        assertEquals(entry, ZalvoRioEntry.fromRecord(entry.toRecord()))

        val awkward = ZalvoRioEntry(5, "a|b\nc ", 5, 4, 3, 2)
        assertEquals("5|5|4|3|2|a/b c", awkward.toRecord())
        assertEquals(awkward.copy(text = "a/b c"), ZalvoRioEntry.fromRecord(awkward.toRecord()))
        // Everything after the fifth pipe is text.
        assertEquals("x|y", ZalvoRioEntry.fromRecord("1|3|4|2|5|x|y")!!.text)
    }

    @Test
    fun malformedRecordsGiveNull() {
        // The cases are an empty record, five fields only, a non-numeric timestamp and a
        // non-numeric rating.
        listOf("", "1|2|3|4|5", "x|3|4|2|5|t", "1|3|4|2|five|t").forEach {
            assertNull(it, ZalvoRioEntry.fromRecord(it))
        }
    }
}
