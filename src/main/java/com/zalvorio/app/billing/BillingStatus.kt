/*
 * Lists the billing states an EntitlementState reports, starting from CHECKING by default.
 */
package com.zalvorio.app.billing

enum class BillingStatus {
    CHECKING,
    READY,
    PRO_ACTIVE,
    PRODUCTS_UNAVAILABLE,
    STORE_UNAVAILABLE,
    PURCHASE_PENDING,
    ERROR
}
