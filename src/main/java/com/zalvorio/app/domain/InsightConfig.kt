/*
 * Holds tunable insight limits, each defaulted: thresholds, streak length, entry counts and
 * history window.
 */
package com.zalvorio.app.domain

data class InsightConfig(
    val lowThreshold: Int = 2,
    val streakDays: Int = 3,
    val minCorrelationEntries: Int = 14,
    val correlationThreshold: Double = 0.3,
    val maxInsights: Int = 5,
    val historyLimitDays: Int = 30
)
