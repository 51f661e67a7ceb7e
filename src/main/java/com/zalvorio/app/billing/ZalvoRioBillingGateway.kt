/*
 * Defines the callback-based contract the billing code uses, where each operation reports its
 * outcome as an EntitlementState passed to onState rather than as a return value. License and
 * short-code activation default to the free, store-unavailable state, so a gateway overrides them
 * only when it supports them.
 */
package com.zalvorio.app.billing

import android.app.Activity
import android.content.Intent

interface ZalvoRioBillingGateway {
    val isStoreBillingAvailable: Boolean
    fun start(onState: (EntitlementState) -> Unit)
    fun queryProducts(onState: (EntitlementState) -> Unit)
    fun launchPurchase(activity: Activity, productId: String, onState: (EntitlementState) -> Unit)
    fun restore(onState: (EntitlementState) -> Unit)
    fun activateLicense(licenseText: String, onState: (EntitlementState) -> Unit) {
        onState(
            EntitlementState(
                planType = PlanType.FREE,
                status = BillingStatus.STORE_UNAVAILABLE,
                message = BillingMessage.STORE_NOT_AVAILABLE
            )
        )
    }
    fun activateQaShortCode(shortCode: String, onState: (EntitlementState) -> Unit) {
        onState(
            EntitlementState(
                planType = PlanType.FREE,
                status = BillingStatus.STORE_UNAVAILABLE,
                message = BillingMessage.STORE_NOT_AVAILABLE
            )
        )
    }
    /**
     * Does nothing by default, so onState is never called unless an implementation overrides this.
     */
    fun handleActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        onState: (EntitlementState) -> Unit
    ) = Unit
    fun end()
}
