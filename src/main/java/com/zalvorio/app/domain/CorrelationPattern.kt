/*
 * Pairs two metric kinds with a coefficient, strength rating and lag flag.
 */
package com.zalvorio.app.domain

data class CorrelationPattern(
    val first: MetricKind,
    val second: MetricKind,
    val strength: InsightStrength,
    val lagged: Boolean,
    val coefficient: Double
)
