/*
 * Groups one integer value for each of the four daily metrics.
 */
package com.zalvorio.app.domain

data class MetricSuggestion(
    val mood: Int,
    val energy: Int,
    val rest: Int,
    val focus: Int
)
