/*
 * Carries one verdict; only PRO_VALID results fill licenseId and expiresAtMillis.
 */
package com.zalvorio.app.billing.uptodown

data class UptodownLicenseResult(
    val status: UptodownLicenseStatus,
    val licenseId: String? = null,
    val expiresAtMillis: Long? = null
)
