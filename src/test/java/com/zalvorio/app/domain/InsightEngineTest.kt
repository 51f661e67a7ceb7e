/*
 * Exercises InsightEngine. insights turns entries into typed findings with a count, strength and
 * priority, capped by InsightConfig. correlations pairs metrics on the same day or with a one-day
 * lag once there are enough entries, and heatmap lays out thirty local days for one metric. The
 * entry helper takes days ago first, then mood, energy, rest and focus.
 */
package com.zalvorio.app.domain

import com.zalvorio.app.entry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar
import java.util.TimeZone

class InsightEngineTest {
    private fun types(vararg entries: ZalvoRioEntry) = InsightEngine.insights(entries.toList()).map { it.type }

    /**
     * singleOrNull gives null both when no insight of the type is found and when there are
     * several.
     */
    private fun find(type: InsightType, vararg entries: ZalvoRioEntry) =
        InsightEngine.insights(entries.toList()).singleOrNull { it.type == type }

    @Test
    fun lowRestWithLowEnergyAtTheThreshold() {
        // Energy 2 with rest 2 is enough on a single day, but rest 3 is not.
        assertTrue(InsightType.LOW_REST_LOW_ENERGY in types(entry(0, 3, 2, 2, 3)))
        assertTrue(InsightType.LOW_REST_LOW_ENERGY !in types(entry(0, 3, 2, 3, 3)))
        // A day averaging 2.5 is only low for someone whose average is 3.5 or more.
        val halfDay = arrayOf(entry(0, 3, 2, 2, 3, hour = 9), entry(0, 3, 3, 3, 3, hour = 18))
        assertTrue(InsightType.LOW_REST_LOW_ENERGY !in types(*halfDay))
        // Adding two days rated 5 lifts the overall average above 3.5, so the same 2.5 day now
        // counts as low.
        assertTrue(InsightType.LOW_REST_LOW_ENERGY in types(*halfDay, entry(1, 3, 5, 5, 3), entry(2, 3, 5, 5, 3)))
    }

    @Test
    fun lowMoodStreakRunsFromTheNewestDayUntilOneIsNotLow() {
        val three = find(InsightType.LOW_MOOD_STREAK, entry(0, 2, 3, 3, 3), entry(1, 2, 3, 3, 3), entry(2, 2, 3, 3, 3))!!
        assertEquals(3 to InsightStrength.CLEAR, three.count to three.strength)
        // A calendar gap does not break it; four days make it strong.
        val four = find(InsightType.LOW_MOOD_STREAK, *Array(4) { entry(it * 2, 2, 3, 3, 3) })!!
        assertEquals(4 to InsightStrength.STRONG, four.count to four.strength)
        // The newest day has mood 3, so no streak is reported even though the three older days are
        // low.
        assertNull(find(InsightType.LOW_MOOD_STREAK, entry(0, 3, 3, 3, 3), entry(1, 2, 3, 3, 3), entry(2, 2, 3, 3, 3), entry(3, 2, 3, 3, 3)))
        // Two low days fall short of the three that the shortest reported streak has.
        assertNull(find(InsightType.LOW_MOOD_STREAK, entry(0, 2, 3, 3, 3), entry(1, 2, 3, 3, 3)))
    }

    @Test
    fun lowFocusOnOneWeekdayNeedsThreeEntries() {
        // Days 0, 7 and 14 ago share a weekday, and each has focus 1.
        val weekly = arrayOf(entry(0, 3, 3, 3, 1), entry(7, 3, 3, 3, 1))
        assertNull(find(InsightType.WEEKDAY_LOW_FOCUS, *weekly))
        assertEquals(3, find(InsightType.WEEKDAY_LOW_FOCUS, *weekly, entry(14, 3, 3, 3, 1))!!.count)
    }

    @Test
    fun lowEnergyWithLowFocusNeedsTwoDays() {
        assertNull(find(InsightType.LOW_ENERGY_LOW_FOCUS, entry(0, 3, 1, 3, 1), entry(1, 3, 3, 3, 3)))
        // Days 0 and 3 ago are not adjacent, yet both are counted.
        assertEquals(2, find(InsightType.LOW_ENERGY_LOW_FOCUS, entry(0, 3, 1, 3, 1), entry(3, 3, 1, 3, 1))!!.count)
    }

    @Test
    fun restOfTheDayBeforeNeedsTwoHardNextDays() {
        // Rest 1 two days ago followed by energy 1 one day ago makes one pair. The entry three
        // days ago, with rest 1 before the mood 1 of two days ago, makes the second.
        val nextDays = arrayOf(entry(1, 4, 1, 4, 4), entry(2, 1, 4, 1, 4))
        assertNull(find(InsightType.PREVIOUS_REST_NEXT_DAY, *nextDays))
        assertEquals(2, find(InsightType.PREVIOUS_REST_NEXT_DAY, *nextDays, entry(3, 4, 4, 1, 4))!!.count)
    }

    @Test
    fun capKeepsTheHighestPriorities() {
        val hardWeeks = List(15) { entry(it, 1, 1, 1, 1) }
        assertEquals(
            listOf(InsightType.LOW_REST_LOW_ENERGY, InsightType.LOW_MOOD_STREAK, InsightType.WEEKDAY_LOW_FOCUS),
            InsightEngine.insights(hardWeeks, InsightConfig(maxInsights = 3)).map { it.type },
        )
        // Without a config the same history gives five insights, with priorities falling by ten
        // from 100.
        assertEquals(listOf(100, 90, 80, 70, 60), InsightEngine.insights(hardWeeks).map { it.priority })
    }

    @Test
    fun correlationsNeedEnoughEntriesAndFindSameDayAndLaggedPairs() {
        // Energy follows mood on the same day; focus follows the rest of the day before.
        val days = List(14) { ago -> entry(ago, 1 + ago % 5, 1 + ago % 5, 1 + ago % 3, 1 + (ago + 1) % 3) }
        assertEquals(emptyList<CorrelationPattern>(), InsightEngine.correlations(days.drop(1)))
        // Thirteen entries give nothing and report one missing, so fourteen is the minimum.
        assertEquals(1, InsightEngine.missingForCorrelations(days.drop(1)))
        val found = InsightEngine.correlations(days)
        assertTrue(found.any { it.first == MetricKind.MOOD && it.second == MetricKind.ENERGY && !it.lagged && it.strength == InsightStrength.STRONG })
        // Focus equals the previous day's rest exactly, so the lagged coefficient is near 1.
        assertTrue(found.any { it.first == MetricKind.REST && it.second == MetricKind.FOCUS && it.lagged && it.coefficient > 0.99 })
    }

    @Test
    fun heatmapCoversThirtyDaysOldestFirstWithEmptyDays() {
        val days = InsightEngine.heatmap(listOf(entry(0, 4, 2, 3, 3), entry(2, 2, 5, 3, 3)), MetricKind.ENERGY)
        assertEquals(30, days.size)
        assertEquals(InsightEngine.dayKey(System.currentTimeMillis()), days.last().dayKey)
        // Index 27 holds energy 5 from two days ago, yesterday has no entry, and today has energy
        // 2.
        assertEquals(listOf(5.0, null, 2.0), days.takeLast(3).map { it.value })
        assertNull(days[28].summary)
        assertEquals(4.0, days.last().summary!!.mood!!, 0.0)
    }

    @Test
    fun heatmapDaysStartAtLocalMidnightOutsideUtc() {
        val zone = TimeZone.getDefault()
        // A zone nine hours ahead of UTC makes local midnight differ from UTC midnight. The
        // finally block restores the default zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            for (day in InsightEngine.heatmap(listOf(entry(0, 4, 2, 3, 3)), MetricKind.MOOD)) {
                assertEquals(day.dayKey, InsightEngine.dayKey(day.startTimestamp))
                assertEquals(0, Calendar.getInstance().apply { timeInMillis = day.startTimestamp }.get(Calendar.HOUR_OF_DAY))
            }
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
