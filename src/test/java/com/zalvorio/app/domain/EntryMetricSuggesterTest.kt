/*
 * Checks EntryMetricSuggester.suggest, which turns entry text, the hour, saved entries, the
 * current ratings and the ratings the user touched into a MetricSuggestion of mood, energy, rest
 * and focus. The cases show history or the current ratings as the baseline, one-step nudges from
 * word lists and night hours, and clamping to 1..5.
 */
package com.zalvorio.app.domain

import com.zalvorio.app.entry
import org.junit.Assert.assertEquals
import org.junit.Test

class EntryMetricSuggesterTest {
    private val neutral = MetricSuggestion(3, 3, 3, 3)

    private fun suggest(text: String, hour: Int = 12, history: List<ZalvoRioEntry> = emptyList(), current: MetricSuggestion = neutral, touched: Set<MetricKind> = emptySet()) =
        EntryMetricSuggester.suggest(text, hour, history, current, touched)

    @Test
    fun blankTextKeepsTheCurrentRatings() {
        val current = MetricSuggestion(1, 5, 2, 4)
        assertEquals(current, suggest("  ", hour = 3, history = listOf(entry(0, 5, 5, 5, 5)), current = current))
    }

    @Test
    fun eachWordListMovesItsRatingsOnce() {
        mapOf(
            "so tired, tired" to MetricSuggestion(3, 2, 3, 3),
            "Slept little" to MetricSuggestion(3, 2, 2, 3),
            "a sad day" to MetricSuggestion(2, 3, 3, 3),
            "focused work" to MetricSuggestion(3, 3, 3, 4),
            "calm evening" to MetricSuggestion(4, 3, 4, 3),
            "nothing special" to neutral,
        ).forEach { (text, expected) -> assertEquals(text, expected, suggest(text)) }
    }

    @Test
    fun hoursOfTheNight() {
        assertEquals(MetricSuggestion(3, 3, 2, 3), suggest("up early", hour = 5))
        assertEquals(neutral, suggest("up early", hour = 6))
        val long = "a long evening of writing ".repeat(7)
        // The phrase repeated seven times is 182 characters long, and at hour 21 that lowers
        // energy; a short text at 23 changes nothing.
        assertEquals(MetricSuggestion(3, 2, 3, 3), suggest(long, hour = 21))
        assertEquals(neutral, suggest("short", hour = 23))
    }

    @Test
    fun historyIsTheBaselineAndRatingsStayBetweenOneAndFive() {
        // The ten newest entries average to 4.5 (rounded up to 5) and 1.
        val history = List(10) { entry(it, 4 + it % 2, 1, 1, 5) } + entry(10, 1, 5, 5, 1)
        // Energy 1 and rest 1 would drop below 1 and focus 5 would rise above 5, so all three stay
        // at the bounds. Counting the eleventh entry would make mood 46 / 11, about 4.2, which
        // rounds to 4.
        assertEquals(MetricSuggestion(5, 1, 1, 5), suggest("tired, slept little, focus", hour = 2, history = history))
    }

    @Test
    fun ratingsTheUserSetKeepTheirValue() {
        val current = MetricSuggestion(2, 5, 4, 1)
        val result = suggest("tired, slept little", current = current, touched = setOf(MetricKind.ENERGY, MetricKind.FOCUS))
        // Without history the current ratings are the baseline, so untouched rest goes from 4 to 3
        // and mood stays 2. Touched energy and focus keep 5 and 1.
        assertEquals(MetricSuggestion(2, 5, 3, 1), result)
    }
}
