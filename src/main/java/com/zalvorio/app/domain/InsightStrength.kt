/*
 * Three ordered levels, from SOFT to STRONG, that grade how firm an insight is.
 */
package com.zalvorio.app.domain

enum class InsightStrength {
    SOFT,
    CLEAR,
    STRONG
}
