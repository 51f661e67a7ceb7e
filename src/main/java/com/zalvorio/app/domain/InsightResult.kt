/*
 * Holds one rule's finding: its kind, strength, message key, ranking priority and related metrics.
 */
package com.zalvorio.app.domain

data class InsightResult(
    val type: InsightType,
    val strength: InsightStrength,
    val messageKey: String,
    val priority: Int,
    val count: Int = 0,
    val primaryMetric: MetricKind? = null,
    val secondaryMetric: MetricKind? = null
)
