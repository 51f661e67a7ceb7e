package com.zalvorio.app.billing.supernova

/**
 * Result of asking the licensing service whether an email has an active subscription.
 *
 * [Error] (network, timeout, unexpected status, malformed body, invalid input) means the
 * status could not be determined.
 */
sealed class SupernovaVerification {
    /** The email has a live subscription. [product] is the reported `product` id, if not blank. */
    data class Active(val product: String?) : SupernovaVerification()

    /** Not subscribed: HTTP 404, or `active` reported as false. */
    object Inactive : SupernovaVerification()

    /** Could not determine status. */
    data class Error(
        val reason: SupernovaErrorReason,
        val detail: String? = null,
    ) : SupernovaVerification()
}
