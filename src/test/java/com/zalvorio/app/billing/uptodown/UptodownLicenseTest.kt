/*
 * Tests the Uptodown licence path. It checks the verifier on malformed and unsigned tokens, and
 * how the gateway's activate, start and restore treat the saved licence preference. saveLicense
 * encrypts with LocalJournalCipher, the same cipher the gateway reads with. Each gateway callback
 * is read straight after the call, so results arrive synchronously here.
 */
package com.zalvorio.app.billing.uptodown

import android.content.Context
import android.util.Base64
import com.zalvorio.app.billing.BillingMessage
import com.zalvorio.app.billing.EntitlementState
import com.zalvorio.app.billing.PlanType
import com.zalvorio.app.data.local.LocalJournalCipher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UptodownLicenseTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("zalvorio_uptodown_license", Context.MODE_PRIVATE)
    private val verifier = UptodownLicenseVerifier(context.packageName)

    private fun url(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    /**
     * A well-formed three-part token: the MTL1 prefix, a URL-safe Base64 JSON payload, and 512
     * bytes of value 1 in the signature part.
     */
    private val unsigned = "MTL1." + url("""{"plan":"PRO","flavor":"uptodown"}""".toByteArray()) + "." + url(ByteArray(512) { 1 })

    private fun activate(text: String): EntitlementState {
        var result: EntitlementState? = null
        UptodownLicenseGateway(context).activateLicense(text) { result = it }
        return result!!
    }

    private fun saveLicense(text: String) = prefs.edit().putString("license_secure_v1", LocalJournalCipher().encrypt(text)).commit()

    @Test
    fun verifierRefusesWhatItCannotVerify() {
        // Blank input is FREE. A changed prefix, a fourth part or the unsigned token is INVALID.
        // Short parts give ERROR instead.
        assertEquals(UptodownLicenseStatus.FREE, verifier.verify(" ").status)
        assertEquals(UptodownLicenseStatus.INVALID, verifier.verify(unsigned.replace("MTL1", "MTL2")).status)
        assertEquals(UptodownLicenseStatus.INVALID, verifier.verify("$unsigned.extra").status)
        assertEquals(UptodownLicenseStatus.INVALID, verifier.verify(unsigned).status)
        assertEquals(UptodownLicenseStatus.ERROR, verifier.verify("MTL1.a.a").status)
    }

    @Test
    fun gatewayKeepsNoLicenceThatFails() {
        saveLicense("an earlier licence")
        // A blank activation answers LICENSE_READY and leaves the earlier licence saved.
        assertEquals(BillingMessage.LICENSE_READY to PlanType.FREE, activate("  ").let { it.message to it.planType })
        assertTrue(prefs.contains("license_secure_v1"))

        // A licence that fails verification is dropped along with the earlier one.
        assertEquals(BillingMessage.LICENSE_INVALID to PlanType.FREE, activate(unsigned).let { it.message to it.planType })
        assertFalse(prefs.contains("license_secure_v1"))

        saveLicense("an earlier licence")
        assertEquals(BillingMessage.LICENSE_ERROR to PlanType.ERROR, activate("MTL1.a.a").let { it.message to it.planType })
        assertFalse(prefs.contains("license_secure_v1"))
    }

    @Test
    fun startReChecksTheSavedLicence() {
        var state: EntitlementState? = null
        // A saved value that can't be decrypted reads as having no licence.
        prefs.edit().putString("license_secure_v1", "not encrypted here").commit()
        UptodownLicenseGateway(context).start { state = it }
        assertEquals(BillingMessage.LICENSE_READY, state!!.message)

        saveLicense(unsigned)
        // restore verifies the saved licence again and removes it when it fails.
        UptodownLicenseGateway(context).restore { state = it }
        assertEquals(BillingMessage.LICENSE_INVALID, state!!.message)
        assertFalse(prefs.contains("license_secure_v1"))
    }
}
