/*
 * Implements the billing gateway as a no-op: the start, product query, purchase and restore calls
 * all report the same free, store-unavailable state straight through their callbacks.
 */
package com.zalvorio.app.billing

import android.app.Activity

class DisabledBillingGateway : ZalvoRioBillingGateway {

    override val isStoreBillingAvailable: Boolean = false

    override fun start(onState: (EntitlementState) -> Unit) {
        onState(unavailable())
    }

    override fun queryProducts(onState: (EntitlementState) -> Unit) {
        onState(unavailable())
    }

    override fun launchPurchase(activity: Activity, productId: String, onState: (EntitlementState) -> Unit) {
        onState(unavailable())
    }

    override fun restore(onState: (EntitlementState) -> Unit) {
        onState(unavailable())
    }

    override fun end() = Unit

    /**
     * Builds a fresh state on each call, and products stays at its empty default, so callers are
     * shown nothing to buy.
     */
    private fun unavailable(): EntitlementState {
        return EntitlementState(
            planType = PlanType.FREE,
            status = BillingStatus.STORE_UNAVAILABLE,
            message = BillingMessage.STORE_NOT_AVAILABLE
        )
    }
}
