/*
 * Gives one heatmap cell per day: a nullable value and optional summary.
 */
package com.zalvorio.app.domain

data class HeatmapDay(
    val dayKey: Long,
    val startTimestamp: Long,
    val value: Double?,
    val summary: DailyMetricSummary?
)
