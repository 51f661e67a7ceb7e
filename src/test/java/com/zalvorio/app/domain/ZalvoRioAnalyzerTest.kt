/*
 * Checks ZalvoRioAnalyzer with Robolectric so that the real string resources load. analyze picks
 * messages for one entry from its ratings and text, joining several with a blank line and falling
 * back to analysis_empty, and weeklyPattern formats averages.
 */
package com.zalvorio.app.domain

import com.zalvorio.app.R
import com.zalvorio.app.entry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ZalvoRioAnalyzerTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun analyze(entry: ZalvoRioEntry) = ZalvoRioAnalyzer.analyze(context, entry)

    @Test
    fun eachMessageAndTheFallback() {
        assertEquals(context.getString(R.string.analysis_low_rest), analyze(entry(0, 2, 2, 2, 3, "")))
        assertEquals(context.getString(R.string.analysis_balanced), analyze(entry(0, 3, 3, 3, 3, "")))
        assertEquals(context.getString(R.string.analysis_high_overload), analyze(entry(0, 2, 2, 3, 3, "Stress at work")))
        assertEquals(context.getString(R.string.analysis_gratitude), analyze(entry(0, 2, 2, 3, 3, "grateful")))
        assertEquals(context.getString(R.string.analysis_focus), analyze(entry(0, 2, 2, 3, 4, "")))
        // Mood 2, energy 2, rest 3, focus 3 and no text match no rule, so only the fallback
        // remains.
        assertEquals(context.getString(R.string.analysis_empty), analyze(entry(0, 2, 2, 3, 3, "")))
        // A keyword and a high rating give focus once; messages are separated by a blank line.
        assertEquals(
            context.getString(R.string.analysis_low_rest) + "\n\n" + context.getString(R.string.analysis_focus),
            analyze(entry(0, 2, 2, 1, 5, "focus")),
        )
    }

    @Test
    fun weeklyPatternAveragesTheSevenFirstEntries() {
        assertEquals(context.getString(R.string.no_entries), ZalvoRioAnalyzer.weeklyPattern(context, emptyList()))
        val entries = List(7) { entry(it, 3 + it % 2, 2, 5, 1) } + entry(7, 1, 1, 1, 1)
        // Mood over the first seven entries is (3+4+3+4+3+4+3) / 7 = 3.43, shown as 3.4. The
        // eighth, all-ones entry is left out; otherwise mood would be 25 / 8, about 3.1.
        assertEquals("Mood 3.4/5 · Energy 2.0/5\nRest 5.0/5 · Focus 1.0/5", ZalvoRioAnalyzer.weeklyPattern(context, entries))
    }
}
