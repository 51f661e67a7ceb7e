/*
 * Snapshot handed to gateway callbacks, whose defaults describe the initial checking state with no
 * products.
 */
package com.zalvorio.app.billing

data class EntitlementState(
    val planType: PlanType = PlanType.UNKNOWN,
    val status: BillingStatus = BillingStatus.CHECKING,
    val products: List<ZalvoRioProduct> = emptyList(),
    val message: BillingMessage = BillingMessage.CHECKING
) {
    val isPro: Boolean get() = planType == PlanType.PRO
}
