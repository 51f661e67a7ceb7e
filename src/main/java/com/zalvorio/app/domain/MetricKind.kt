/*
 * The four daily metrics an insight can name as primary or secondary.
 */
package com.zalvorio.app.domain

enum class MetricKind {
    MOOD,
    ENERGY,
    REST,
    FOCUS
}
