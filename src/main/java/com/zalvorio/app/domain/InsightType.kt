/*
 * Six categories that label which pattern an insight describes.
 */
package com.zalvorio.app.domain

enum class InsightType {
    LOW_REST_LOW_ENERGY,
    LOW_MOOD_STREAK,
    WEEKDAY_LOW_FOCUS,
    LOW_ENERGY_LOW_FOCUS,
    PREVIOUS_REST_NEXT_DAY,
    CORRELATION
}
