/*
 * Drives InsightsActivity under Robolectric against LocalJournalStore, storing entries before the
 * activity is built. The tests cover the newest-first history cards, the delete dialog, the free
 * seven-entry limit with its lock card, and the subscription record that lifts that limit. They
 * also cover the patterns texts for too few entries, the thirty-cell heatmap with its metric
 * selector, and the insight and correlation cards.
 */
package com.zalvorio.app.presentation

import android.app.AlertDialog
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import com.zalvorio.app.R
import com.zalvorio.app.billing.supernova.SupernovaEntitlementRecord
import com.zalvorio.app.billing.supernova.SupernovaEntitlementStore
import com.zalvorio.app.click
import com.zalvorio.app.content
import com.zalvorio.app.data.local.LocalJournalStore
import com.zalvorio.app.descendants
import com.zalvorio.app.domain.ZalvoRioEntry
import com.zalvorio.app.entry
import com.zalvorio.app.resetSupernova
import com.zalvorio.app.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InsightsActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = LocalJournalStore(context)

    @Before
    fun setUp() = resetSupernova()

    /**
     * setup() runs the activity from onCreate through onResume. Entries added afterwards need a
     * new build, as patternsExplainTooFewEntries shows.
     */
    private fun open(vararg entries: ZalvoRioEntry): Pair<InsightsActivity, View> {
        entries.forEach { store.add(it) }
        val activity = Robolectric.buildActivity(InsightsActivity::class.java).setup().get()
        return activity to activity.content
    }

    private fun string(id: Int, vararg args: Any) = context.getString(id, *args)

    @Test
    fun historyShowsBothSavedEntriesWithTheirRatings() {
        val (_, root) = open(entry(1, 4, 3, 2, 5, "walked by the river"), entry(0, 2, 2, 4, 1, "long meeting"))
        val texts = root.texts()
        assertTrue(texts.contains(string(R.string.history)))
        // History cards are the texts that contain a newline and the mood label followed by a
        // space.
        val cards = texts.filter { it.contains("\n") && it.contains("${string(R.string.mood)} ") }
        assertEquals(2, cards.size)
        // Newest first, with the labels from strings.xml.
        assertTrue(cards[0].contains("Mood 2/5 · Energy 2/5 · Rest 4/5 · Focus 1/5\nlong meeting"))
        assertTrue(cards[1].endsWith("walked by the river"))
        assertTrue(texts.contains(string(R.string.free_limit)))
    }

    @Test
    fun deleteAsksFirstAndRemovesOnlyAfterConfirming() {
        val (_, root) = open(entry(1, 3, 3, 3, 3, "keep me"), entry(0, 3, 3, 3, 3, "drop me"))
        root.click(string(R.string.entry_delete_button))
        // Cancelling leaves both entries in place. idleMainLooper runs whatever the click posted
        // before the store is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(2, store.load().size)

        root.click(string(R.string.entry_delete_button))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(string(R.string.entry_delete_confirm_body), shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Only the confirmed entry is removed, a toast confirms it, and its card leaves the
        // screen.
        assertEquals(listOf("keep me"), store.load().map { it.text })
        assertEquals(string(R.string.entry_deleted), ShadowToast.getTextOfLatestToast())
        assertFalse(root.texts().any { it.endsWith("drop me") })
    }

    @Test
    fun freeHistoryShowsSevenAndALockCardThatOpensSettings() {
        val (activity, root) = open(*Array(9) { entry(it, 3, 3, 3, 3, "note $it") })
        // Nine entries give seven cards with an edit button. The remaining 2 are counted in the
        // lock card's text with the _other label.
        assertEquals(7, root.texts().count { it == string(R.string.entry_edit_button) })
        val label = string(R.string.pro_locked_history_entry_other)
        assertTrue(root.texts().contains(string(R.string.pro_locked_history_body, 2, label)))
        root.click(string(R.string.pro_locked_cta))
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun activeSubscriptionRecordShowsTheWholeHistory() {
        // An active record written before the screen opens shows all nine cards and hides the
        // free-limit note.
        SupernovaEntitlementStore(context).write(SupernovaEntitlementRecord("a@b.co", true, "pro", System.currentTimeMillis()))
        val (_, root) = open(*Array(9) { entry(it, 3, 3, 3, 3) })
        assertEquals(9, root.texts().count { it == string(R.string.entry_edit_button) })
        assertFalse(root.texts().contains(string(R.string.free_limit)))
    }

    @Test
    fun patternsExplainTooFewEntries() {
        assertTrue(open().second.texts().contains(string(R.string.patterns_empty_no_entries)))
        store.add(entry(0, 3, 3, 3, 3))
        val one = Robolectric.buildActivity(InsightsActivity::class.java).setup().get()!!
        val texts = one.content.texts()
        assertTrue(texts.contains(string(R.string.patterns_empty_one_entry)))
        // One entry of the fourteen that correlations need leaves 13 to go.
        assertTrue(texts.contains(string(R.string.patterns_need_more_entries, 13)))
    }

    @Test
    fun heatmapSelectorDayDetailAndInsightCard() {
        // Three low-mood days in a row, with energy rising day by day.
        val (_, root) = open(entry(2, 1, 2, 4, 4), entry(1, 1, 3, 4, 4), entry(0, 1, 4, 4, 4))
        val texts = root.texts()
        // Three entries against the fourteen needed gives 11.
        assertTrue(texts.contains(string(R.string.patterns_few_entries, 11)))
        val streak = string(R.string.insight_low_mood_streak, 3)
        // Each insight card is the pattern_local label, a newline, then the insight sentence.
        assertTrue(texts.contains("${string(R.string.pattern_local)}\n$streak"))

        // The single GridLayout holds thirty cells, with the oldest day at index 0 and today at
        // 29.
        fun cell(index: Int) = root.descendants().filterIsInstance<GridLayout>().single().getChildAt(index) as TextView
        val today = cell(29)
        assertEquals("1.0", today.text.toString())
        // A day without entries shows a dot, and tapping it toasts heatmap_empty_day instead of a
        // summary.
        assertEquals("·", cell(0).text.toString())
        today.performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Mood 1.0 · Energy 4.0 · Rest 4.0 · Focus 4.0\nEntries: 1"))
        cell(0).performClick()
        assertEquals(string(R.string.heatmap_empty_day), ShadowToast.getTextOfLatestToast())

        // Choosing energy redraws the cells, showing 4.0 for today and 3.0 for yesterday where
        // mood gave 1.0.
        root.click(string(R.string.energy))
        assertEquals("4.0", cell(29).text.toString())
        assertEquals("3.0", cell(28).text.toString())
    }

    @Test
    fun correlationCardOnceThereAreEnoughEntries() {
        // Fourteen days on which energy follows mood.
        val (_, root) = open(*Array(14) { entry(it, 1 + it % 5, 1 + it % 5, 3, 3) })
        val same = string(
            R.string.pattern_same_day_correlation,
            string(R.string.pattern_strength_strong),
            string(R.string.mood),
            string(R.string.energy),
        )
        assertTrue(root.texts().contains("${string(R.string.pattern_local)}\n$same"))
    }
}
