/*
 * A journal entry with four scores, written to and parsed from one pipe-separated line with the
 * text last.
 */
package com.zalvorio.app.domain

data class ZalvoRioEntry(
    val timestamp: Long,
    val text: String,
    val mood: Int,
    val energy: Int,
    val rest: Int,
    val focus: Int
) {
    fun toRecord(): String {
        // Newlines and pipes are replaced so that a record stays on one line with exactly six
        // fields.
        val safe = text.replace("\n", " ").replace("|", "/").trim()
        return listOf(timestamp, mood, energy, rest, focus, safe).joinToString("|")
    }

    companion object {
        fun fromRecord(record: String): ZalvoRioEntry? {
            // A limit of 6 keeps the text intact as the final field, and any number that fails to
            // parse yields null.
            val p = record.split("|", limit = 6)
            if (p.size != 6) return null
            val ts = p[0].toLongOrNull() ?: return null
            val mood = p[1].toIntOrNull() ?: return null
            val energy = p[2].toIntOrNull() ?: return null
            val rest = p[3].toIntOrNull() ?: return null
            val focus = p[4].toIntOrNull() ?: return null
            return ZalvoRioEntry(ts, p[5], mood, energy, rest, focus)
        }
    }
}
