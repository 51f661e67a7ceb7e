/*
 * Turns domain insight and correlation results into display strings from the given Context's
 * string resources, and holds no state of its own. insight picks a template by matching the
 * result's messageKey text. correlation builds its sentence from the labels that metric and
 * strength return, so those two helpers also serve callers that need a single label.
 */
package com.zalvorio.app.presentation

import android.content.Context
import com.zalvorio.app.R
import com.zalvorio.app.domain.CorrelationPattern
import com.zalvorio.app.domain.InsightResult
import com.zalvorio.app.domain.InsightStrength
import com.zalvorio.app.domain.MetricKind

object InsightMessageResolver {

    fun insight(context: Context, result: InsightResult): String {
        val count = result.count
        // Keys are compared as exact strings, so a misspelt or new key falls to the generic
        // pattern_local text instead of failing. Only the first three templates receive count.
        return when (result.messageKey) {
            "insight_low_energy_low_focus" -> context.getString(R.string.insight_low_energy_low_focus, count)
            "insight_low_mood_streak" -> context.getString(R.string.insight_low_mood_streak, count)
            "insight_weekday_low_focus" -> context.getString(R.string.insight_weekday_low_focus, count)
            "insight_previous_rest_next_day" -> context.getString(R.string.insight_previous_rest_next_day)
            "insight_low_rest_low_energy" -> context.getString(R.string.insight_low_rest_low_energy)
            else -> context.getString(R.string.pattern_local)
        }
    }

    fun correlation(context: Context, pattern: CorrelationPattern): String {
        val strength = strength(context, pattern.strength)
        val first = metric(context, pattern.first)
        val second = metric(context, pattern.second)
        // Both templates receive the arguments in the same order: strength, first, second.
        return if (pattern.lagged) {
            context.getString(R.string.pattern_lagged_correlation, strength, first, second)
        } else {
            context.getString(R.string.pattern_same_day_correlation, strength, first, second)
        }
    }

    fun metric(context: Context, metric: MetricKind): String = when (metric) {
        MetricKind.MOOD -> context.getString(R.string.mood)
        MetricKind.ENERGY -> context.getString(R.string.energy)
        MetricKind.REST -> context.getString(R.string.rest)
        MetricKind.FOCUS -> context.getString(R.string.focus)
    }

    fun strength(context: Context, strength: InsightStrength): String = when (strength) {
        InsightStrength.STRONG -> context.getString(R.string.pattern_strength_strong)
        InsightStrength.CLEAR -> context.getString(R.string.pattern_strength_clear)
        InsightStrength.SOFT -> context.getString(R.string.pattern_strength_soft)
    }
}
