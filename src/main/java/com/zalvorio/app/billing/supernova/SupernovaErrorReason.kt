package com.zalvorio.app.billing.supernova

/**
 * A verification that could not be completed. "No subscription" is deliberately not one of these:
 * it is a successful answer and comes back as [SupernovaVerification.Inactive].
 */
enum class SupernovaErrorReason {
    INVALID_EMAIL,

    NO_CONNECTION,

    TIMEOUT,

    SERVER,

    MALFORMED_RESPONSE,

    UNKNOWN
}
