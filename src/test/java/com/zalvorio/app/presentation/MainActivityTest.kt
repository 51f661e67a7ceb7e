/*
 * Drives MainActivity under Robolectric by typing into its one text field, tapping rating buttons
 * in rows tagged with their MetricKind, and pressing save or update. It then checks
 * LocalJournalStore, the latest toast and the screen's texts. The cases are a new entry with its
 * reflection and weekly averages, an edit opened from InsightsActivity, an edit timestamp that
 * matches nothing, and live suggestions that leave user-set ratings alone.
 */
package com.zalvorio.app.presentation

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.zalvorio.app.R
import com.zalvorio.app.click
import com.zalvorio.app.content
import com.zalvorio.app.data.local.LocalJournalStore
import com.zalvorio.app.descendants
import com.zalvorio.app.domain.MetricKind
import com.zalvorio.app.domain.ZalvoRioAnalyzer
import com.zalvorio.app.entry
import com.zalvorio.app.resetSupernova
import com.zalvorio.app.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = LocalJournalStore(context)

    @Before
    fun setUp() = resetSupernova()

    /**
     * A null intent builds the default launch, while a given intent carries the edit timestamp.
     */
    private fun open(intent: Intent? = null): View =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().content

    private fun View.type(text: String) = descendants().filterIsInstance<EditText>().single().setText(text)

    /**
     * Child value - 1 of the row is the button for that rating. check fails the test when
     * performClick finds no click listener.
     */
    private fun View.rate(kind: MetricKind, value: Int) =
        check(findViewWithTag<LinearLayout>(kind).getChildAt(value - 1).performClick())

    @Test
    fun savingStoresTheEntryAndShowsItsReflectionAndWeeklyAverages() {
        val root = open()
        assertTrue(root.texts().contains(context.getString(R.string.no_entries)))
        root.type("grateful for a calm walk")
        root.rate(MetricKind.MOOD, 5)
        root.click(context.getString(R.string.save_entry))

        val saved = store.load().single()
        assertEquals("grateful for a calm walk" to 5, saved.text to saved.mood)
        assertEquals(context.getString(R.string.entry_saved), ShadowToast.getTextOfLatestToast())
        val texts = root.texts()
        assertTrue(texts.contains(context.getString(R.string.local_reflection)))
        // Both texts on screen must equal what ZalvoRioAnalyzer builds for the stored entry.
        assertTrue(texts.contains(ZalvoRioAnalyzer.analyze(context, saved)))
        assertTrue(texts.contains(ZalvoRioAnalyzer.weeklyPattern(context, listOf(saved))))
    }

    @Test
    fun editFromInsightsReplacesTheEntryUnderItsTimestamp() {
        val original = entry(1, 2, 2, 2, 2, "first draft")
        store.add(original)
        val insights = Robolectric.buildActivity(InsightsActivity::class.java).setup().get()
        insights.content.click(context.getString(R.string.entry_edit_button))
        // The intent started by the edit button is replayed to open MainActivity for editing.
        val root = open(shadowOf(insights).nextStartedActivity)

        assertTrue(root.texts().contains("first draft"))
        root.type("second draft")
        root.click(context.getString(R.string.update_entry_button))
        // The store still holds one entry, with the old timestamp and ratings and only the text
        // changed.
        assertEquals(listOf(original.copy(text = "second draft")), store.load())
        assertEquals(context.getString(R.string.entry_updated), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unknownEditTimestampStartsANewEntry() {
        val root = open(Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_EDIT_TIMESTAMP, 42L))
        assertEquals(context.getString(R.string.entry_not_found), ShadowToast.getTextOfLatestToast())
        // Saving after the not-found toast stores a new entry with its own timestamp instead of
        // 42.
        root.click(context.getString(R.string.save_entry))
        assertTrue(store.load().single().timestamp != 42L)
    }

    @Test
    fun typingSuggestsRatingsButKeepsTheOnesTheUserSet() {
        val root = open()
        root.type("sad, slept little, tired")
        assertTrue(root.texts().contains(context.getString(R.string.local_suggestion_applied)))
        // Each change starts again from the neutral ratings, so a word counts once.
        root.type("sad, slept little, tired.")
        root.click(context.getString(R.string.save_entry))
        val suggested = store.load().single()
        // Each word list lowers energy once from 3, so 'tired' and 'slept little' together give 1.
        // Rest may also drop with the hour of the clock, so only a bound is checked.
        assertEquals(1, suggested.energy)
        assertTrue(suggested.rest <= 2)
        assertEquals(2, suggested.mood)

        root.rate(MetricKind.ENERGY, 4)
        root.type("slept little, tired again")
        root.click(context.getString(R.string.save_entry))
        // load lists the newest entry first, so this is the second save. Its energy stays at the
        // user's 4 despite the words.
        assertEquals(4, store.load().first().energy)
    }
}
