/*
 * Builds the journal screen in code and saves new or edited entries through LocalJournalStore.
 * When the intent carries a timestamp, onCreate loads that entry before buildContent runs, because
 * the save button's label reads editing. Each text change goes to EntryMetricSuggester along with
 * the hour, every stored entry and a base built from the current ratings. The result goes through
 * setRating, which keeps the ratings map and the button colours in step. The touched set links the
 * rating buttons, the edit prefill and applySuggestion: touched kinds keep their own value as the
 * base and are passed to the suggester.
 */
package com.zalvorio.app.presentation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.zalvorio.app.R
import com.zalvorio.app.data.local.LocalJournalStore
import com.zalvorio.app.domain.EntryMetricSuggester
import com.zalvorio.app.domain.MetricKind
import com.zalvorio.app.domain.MetricSuggestion
import com.zalvorio.app.domain.ZalvoRioAnalyzer
import com.zalvorio.app.domain.ZalvoRioEntry

import java.util.Calendar

/**
 * The start screen: today's entry with its four ratings, its local reflection once saved, and the
 * weekly averages. Started with [EXTRA_EDIT_TIMESTAMP], it edits that entry instead.
 */
class MainActivity : Activity() {
    private lateinit var store: LocalJournalStore
    private lateinit var entryInput: EditText
    private lateinit var suggestionNote: TextView
    private lateinit var weeklyText: TextView
    private lateinit var reflectionContainer: LinearLayout
    /**
     * Filled by buildContent; until a kind's row is registered, setRating only updates the ratings
     * map for it.
     */
    private val ratingRows = mutableMapOf<MetricKind, LinearLayout>()
    /**
     * Every MetricKind starts at NEUTRAL_RATING, so getValue in save and applySuggestion always
     * finds a value.
     */
    private val ratings = MetricKind.values().associateWith { NEUTRAL_RATING }.toMutableMap()
    /** Ratings the user chose; suggestions leave them alone. */
    private val touched = mutableSetOf<MetricKind>()
    /** The stored entry being edited, or null for a new one. */
    private var editing: ZalvoRioEntry? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = LocalJournalStore(this)
        if (intent.hasExtra(EXTRA_EDIT_TIMESTAMP)) {
            val timestamp = intent.getLongExtra(EXTRA_EDIT_TIMESTAMP, 0L)
            // Decrypts the whole journal to find the timestamp. If nothing matches, editing stays
            // null, so the screen acts as a new entry and save adds instead of replacing.
            editing = store.load().firstOrNull { it.timestamp == timestamp }
            if (editing == null) Toast.makeText(this, getString(R.string.entry_not_found), Toast.LENGTH_LONG).show()
        }
        // Runs after editing is set, because the save button's label is chosen from it.
        setContentView(buildContent())
        editing?.let { entry ->
            // The stored ratings count as the user's, so the text put back below keeps them.
            touched += MetricKind.values()
            setRating(MetricKind.MOOD, entry.mood)
            setRating(MetricKind.ENERGY, entry.energy)
            setRating(MetricKind.REST, entry.rest)
            setRating(MetricKind.FOCUS, entry.focus)
            // setText fires the TextWatcher, so applySuggestion runs once here with all four kinds
            // already touched.
            entryInput.setText(entry.text)
        }
    }

    override fun onResume() {
        super.onResume()
        // Entries may have been edited or deleted on InsightsActivity meanwhile.
        refreshWeekly()
    }

    private fun buildContent(): View {
        val (root, content) = screenFrame()
        content.addView(title(getString(R.string.app_name)))

        entryInput = inputField(getString(R.string.entry_hint)).apply {
            minLines = 3
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                // Runs on every edit, and each run reloads and decrypts the journal inside
                // applySuggestion.
                override fun afterTextChanged(s: Editable?) = applySuggestion(s?.toString().orEmpty())
            })
        }
        suggestionNote = small(getString(R.string.local_suggestion_empty))
        content.addView(card(getString(R.string.today_entry), null).apply {
            addView(entryInput)
            MetricKind.values().forEach { kind ->
                addView(small(InsightMessageResolver.metric(this@MainActivity, kind)))
                // The row is registered before setRating so that the starting value colours its
                // buttons.
                addView(ratingRow(kind).also { ratingRows[kind] = it })
                setRating(kind, ratings.getValue(kind))
            }
            addView(suggestionNote)
            addView(actionButton(getString(if (editing == null) R.string.save_entry else R.string.update_entry_button), warm = true) { save() })
        })

        // Stays empty until the first successful save fills it with a reflection card.
        reflectionContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(reflectionContainer)

        weeklyText = bodyText("")
        content.addView(card(getString(R.string.weekly_patterns), null).apply { addView(weeklyText) })

        content.addView(actionButton(getString(R.string.nav_view_insights_button)) {
            startActivity(Intent(this, InsightsActivity::class.java))
        })
        content.addView(actionButton(getString(R.string.nav_pro_settings_button)) {
            startActivity(Intent(this, SettingsActivity::class.java))
        })
        return root
    }

    /** Five buttons, 1 to 5; tapping one sets that rating as the user's own. */
    private fun ratingRow(kind: MetricKind): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        tag = kind
        (1..5).forEach { value ->
            addView(
                actionButton(value.toString()) {
                    // Marked touched before setting, so later text changes use this value as the
                    // base instead of the neutral one.
                    touched += kind
                    setRating(kind, value)
                }.apply { textSize = 14f },
                LinearLayout.LayoutParams(0, dp(40), 1f).withMargins(dp(2), dp(2)),
            )
        }
    }

    /** The chosen value's button is cyan, the others muted, as on the heatmap's metric selector. */
    private fun setRating(kind: MetricKind, value: Int) {
        ratings[kind] = value
        val row = ratingRows[kind] ?: return
        // Child index 0..4 stands for values 1..5. For example, value 4 makes the button at index
        // 3 cyan. A value outside 1..5 leaves every button muted.
        for (index in 0 until row.childCount) {
            row.getChildAt(index).background =
                rounded(if (index + 1 == value) R.color.mt_cyan else R.color.mt_muted, R.color.mt_cyan, 14, 1)
        }
    }

    private fun applySuggestion(text: String) {
        // Untouched ratings start again from the neutral value at every change, so a word is only
        // counted once however often the text changes.
        fun base(kind: MetricKind) = if (kind in touched) ratings.getValue(kind) else NEUTRAL_RATING
        // Example: MOOD tapped to 5 and the rest untouched gives the base (5, 3, 3, 3), and
        // touched holds only MOOD.
        val suggestion = EntryMetricSuggester.suggest(
            text,
            Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
            store.load(),
            MetricSuggestion(base(MetricKind.MOOD), base(MetricKind.ENERGY), base(MetricKind.REST), base(MetricKind.FOCUS)),
            touched,
        )
        setRating(MetricKind.MOOD, suggestion.mood)
        setRating(MetricKind.ENERGY, suggestion.energy)
        setRating(MetricKind.REST, suggestion.rest)
        setRating(MetricKind.FOCUS, suggestion.focus)
        // The note depends only on whether the text is blank, not on whether any rating changed.
        suggestionNote.text = getString(
            if (text.isBlank()) R.string.local_suggestion_empty else R.string.local_suggestion_applied,
        )
    }

    private fun save() {
        val previous = editing
        // An edited entry keeps its timestamp, which is the key replace matches on. A new entry
        // takes the current time.
        val entry = ZalvoRioEntry(
            timestamp = previous?.timestamp ?: System.currentTimeMillis(),
            text = entryInput.text.toString(),
            mood = ratings.getValue(MetricKind.MOOD),
            energy = ratings.getValue(MetricKind.ENERGY),
            rest = ratings.getValue(MetricKind.REST),
            focus = ratings.getValue(MetricKind.FOCUS),
        )
        // add appends a line and replace rewrites the file. If either returns false, the method
        // stops here, so the reflection and weekly text keep their old content.
        val written = if (previous == null) store.add(entry) else store.replace(entry)
        if (!written) {
            Toast.makeText(this, getString(R.string.storage_error), Toast.LENGTH_LONG).show()
            return
        }
        Toast.makeText(
            this,
            getString(if (previous == null) R.string.entry_saved else R.string.entry_updated),
            Toast.LENGTH_SHORT,
        ).show()
        // Cleared first so that repeated saves show a single reflection card.
        reflectionContainer.removeAllViews()
        reflectionContainer.addView(card(getString(R.string.local_reflection), ZalvoRioAnalyzer.analyze(this, entry), true))
        // Reloads so the weekly averages include the entry just written.
        refreshWeekly()
    }

    private fun refreshWeekly() {
        // Called from onResume and after each save, and each call reads the full file.
        weeklyText.text = ZalvoRioAnalyzer.weeklyPattern(this, store.load())
    }

    companion object {
        /** The timestamp of the entry to edit, as InsightsActivity's Edit button passes it. */
        const val EXTRA_EDIT_TIMESTAMP = "com.zalvorio.app.extra.EDIT_TIMESTAMP"
        /**
         * The middle of the 1..5 scale the rating rows offer.
         */
        private const val NEUTRAL_RATING = 3
    }
}
