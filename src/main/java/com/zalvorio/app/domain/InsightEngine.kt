/*
 * Turns timestamped entries scored for mood, energy, rest and focus into one averaged summary per
 * local day, then derives ranked insight cards, metric correlations and a 30-day heatmap from
 * those summaries. Every public analysis starts from dailySummaries, and the code treats the key
 * one below a day's key as the previous calendar day. Insights compare each day against a
 * threshold adjusted by personal averages, correlations run Pearson's coefficient over same-day
 * and previous-day pairs, and heatmap fills a fixed window of keys. The object keeps no state, so
 * each call recomputes everything from the list it is given.
 */
package com.zalvorio.app.domain

import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

object InsightEngine {
    /**
     * Lets callers read a summary's value by metric kind instead of naming the field.
     */
    fun metricValue(summary: DailyMetricSummary, metric: MetricKind): Double? = summary.value(metric)

    fun dailySummaries(entries: List<ZalvoRioEntry>): List<DailyMetricSummary> {
        // Buckets entries by local day key and returns the summaries newest first, which the rules
        // in insights rely on when they take the first match.
        return entries
            .groupBy { dayKey(it.timestamp) }
            .map { (dayKey, dayEntries) ->
                val ordered = dayEntries.sortedBy { it.timestamp }
                // groupBy never yields an empty group, so first() cannot fail here and all four
                // averages in summaries built here are non-null.
                DailyMetricSummary(
                    dayKey = dayKey,
                    startTimestamp = startOfDay(ordered.first().timestamp),
                    mood = ordered.map { it.mood }.averageIntOrNull(),
                    energy = ordered.map { it.energy }.averageIntOrNull(),
                    rest = ordered.map { it.rest }.averageIntOrNull(),
                    focus = ordered.map { it.focus }.averageIntOrNull(),
                    entryCount = ordered.size
                )
            }
            .sortedByDescending { it.dayKey }
    }

    /**
     * Each rule below adds at most one candidate with a fixed priority from 100 down to 60.
     */
    fun insights(
        entries: List<ZalvoRioEntry>,
        config: InsightConfig = InsightConfig()
    ): List<InsightResult> {
        val days = dailySummaries(entries)
        // With no entries there are no days, and no averages or rules are computed.
        if (days.isEmpty()) return emptyList()

        // Personal averages come from daily summaries, so every rule below judges values against
        // the same per-metric baseline.
        val averages = personalAverages(days)
        val results = buildList {
            // Days are ordered newest first, so this picks the most recent matching day;
            // count is that day's entry count, not a number of days.
            days.firstOrNull { isLow(it.rest, MetricKind.REST, averages, config) && isLow(it.energy, MetricKind.ENERGY, averages, config) }
                ?.let {
                    add(
                        InsightResult(
                            type = InsightType.LOW_REST_LOW_ENERGY,
                            strength = InsightStrength.CLEAR,
                            messageKey = "insight_low_rest_low_energy",
                            priority = 100,
                            count = it.entryCount,
                            primaryMetric = MetricKind.REST,
                            secondaryMetric = MetricKind.ENERGY
                        )
                    )
                }

            lowMoodStreak(days, averages, config)?.let { streak ->
                add(
                    InsightResult(
                        type = InsightType.LOW_MOOD_STREAK,
                        strength = if (streak >= 4) InsightStrength.STRONG else InsightStrength.CLEAR,
                        messageKey = "insight_low_mood_streak",
                        priority = 90,
                        count = streak,
                        primaryMetric = MetricKind.MOOD
                    )
                )
            }

            lowFocusWeekday(entries, averages, config)?.let { strongestCount ->
                add(
                    InsightResult(
                        type = InsightType.WEEKDAY_LOW_FOCUS,
                        strength = if (strongestCount >= 4) InsightStrength.STRONG else InsightStrength.CLEAR,
                        messageKey = "insight_weekday_low_focus",
                        priority = 80,
                        count = strongestCount,
                        primaryMetric = MetricKind.FOCUS
                    )
                )
            }

            // Counts matching days across the whole history, not only consecutive ones; two such
            // days add a CLEAR insight and four make it STRONG.
            val energyFocusDays = days.count {
                isLow(it.energy, MetricKind.ENERGY, averages, config) &&
                    isLow(it.focus, MetricKind.FOCUS, averages, config)
            }
            if (energyFocusDays >= 2) {
                add(
                    InsightResult(
                        type = InsightType.LOW_ENERGY_LOW_FOCUS,
                        strength = if (energyFocusDays >= 4) InsightStrength.STRONG else InsightStrength.CLEAR,
                        messageKey = "insight_low_energy_low_focus",
                        priority = 70,
                        count = energyFocusDays,
                        primaryMetric = MetricKind.ENERGY,
                        secondaryMetric = MetricKind.FOCUS
                    )
                )
            }

            // Needs at least two days where a low-rest day is directly followed by a day with any
            // other metric low; three or more make it STRONG.
            previousRestPattern(days, averages, config)?.let { occurrenceCount ->
                add(
                    InsightResult(
                        type = InsightType.PREVIOUS_REST_NEXT_DAY,
                        strength = if (occurrenceCount >= 3) InsightStrength.STRONG else InsightStrength.CLEAR,
                        messageKey = "insight_previous_rest_next_day",
                        priority = 60,
                        count = occurrenceCount,
                        primaryMetric = MetricKind.REST
                    )
                )
            }
        }

        // Ordering by priority before take means that with maxInsights of 3, only the three
        // highest-priority rules that fired are returned.
        return results
            .distinctBy { it.type }
            .sortedByDescending { it.priority }
            .take(config.maxInsights)
    }

    fun correlations(
        entries: List<ZalvoRioEntry>,
        config: InsightConfig = InsightConfig()
    ): List<CorrelationPattern> {
        // The gate counts raw entries, not days, so many entries logged on one day pass it yet
        // give pearson a single point, which yields no pattern.
        if (entries.size < config.minCorrelationEntries) return emptyList()
        val days = dailySummaries(entries).sortedBy { it.dayKey }

        // All six unordered pairings of the four metrics, each checked once.
        val sameDayPairs = listOf(
            MetricKind.MOOD to MetricKind.ENERGY,
            MetricKind.MOOD to MetricKind.REST,
            MetricKind.MOOD to MetricKind.FOCUS,
            MetricKind.ENERGY to MetricKind.REST,
            MetricKind.ENERGY to MetricKind.FOCUS,
            MetricKind.REST to MetricKind.FOCUS
        )

        val sameDay = sameDayPairs.mapNotNull { (first, second) ->
            val values = days.mapNotNull { day ->
                val firstValue = day.value(first)
                val secondValue = day.value(second)
                if (firstValue != null && secondValue != null) firstValue to secondValue else null
            }
            // Pairs whose coefficient is null, or whose magnitude is under correlationThreshold,
            // are dropped, so a negative value such as -0.6 is kept when the threshold is 0.5.
            pearson(values)?.let { coefficient ->
                CorrelationPattern(first, second, qualitativeStrength(coefficient), false, coefficient)
            }
                ?.takeIf { abs(it.coefficient) >= config.correlationThreshold }
        }

        // Previous day's rest against the following day's metrics
        val byDay = days.associateBy { it.dayKey }
        // For each metric, yesterday's rest is paired with today's value; days without a summary
        // for the previous key are skipped.
        val lagged = listOf(
            MetricKind.MOOD,
            MetricKind.ENERGY,
            MetricKind.FOCUS
        ).mapNotNull { next ->
            val pairs = days.mapNotNull { today ->
                val yesterday = byDay[today.dayKey - 1] ?: return@mapNotNull null
                val rest = yesterday.rest
                val value = today.value(next)
                if (rest != null && value != null) rest to value else null
            }
            pearson(pairs)?.let { coefficient ->
                CorrelationPattern(MetricKind.REST, next, qualitativeStrength(coefficient), true, coefficient)
            }?.takeIf { abs(it.coefficient) >= config.correlationThreshold }
        }

        // Ranks by absolute coefficient, breaking ties by the concatenated metric names so the
        // order stays stable, and shares the maxInsights cap with insights.
        return (sameDay + lagged)
            .sortedWith(compareByDescending<CorrelationPattern> { abs(it.coefficient) }.thenBy { it.first.name + it.second.name })
            .take(config.maxInsights)
    }

    fun heatmap(
        entries: List<ZalvoRioEntry>,
        metric: MetricKind,
        now: Long = System.currentTimeMillis()
    ): List<HeatmapDay> {
        val summaries = dailySummaries(entries).associateBy { it.dayKey }
        val today = dayKey(now)
        // Thirty keys ending with today's, oldest first, so index 29 is today.
        return (29 downTo 0).map { offset ->
            val key = today - offset
            val summary = summaries[key]
            // Days without entries still get a cell, with a null value and summary.
            HeatmapDay(
                dayKey = key,
                startTimestamp = startOfDayFromKey(key),
                value = summary?.value(metric),
                summary = summary
            )
        }
    }

    /**
     * Local midnight in epoch millis divided by 86,400,000, so every timestamp on the same local
     * day shares one integer key.
     */
    fun dayKey(timestamp: Long): Long = startOfDay(timestamp) / MILLIS_PER_DAY

    fun missingForCorrelations(entries: List<ZalvoRioEntry>, config: InsightConfig = InsightConfig()): Int {
        // For example, a minimum of 10 with 7 entries gives 3, and 12 entries give 0 because of
        // the lower bound.
        return (config.minCorrelationEntries - entries.size).coerceAtLeast(0)
    }

    private fun isLow(
        value: Double?,
        metric: MetricKind,
        averages: Map<MetricKind, Double>,
        config: InsightConfig
    ): Boolean {
        // Missing values never count as low.
        value ?: return false
        // A metric with no average falls back to the scale midpoint 3.0, matching
        // personalAverages.
        val metricAverage = averages[metric] ?: 3.0
        // Users with a higher personal average get a slightly raised threshold
        val threshold = if (metricAverage >= 3.5) config.lowThreshold + 0.5 else config.lowThreshold.toDouble()
        // With lowThreshold 2, a personal average of 3.8 makes 2.5 count as low, while an average
        // of 3.2 keeps the cut-off at 2.0.
        return value <= threshold
    }

    private fun lowMoodStreak(
        days: List<DailyMetricSummary>,
        averages: Map<MetricKind, Double>,
        config: InsightConfig
    ): Int? {
        var streak = 0
        // Walks from the newest summary and stops at the first one that is not low; gaps between
        // dates are not checked, so the streak counts summaries, not calendar days.
        for (day in days.sortedByDescending { it.dayKey }) {
            if (isLow(day.mood, MetricKind.MOOD, averages, config)) streak += 1 else break
        }
        // Shorter streaks than config.streakDays produce no insight.
        return streak.takeIf { it >= config.streakDays }
    }

    private fun lowFocusWeekday(
        entries: List<ZalvoRioEntry>,
        averages: Map<MetricKind, Double>,
        config: InsightConfig
    ): Int? {
        // Works on individual entries rather than day averages, so three low-focus entries on one
        // Monday count as three.
        val grouped = entries
            .filter { isLow(it.focus.toDouble(), MetricKind.FOCUS, averages, config) }
            .groupingBy { weekday(it.timestamp) }
            .eachCount()
        // Keeps only the highest weekday count, and it must reach 3 to report an insight.
        val strongest = grouped.values.maxOrNull() ?: return null
        return strongest.takeIf { it >= 3 }
    }

    private fun previousRestPattern(
        days: List<DailyMetricSummary>,
        averages: Map<MetricKind, Double>,
        config: InsightConfig
    ): Int? {
        val byDay = days.associateBy { it.dayKey }
        val occurrences = days.count { day ->
            val previous = byDay[day.dayKey - 1] ?: return@count false
            isLow(previous.rest, MetricKind.REST, averages, config) &&
                (
                    isLow(day.energy, MetricKind.ENERGY, averages, config) ||
                        isLow(day.focus, MetricKind.FOCUS, averages, config) ||
                        isLow(day.mood, MetricKind.MOOD, averages, config)
                    )
        }
        return occurrences.takeIf { it >= 2 }
    }

    private fun personalAverages(days: List<DailyMetricSummary>): Map<MetricKind, Double> {
        // Averages the daily averages for each metric; days with moods 4.0, 3.0 and null give 3.5,
        // and a metric with no values falls back to 3.0.
        return MetricKind.values().associateWith { metric ->
            days.mapNotNull { it.value(metric) }.averageDoubleOrNull() ?: 3.0
        }
    }

    private fun DailyMetricSummary.value(metric: MetricKind): Double? = when (metric) {
        MetricKind.MOOD -> mood
        MetricKind.ENERGY -> energy
        MetricKind.REST -> rest
        MetricKind.FOCUS -> focus
    }

    /**
     * Returns null for fewer than two points or when either series is constant, as the denominator
     * is then zero; (1,2), (2,4), (3,6) give numerator 4, denominator sqrt(2*8)=4 and r=1.
     */
    private fun pearson(values: List<Pair<Double, Double>>): Double? {
        if (values.size < 2) return null
        val xs = values.map { it.first }
        val ys = values.map { it.second }
        val xAvg = xs.average()
        val yAvg = ys.average()
        val numerator = values.sumOf { (it.first - xAvg) * (it.second - yAvg) }
        val xVariance = xs.sumOf { (it - xAvg).pow(2) }
        val yVariance = ys.sumOf { (it - yAvg).pow(2) }
        val denominator = sqrt(xVariance * yVariance)
        return if (denominator == 0.0) null else numerator / denominator
    }

    /**
     * Only the magnitude counts, so -0.62 maps to CLEAR, the same as 0.62.
     */
    private fun qualitativeStrength(value: Double): InsightStrength = when {
        abs(value) >= 0.7 -> InsightStrength.STRONG
        abs(value) >= 0.5 -> InsightStrength.CLEAR
        else -> InsightStrength.SOFT
    }

    private fun startOfDay(timestamp: Long): Long {
        // Calendar.getInstance uses the default time zone, so the zeroed fields give local
        // midnight rather than UTC midnight.
        val calendar = Calendar.getInstance(Locale.ROOT).apply {
            timeInMillis = timestamp
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return calendar.timeInMillis
    }

    // The one local midnight inside the key's whole-day span, found from that span's last millisecond.
    private fun startOfDayFromKey(dayKey: Long): Long = startOfDay((dayKey + 1) * MILLIS_PER_DAY - 1)

    private fun weekday(timestamp: Long): Int {
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, read in the default time
        // zone.
        return Calendar.getInstance(Locale.ROOT).apply { timeInMillis = timestamp }.get(Calendar.DAY_OF_WEEK)
    }

    private fun List<Int>.averageIntOrNull(): Double? = map { it.toDouble() }.averageDoubleOrNull()

    /**
     * Returns null for an empty list instead of the NaN that average() would give.
     */
    private fun List<Double>.averageDoubleOrNull(): Double? = takeIf { it.isNotEmpty() }?.average()

    /**
     * 86,400,000 ms, a fixed day length used only to turn local midnights into keys and back.
     */
    private const val MILLIS_PER_DAY = 24L * 60L * 60L * 1000L
}
