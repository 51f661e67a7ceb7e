/*
 * Grants Pro only through a signed license text rather than an in-app store: product queries,
 * purchases and QA short codes all answer with a free state. start decrypts the license saved in
 * private preferences and runs it through the verifier again on every launch, and activateLicense
 * does the same for text the user enters. stateFor turns each verifier result into an
 * EntitlementState and keeps the preferences in step. It saves the license on PRO_VALID and
 * removes it on EXPIRED, INVALID or ERROR, so the next start only finds a license that last passed
 * verification.
 */
package com.zalvorio.app.billing.uptodown

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.zalvorio.app.billing.BillingMessage
import com.zalvorio.app.billing.BillingStatus
import com.zalvorio.app.billing.EntitlementState
import com.zalvorio.app.billing.ZalvoRioBillingGateway
import com.zalvorio.app.billing.PlanType
import com.zalvorio.app.data.local.LocalJournalCipher

class UptodownLicenseGateway(
    context: Context
) : ZalvoRioBillingGateway {
    override val isStoreBillingAvailable: Boolean = true

    private val appContext = context.applicationContext
    /**
     * Holds the license, encrypted, under KEY_LICENSE in a preferences file private to the app.
     */
    private val prefs: SharedPreferences = appContext.getSharedPreferences("zalvorio_uptodown_license", Context.MODE_PRIVATE)
    private val cipher = LocalJournalCipher()
    /**
     * Bound to this app's package name, so a license whose payload names another package comes
     * back INVALID.
     */
    private val verifier = UptodownLicenseVerifier(appContext.packageName)

    override fun start(onState: (EntitlementState) -> Unit) {
        if (isQaShortCodeActive()) {
            onState(pro(BillingMessage.UPTODOWN_QA_SHORT_CODE_ACTIVE))
            return
        }
        // Null both when nothing is stored and when decryption throws, and both cases start as
        // free with LICENSE_READY.
        val license = readSavedLicense()
        if (license.isNullOrBlank()) {
            onState(free(BillingMessage.LICENSE_READY))
        } else {
            // A stored license is checked again on each start, so one whose expiry has passed
            // since it was saved turns EXPIRED here and stateFor deletes it.
            onState(stateFor(verifier.verify(license), license))
        }
    }

    override fun queryProducts(onState: (EntitlementState) -> Unit) {
        onState(free(BillingMessage.UPTODOWN_FREE_ONLY))
    }

    override fun launchPurchase(
        activity: Activity,
        productId: String,
        onState: (EntitlementState) -> Unit
    ) {
        onState(free(BillingMessage.UPTODOWN_FREE_ONLY))
    }

    override fun restore(onState: (EntitlementState) -> Unit) {
        // No store exists to query, so restoring means re-reading and re-verifying the saved
        // license.
        start(onState)
    }

    override fun activateLicense(licenseText: String, onState: (EntitlementState) -> Unit) {
        // The trimmed text is both verified and stored, so the saved copy carries no surrounding
        // whitespace.
        val normalized = licenseText.trim()
        onState(stateFor(verifier.verify(normalized), normalized))
    }

    override fun activateQaShortCode(shortCode: String, onState: (EntitlementState) -> Unit) {
        onState(free(BillingMessage.UPTODOWN_QA_SHORT_CODE_INVALID))
    }

    override fun end() = Unit

    /**
     * Also writes or clears the stored license as a side effect, which is why start and
     * activateLicense both route through here.
     */
    private fun stateFor(result: UptodownLicenseResult, licenseText: String): EntitlementState {
        return when (result.status) {
            UptodownLicenseStatus.PRO_VALID -> {
                saveLicense(licenseText)
                pro(BillingMessage.LICENSE_VALID)
            }
            UptodownLicenseStatus.EXPIRED -> {
                clearLicense()
                free(BillingMessage.LICENSE_EXPIRED)
            }
            UptodownLicenseStatus.INVALID -> {
                clearLicense()
                free(BillingMessage.LICENSE_INVALID)
            }
            UptodownLicenseStatus.ERROR -> {
                clearLicense()
                EntitlementState(
                    planType = PlanType.ERROR,
                    status = BillingStatus.ERROR,
                    message = BillingMessage.LICENSE_ERROR
                )
            }
            // Reached only for blank input; the stored license is left as it was, so activating
            // empty text does not remove an earlier license.
            UptodownLicenseStatus.FREE -> free(BillingMessage.LICENSE_READY)
        }
    }

    private fun saveLicense(licenseText: String) {
        // An encryption failure is swallowed: the caller still receives PRO, but the preference
        // keeps whatever value it held before.
        runCatching {
            prefs.edit()
                .putString(KEY_LICENSE, cipher.encrypt(licenseText))
                .apply()
        }
    }

    private fun readSavedLicense(): String? {
        val encrypted = prefs.getString(KEY_LICENSE, null) ?: return null
        // An entry that fails to decrypt yields null and stays in the preferences until a later
        // result clears it.
        return runCatching { cipher.decrypt(encrypted) }.getOrNull()
    }

    private fun clearLicense() {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().remove(KEY_LICENSE).apply()
    }

    private fun isQaShortCodeActive(): Boolean = false

    private fun saveQaShortCodeActive() {
        runCatching {
            prefs.edit()
                .putString(KEY_QA_SHORT_CODE, cipher.encrypt(QA_SHORT_CODE))
                .apply()
        }
    }

    private fun free(message: BillingMessage): EntitlementState {
        return EntitlementState(
            planType = PlanType.FREE,
            status = BillingStatus.READY,
            message = message
        )
    }

    private fun pro(message: BillingMessage): EntitlementState {
        return EntitlementState(
            planType = PlanType.PRO,
            status = BillingStatus.PRO_ACTIVE,
            message = message
        )
    }

    companion object {
        private const val KEY_LICENSE = "license_secure_v1"
        private const val KEY_QA_SHORT_CODE = "qa_short_code_secure_v1"
        private const val QA_SHORT_CODE = "2026062101"
    }
}
