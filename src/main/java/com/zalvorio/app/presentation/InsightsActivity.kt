/*
 * Shows the journal's history and its pattern insights on one screen. onCreate builds a frame with
 * three empty containers. refreshContent then loads every entry from LocalJournalStore and
 * rebuilds the patterns and history sections from scratch. The same refresh runs on resume, on an
 * entitlement change, after a delete and after a heatmap metric change. The current
 * EntitlementState decides whether the whole history is shown or only the first seven entries plus
 * an upgrade card. Simple mode is read from SimpleModePrefs on every render; it replaces the
 * heatmap and pattern cards with one large summary and drops the metric line from history cards.
 */
package com.zalvorio.app.presentation

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.zalvorio.app.R
import com.zalvorio.app.billing.EntitlementState
import com.zalvorio.app.billing.ZalvoRioEntitlementRepository
import com.zalvorio.app.data.local.LocalJournalStore
import com.zalvorio.app.domain.HeatmapDay
import com.zalvorio.app.domain.InsightConfig
import com.zalvorio.app.domain.InsightEngine
import com.zalvorio.app.domain.MetricKind
import com.zalvorio.app.domain.ZalvoRioEntry

import java.text.DateFormat

class InsightsActivity : Activity() {
    private lateinit var store: LocalJournalStore
    private lateinit var entitlementRepository: ZalvoRioEntitlementRepository
    /**
     * Metric the heatmap colours by. It is kept only in memory, so it survives refreshes but
     * starts again at MOOD for each new activity instance.
     */
    private var heatmapMetric: MetricKind = MetricKind.MOOD
    /**
     * The three containers are assigned in buildContent. The render methods return early while a
     * container is still null, so rendering before setContentView does nothing.
     */
    private var historyContainer: LinearLayout? = null
    private var historyLockContainer: LinearLayout? = null
    private var patternsContainer: LinearLayout? = null
    /**
     * Last entitlement received from the repository. Until the first callback arrives, the default
     * EntitlementState decides what history is visible.
     */
    private var currentEntitlement = EntitlementState()
    /**
     * The listener is held in a field so the same instance can be passed to remove() in onDestroy.
     * runOnUiThread makes sure the state update and the view rebuild happen on the main thread,
     * whatever thread delivers the callback.
     */
    private val entitlementListener: (EntitlementState) -> Unit = { entitlement ->
        runOnUiThread {
            currentEntitlement = entitlement
            refreshContent()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = LocalJournalStore(this)
        entitlementRepository = ZalvoRioEntitlementRepository(this)
        // The content must be set before any refresh, because the render methods write into the
        // containers created here.
        setContentView(buildContent())
        // The observer is attached before start() so that any state emitted once the repository
        // starts has a listener to reach.
        entitlementRepository.observe(entitlementListener)
        entitlementRepository.start()
        refreshContent()
    }

    /**
     * Refreshing on every return to the foreground reloads the store, so edits made in
     * MainActivity and changes from SettingsActivity show up without restarting this screen.
     */
    override fun onResume() {
        super.onResume()
        refreshContent()
    }

    override fun onDestroy() {
        // The listener is removed before the repository ends, so a late callback cannot rebuild
        // the views of a destroyed activity.
        entitlementRepository.remove(entitlementListener)
        entitlementRepository.end()
        super.onDestroy()
    }

    private fun buildContent(): View {
        // screenFrame returns a pair: root becomes the content view, and content is the container
        // that receives the sections below.
        val (root, content) = screenFrame()

        content.addView(backButton { finish() })
        content.addView(title(getString(R.string.insights_screen_title)))

        patternsContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        content.addView(card(getString(R.string.weekly_patterns), null).apply { addView(patternsContainer) })

        historyContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        historyLockContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        // One card holds two containers. The entries and the lock message can then be rebuilt
        // independently, and the lock always sits below the list.
        content.addView(card(getString(R.string.history), null).apply {
            addView(historyContainer)
            addView(historyLockContainer)
        })
        return root
    }

    /**
     * Each refresh reads the full entry list once and hands the same list to both sections, so the
     * patterns and the history always agree.
     */
    private fun refreshContent() {
        val entries = store.load()
        renderPatterns(entries)
        renderHistory(entries)
    }

    /**
     * removeAllViews before adding makes every call a full rebuild instead of an append. Repeated
     * refreshes therefore never duplicate cards.
     */
    private fun renderHistory(entries: List<ZalvoRioEntry>) {
        val container = historyContainer ?: return
        container.removeAllViews()
        if (entries.isEmpty()) {
            container.addView(bodyText(getString(R.string.no_entries)))
            // With no entries, the lock section is still rendered with zero hidden entries, so
            // non-Pro users see the free-limit note and no upgrade card.
            renderHistoryLock(hiddenEntries = 0)
            return
        }
        // Non-Pro users see the first FREE_VISIBLE_ENTRIES entries in store order. For example, 10
        // entries show 7 cards and pass 3 hidden entries to the lock.
        val visibleEntries = if (currentEntitlement.isPro) {
            entries
        } else {
            entries.take(FREE_VISIBLE_ENTRIES)
        }
        val simpleModeEnabled = SimpleModePrefs.isEnabled(this)
        visibleEntries.forEach { entry -> container.addView(historyEntryCard(entry, simpleModeEnabled)) }
        renderHistoryLock(entries.size - visibleEntries.size)
    }

    /**
     * For Pro users this only clears the container. Otherwise it always shows the free-limit note,
     * and adds the upgrade card only when at least one entry is hidden.
     */
    private fun renderHistoryLock(hiddenEntries: Int) {
        val container = historyLockContainer ?: return
        container.removeAllViews()
        if (currentEntitlement.isPro) return

        container.addView(small(getString(R.string.free_limit)))
        if (hiddenEntries <= 0) return

        // The singular or plural noun is chosen here and formatted into the body together with the
        // count. With 3 hidden entries, the "other" label is used.
        val entryLabel = getString(
            if (hiddenEntries == 1) {
                R.string.pro_locked_history_entry_one
            } else {
                R.string.pro_locked_history_entry_other
            },
        )
        val body = getString(
            R.string.pro_locked_history_body,
            hiddenEntries,
            entryLabel,
        )
        container.addView(proLockCard(body))
    }

    /**
     * The call-to-action opens SettingsActivity. Purchasing is not handled here; the new state
     * comes back through entitlementListener.
     */
    private fun proLockCard(body: String): LinearLayout = card(getString(R.string.pro_locked_title), body, true).apply {
        addView(
            Button(this@InsightsActivity).apply {
                text = getString(R.string.pro_locked_cta)
                textSize = 15f
                isAllCaps = false
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(color(R.color.mt_background))
                background = rounded(R.color.mt_warm, R.color.mt_cyan, 18, 1)
                setOnClickListener {
                    startActivity(Intent(this@InsightsActivity, SettingsActivity::class.java))
                }
            },
            LinearLayout.LayoutParams(MATCH_PARENT, dp(48)).withMargins(dp(10)),
        )
    }

    private fun historyEntryCard(entry: ZalvoRioEntry, simpleModeEnabled: Boolean): LinearLayout {
        // The date uses the device locale's medium style. The note text is cut to its first 140
        // characters in both modes.
        val formattedDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(entry.timestamp)
        // Simple mode shows only the date and the text, in a larger font. Otherwise the four
        // scores are listed, each written out of 5.
        val summary = if (simpleModeEnabled) {
            "$formattedDate\n${entry.text.take(140)}"
        } else {
            val moodLabel = getString(R.string.mood)
            val energyLabel = getString(R.string.energy)
            val restLabel = getString(R.string.rest)
            val focusLabel = getString(R.string.focus)
            "$formattedDate · $moodLabel ${entry.mood}/5 · $energyLabel ${entry.energy}/5 · $restLabel ${entry.rest}/5 · $focusLabel ${entry.focus}/5\n${entry.text.take(140)}"
        }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(10), dp(12), dp(10))
            background = rounded(R.color.mt_surface_alt, R.color.mt_cyan, 14, 1)
            layoutParams = matchWrap().withMargins(dp(6), dp(6))
            addView(bodyText(summary).apply { if (simpleModeEnabled) textSize = 18f })
            addView(
                LinearLayout(this@InsightsActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(
                        Button(this@InsightsActivity).apply {
                            text = getString(R.string.entry_edit_button)
                            textSize = if (simpleModeEnabled) 15f else 13f
                            isAllCaps = false
                            setTextColor(color(R.color.mt_background))
                            background = rounded(R.color.mt_cyan, R.color.mt_warm, 14, 1)
                            setOnClickListener {
                                startActivity(
                                    Intent(this@InsightsActivity, MainActivity::class.java)
                                        .putExtra(MainActivity.EXTRA_EDIT_TIMESTAMP, entry.timestamp),
                                )
                            }
                        },
                        LinearLayout.LayoutParams(0, dp(40), 1f),
                    )
                    // An 8dp spacer sits between two buttons of weight 1, so they split the
                    // remaining width equally.
                    addView(View(this@InsightsActivity), LinearLayout.LayoutParams(dp(8), dp(40)))
                    addView(
                        Button(this@InsightsActivity).apply {
                            text = getString(R.string.entry_delete_button)
                            textSize = if (simpleModeEnabled) 15f else 13f
                            isAllCaps = false
                            setTextColor(color(R.color.mt_background))
                            background = rounded(R.color.mt_warm, R.color.mt_cyan, 14, 1)
                            setOnClickListener { confirmDelete(entry) }
                        },
                        LinearLayout.LayoutParams(0, dp(40), 1f),
                    )
                },
                matchWrap().withMargins(dp(8)),
            )
        }
    }

    /**
     * Deletion only happens after the dialog is confirmed; the cancel button has no listener and
     * just closes the dialog.
     */
    private fun confirmDelete(entry: ZalvoRioEntry) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.entry_delete_confirm_title))
            .setMessage(getString(R.string.entry_delete_confirm_body))
            .setPositiveButton(getString(R.string.entry_delete_button)) { _, _ ->
                if (store.delete(entry.timestamp)) {
                    Toast.makeText(this, getString(R.string.entry_deleted), Toast.LENGTH_SHORT).show()
                    refreshContent()
                } else {
                    Toast.makeText(this, getString(R.string.storage_error), Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton(getString(R.string.entry_delete_cancel_button), null)
            .show()
    }

    /**
     * Returns before simple mode is checked, so an empty journal shows the same empty message in
     * both modes.
     */
    private fun renderPatterns(entries: List<ZalvoRioEntry>) {
        val container = patternsContainer ?: return
        container.removeAllViews()
        if (entries.isEmpty()) {
            container.addView(bodyText(getString(R.string.patterns_empty_no_entries)))
            return
        }

        if (SimpleModePrefs.isEnabled(this)) {
            renderSimplePatterns(entries)
            return
        }

        // The size check only adds an explanatory line above the heatmap. One entry gets its own
        // message, 2 to 13 entries show how many more are needed, and 14 or more add nothing. The
        // heatmap and pattern list render in every case.
        when (entries.size) {
            1 -> container.addView(bodyText(getString(R.string.patterns_empty_one_entry)))
            in 2..13 -> container.addView(
                bodyText(
                    getString(
                        R.string.patterns_few_entries,
                        InsightEngine.missingForCorrelations(entries),
                    ),
                ),
            )
        }

        container.addView(metricSelector())
        // The grid is rebuilt for the metric selected in heatmapMetric. A metric change therefore
        // always goes through refreshContent.
        container.addView(heatmapGrid(InsightEngine.heatmap(entries, heatmapMetric)))
        container.addView(small(getString(R.string.heatmap_legend)))

        container.addView(section(getString(R.string.your_patterns)))
        val insights = InsightEngine.insights(entries)
        val correlations = InsightEngine.correlations(entries)
        if (insights.isEmpty() && correlations.isEmpty()) {
            // When the engine returns nothing, the message depends on the cause. Below
            // InsightConfig's minimum, it asks for the missing count; at or above it, it reports
            // that no clear pattern was found.
            val message = if (entries.size < InsightConfig().minCorrelationEntries) {
                getString(
                    R.string.patterns_need_more_entries,
                    InsightEngine.missingForCorrelations(entries),
                )
            } else {
                getString(R.string.patterns_no_clear_patterns)
            }
            container.addView(bodyText(message))
        } else {
            insights.forEach { insight ->
                container.addView(patternCard(InsightMessageResolver.insight(this, insight)))
            }
            correlations.forEach { correlation ->
                container.addView(patternCard(InsightMessageResolver.correlation(this, correlation)))
            }
        }
    }

    /**
     * This adds to patternsContainer without clearing it, which relies on renderPatterns having
     * cleared it just before the call.
     */
    private fun renderSimplePatterns(entries: List<ZalvoRioEntry>) {
        val insights = InsightEngine.insights(entries)
        val correlations = InsightEngine.correlations(entries)
        // At most one insight and one correlation are kept. The summary therefore holds zero, one
        // or two messages.
        val messages = insights.take(1).map { InsightMessageResolver.insight(this, it) } +
            correlations.take(1).map { InsightMessageResolver.correlation(this, it) }

        val summary = if (messages.isEmpty()) {
            if (entries.size < InsightConfig().minCorrelationEntries) {
                getString(
                    R.string.patterns_need_more_entries,
                    InsightEngine.missingForCorrelations(entries),
                )
            } else {
                getString(R.string.patterns_no_clear_patterns)
            }
        } else {
            // The messages follow the intro sentence, each preceded by a single space, as one
            // paragraph.
            buildString {
                append(getString(R.string.simple_mode_summary_intro))
                messages.forEach { message ->
                    append(' ')
                    append(message)
                }
            }
        }

        patternsContainer?.addView(
            bodyText(summary).apply {
                textSize = 19f
            },
        )
    }

    private fun metricSelector(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        val options = listOf(
            MetricKind.MOOD to getString(R.string.mood),
            MetricKind.ENERGY to getString(R.string.energy),
            MetricKind.REST to getString(R.string.rest),
            MetricKind.FOCUS to getString(R.string.focus),
        )
        // One equal-width button is made per metric. The selected one is filled cyan and the rest
        // muted, so the fill shows the current choice after each rebuild.
        options.forEach { (kind, label) ->
            addView(
                Button(this@InsightsActivity).apply {
                    text = label
                    textSize = 12f
                    isAllCaps = false
                    setTextColor(color(R.color.mt_background))
                    background = rounded(
                        if (kind == heatmapMetric) R.color.mt_cyan else R.color.mt_muted,
                        R.color.mt_cyan,
                        14,
                        1,
                    )
                    setOnClickListener {
                        // Besides the heatmap, the whole screen reloads from the store, so history
                        // and patterns are rebuilt as well.
                        heatmapMetric = kind
                        refreshContent()
                    }
                },
                LinearLayout.LayoutParams(0, dp(42), 1f).withMargins(dp(4), dp(6)),
            )
        }
    }

    private fun heatmapGrid(days: List<HeatmapDay>): GridLayout = GridLayout(this).apply {
        // Ten columns by three rows leave room for 30 cells of 28dp. The cells are added in the
        // order of the list returned by InsightEngine.heatmap.
        columnCount = 10
        rowCount = 3
        days.forEach { day ->
            addView(
                TextView(this@InsightsActivity).apply {
                    // Days without a value show a dot and get the neutral colour from roundedHeat.
                    text = day.value?.let { roundLabel(it) } ?: "·"
                    gravity = Gravity.CENTER
                    textSize = 12f
                    setTextColor(color(R.color.mt_text))
                    background = roundedHeat(day.value)
                    setOnClickListener {
                        val summary = day.summary
                        // A day with no summary shows a generic empty-day toast. Otherwise the
                        // date, the four rounded averages ("-" when missing) and the entry count
                        // are shown.
                        val detail = if (summary == null) {
                            getString(R.string.heatmap_empty_day)
                        } else {
                            getString(
                                R.string.heatmap_day_detail,
                                DateFormat.getDateInstance(DateFormat.MEDIUM).format(summary.startTimestamp),
                                summary.mood?.let { roundLabel(it) } ?: "-",
                                summary.energy?.let { roundLabel(it) } ?: "-",
                                summary.rest?.let { roundLabel(it) } ?: "-",
                                summary.focus?.let { roundLabel(it) } ?: "-",
                                summary.entryCount,
                            )
                        }
                        Toast.makeText(this@InsightsActivity, detail, Toast.LENGTH_LONG).show()
                    }
                },
                GridLayout.LayoutParams().apply {
                    width = dp(28)
                    height = dp(28)
                    setMargins(dp(2), dp(2), dp(2), dp(2))
                },
            )
        }
    }

    private fun patternCard(text: String): TextView = bodyText("${getString(R.string.pattern_local)}\n$text").apply {
        background = rounded(R.color.mt_surface_alt, R.color.mt_cyan, 14, 1)
        setPadding(dp(12), dp(10), dp(12), dp(10))
    }

    /**
     * Values fall into five buckets on 1.75, 2.75, 3.75 and 4.75. For example, 3.2 gets the third
     * shade, and 4.75 or more gets the app's cyan.
     */
    private fun roundedHeat(value: Double?): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dp(7).toFloat()
        setColor(
            when {
                value == null -> color(R.color.mt_surface_alt)
                value < 1.75 -> Color.rgb(18, 47, 57)
                value < 2.75 -> Color.rgb(24, 78, 96)
                value < 3.75 -> Color.rgb(34, 117, 143)
                value < 4.75 -> Color.rgb(52, 169, 204)
                else -> color(R.color.mt_cyan)
            },
        )
        setStroke(dp(1), color(R.color.mt_surface))
    }

    /**
     * Uses the default locale, so the decimal separator follows the device. For example, 3.46
     * becomes "3.5".
     */
    private fun roundLabel(value: Double) = "%.1f".format(value)

    private companion object {
        // The number of history entries a non-Pro user can see.
        const val FREE_VISIBLE_ENTRIES = 7
    }
}
