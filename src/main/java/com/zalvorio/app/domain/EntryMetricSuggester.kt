/*
 * Suggests mood, energy, rest and focus scores from 1 to 5 for an entry from its text and hour of
 * day. It starts from rounded history averages, nudges scores by one for keyword groups and night
 * timing, clamps the results, then restores any metric the caller marked as touched.
 */
package com.zalvorio.app.domain

import kotlin.math.roundToInt

object EntryMetricSuggester {

    private val lowEnergyWords = listOf("tired", "low energy", "agotado", "cansado", "fatigue", "fatigué", "müde", "erschöpft")
    private val lowRestWords = listOf("slept little", "poor sleep", "dormí poco", "mal sueño", "peu dormi", "mauvais sommeil", "wenig geschlafen")
    private val lowMoodWords = listOf("sad", "down", "difícil", "triste", "dur", "schwer")
    private val focusWords = listOf("focus", "focused", "concentr", "foco", "concentration", "fokus")
    private val calmWords = listOf("calm", "quiet", "tranquilo", "calma", "calme", "ruhig")

    fun suggest(
        text: String,
        hourOfDay: Int,
        history: List<ZalvoRioEntry>,
        current: MetricSuggestion = MetricSuggestion(3, 3, 3, 3),
        touched: Set<MetricKind> = emptySet()
    ): MetricSuggestion {
        // Blank text returns current as is, so neither history nor keywords apply.
        if (text.isBlank()) return current

        val lower = text.lowercase()
        // Averages use the first ten history entries; an empty history falls back to current.
        val recent10 = history.take(10)
        val suggestion = if (recent10.isEmpty()) {
            current
        } else {
            MetricSuggestion(
                mood = recent10.map { it.mood }.average().roundMetric(),
                energy = recent10.map { it.energy }.average().roundMetric(),
                rest = recent10.map { it.rest }.average().roundMetric(),
                focus = recent10.map { it.focus }.average().roundMetric()
            )
        }

        var mood = suggestion.mood
        var energy = suggestion.energy
        var rest = suggestion.rest
        var focus = suggestion.focus

        // Each group matches by substring on the lowercased text and changes a score once, however
        // many of its words appear.
        if (lowEnergyWords.any { lower.contains(it) }) energy -= 1
        // Poor rest lowers energy too, so text with both "tired" and "poor sleep" drops energy by
        // two.
        if (lowRestWords.any { lower.contains(it) }) {
            rest -= 1
            energy -= 1
        }
        if (lowMoodWords.any { lower.contains(it) }) mood -= 1
        if (focusWords.any { lower.contains(it) }) focus += 1
        if (calmWords.any { lower.contains(it) }) {
            mood += 1
            rest += 1
        }

        val isNightHour = hourOfDay in 0..5
        if (isNightHour) rest -= 1
        val isLateNight = hourOfDay in 21..23
        if (isLateNight && lower.length > 160) energy -= 1

        // Clamping comes after every nudge, so energy 1 minus 2 becomes 1, not -1.
        val result = MetricSuggestion(
            mood = mood.clampMetric(),
            energy = energy.clampMetric(),
            rest = rest.clampMetric(),
            focus = focus.clampMetric()
        )

        // Touched metrics keep the caller's current value, overriding both history and keywords.
        return result.copy(
            mood = if (MetricKind.MOOD in touched) current.mood else result.mood,
            energy = if (MetricKind.ENERGY in touched) current.energy else result.energy,
            rest = if (MetricKind.REST in touched) current.rest else result.rest,
            focus = if (MetricKind.FOCUS in touched) current.focus else result.focus
        )
    }

    /**
     * Ties round upward, so an average of 2.5 becomes 3 before clamping.
     */
    private fun Double.roundMetric(): Int = roundToInt().clampMetric()
    private fun Int.clampMetric(): Int = coerceIn(1, 5)
}
