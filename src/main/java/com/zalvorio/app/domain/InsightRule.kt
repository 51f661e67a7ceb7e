/*
 * Contract for a rule that reads daily summaries and may yield one insight.
 */
package com.zalvorio.app.domain

fun interface InsightRule {
    fun evaluate(days: List<DailyMetricSummary>, config: InsightConfig): InsightResult?
}
