/*
 * Fixed product identifiers for the monthly and yearly Pro products.
 */
package com.zalvorio.app.billing

object ZalvoRioProductIds {
    const val MONTHLY = "zalvorio_pro_monthly"
    const val YEARLY = "zalvorio_pro_yearly"
}
