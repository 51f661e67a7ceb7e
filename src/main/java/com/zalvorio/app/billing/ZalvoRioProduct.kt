/*
 * Holds a product's identifier, display title, price text and optional offer token.
 */
package com.zalvorio.app.billing

data class ZalvoRioProduct(
    val productId: String,
    val title: String,
    val price: String,
    val offerToken: String?,
)
