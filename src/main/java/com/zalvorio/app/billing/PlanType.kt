/*
 * Plan an entitlement resolves to; its name is stored in preferences.
 */
package com.zalvorio.app.billing

enum class PlanType {
    FREE,
    PRO,
    UNKNOWN,
    ERROR,
}
