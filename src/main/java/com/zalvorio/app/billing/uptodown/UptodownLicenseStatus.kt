/*
 * Verdicts; FREE marks blank input, and ERROR marks that verification threw.
 */
package com.zalvorio.app.billing.uptodown

enum class UptodownLicenseStatus {
    FREE,
    PRO_VALID,
    INVALID,
    EXPIRED,
    ERROR
}
