/*
 * Holds one day's nullable metric values with its key, start timestamp and entry count.
 */
package com.zalvorio.app.domain

data class DailyMetricSummary(
    val dayKey: Long,
    val startTimestamp: Long,
    val mood: Double?,
    val energy: Double?,
    val rest: Double?,
    val focus: Double?,
    val entryCount: Int
)
