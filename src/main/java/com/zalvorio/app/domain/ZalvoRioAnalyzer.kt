/*
 * Turns journal entries into localized text built from Android string resources. analyze checks
 * one entry's scores against thresholds and scans its lowercased text for keyword substrings,
 * adding one message per matched rule. weeklyPattern averages four scores over up to seven
 * entries. The object holds no mutable state.
 */
package com.zalvorio.app.domain

import android.content.Context
import com.zalvorio.app.R

object ZalvoRioAnalyzer {
    private val overloadWords = listOf(
        "overload", "stress", "tension", "burnout", "agobio", "estrés", "tensión", "saturado", "surcharge", "stress", "spannung", "überlastung"
    )
    private val gratitudeWords = listOf("thanks", "grateful", "gratitude", "gracias", "agrade", "merci", "danke", "wertschätzung")
    /**
     * Keywords match as substrings, so stems such as "concentr" also hit longer words.
     */
    private val focusWords = listOf("focus", "concentr", "foco", "concentración", "concentration", "fokus")

    fun analyze(context: Context, entry: ZalvoRioEntry): String {
        // Lowercasing lets the all-lowercase keywords match whatever the case of the text.
        val text = entry.text.lowercase()
        val suggestions = mutableListOf<String>()

        if (entry.rest <= 2) {
            suggestions += context.getString(R.string.analysis_low_rest)
        }

        // Focus plays no part here; for example, mood 3, energy 4 and rest 3 qualify.
        if (entry.mood >= 3 && entry.energy >= 3 && entry.rest >= 3) {
            suggestions += context.getString(R.string.analysis_balanced)
        }

        if (overloadWords.any { it in text }) {
            suggestions += context.getString(R.string.analysis_high_overload)
        }

        if (gratitudeWords.any { it in text }) {
            suggestions += context.getString(R.string.analysis_gratitude)
        }

        if (focusWords.any { it in text } || entry.focus >= 4) {
            suggestions += context.getString(R.string.analysis_focus)
        }

        // Duplicate messages are dropped, an empty result falls back to one default message, and
        // messages are separated by blank lines.
        return suggestions.distinct().ifEmpty {
            listOf(context.getString(R.string.analysis_empty))
        }.joinToString("\n\n")
    }

    fun weeklyPattern(context: Context, entries: List<ZalvoRioEntry>): String {
        if (entries.isEmpty()) return context.getString(R.string.no_entries)
        // Takes the first seven entries in list order, and fewer are averaged as they are; for
        // example, moods 3 and 4 give 3.5.
        val latestWeek = entries.take(7)
        val avgMood = latestWeek.map { it.mood }.average()
        val avgEnergy = latestWeek.map { it.energy }.average()
        val avgRest = latestWeek.map { it.rest }.average()
        val avgFocus = latestWeek.map { it.focus }.average()

        return String.format(
            context.getString(R.string.mood) + " %.1f/5 · " +
                context.getString(R.string.energy) + " %.1f/5\n" +
                context.getString(R.string.rest) + " %.1f/5 · " +
                context.getString(R.string.focus) + " %.1f/5",
            avgMood,
            avgEnergy,
            avgRest,
            avgFocus
        )
    }
}
