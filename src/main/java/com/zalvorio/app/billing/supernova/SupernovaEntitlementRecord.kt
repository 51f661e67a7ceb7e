package com.zalvorio.app.billing.supernova

/**
 * The last verified e-mail and what that verification returned.
 */
data class SupernovaEntitlementRecord(
    val email: String,
    val active: Boolean,
    val product: String?,
    val checkedAtMillis: Long
)
