/*
 * Covers the Supernova subscription parts: the encrypted stored record, the revalidation schedule,
 * parsing of the service's JSON, e-mail plausibility, and the verifier against a local
 * LicensingService stub. Parsing and e-mail checks are static calls. The verifier test starts a
 * real HTTP server and then checks the same address once the server has stopped.
 */
package com.zalvorio.app.billing.supernova

import android.content.Context
import com.zalvorio.stubs.LicensingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SupernovaTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun malformed(body: String) =
        (SupernovaSubscriptionVerifier.parseResponse(body) as SupernovaVerification.Error).reason

    @Test
    fun unreadableRecordReadsAsUnlinkedAndIsCleared() {
        val prefs = context.getSharedPreferences("zalvorio_supernova_entitlement", Context.MODE_PRIVATE)
        // A stored value that can't be decrypted makes read return null and remove the key.
        prefs.edit().putString("entitlement_secure_v1", "garbage").commit()
        assertNull(SupernovaEntitlementStore(context).read())
        assertFalse(prefs.contains("entitlement_secure_v1"))
    }

    @Test
    fun revalidationIsDueAtTheIntervalOrForACheckInTheFuture() {
        val record = SupernovaEntitlementRecord("a@b.co", true, null, 1_000_000)
        val interval = SupernovaEntitlementStore.REVALIDATION_INTERVAL_MILLIS
        // With no record, revalidation is never due.
        assertFalse(SupernovaEntitlementStore.isRevalidationDue(null, 0))
        assertFalse(SupernovaEntitlementStore.isRevalidationDue(record, 1_000_000 + interval - 1))
        assertTrue(SupernovaEntitlementStore.isRevalidationDue(record, 1_000_000 + interval))
        // With a check at 1_000_000, revalidation becomes due at exactly 1_000_000 plus the
        // interval, not a millisecond earlier. A time before the check, 999_999, also counts as
        // due.
        assertTrue(SupernovaEntitlementStore.isRevalidationDue(record, 999_999))
    }

    @Test
    fun serviceAnswersAreParsed() {
        assertEquals(SupernovaVerification.Active("pro_yearly"), SupernovaSubscriptionVerifier.parseResponse("""{"active":true,"product":"pro_yearly"}"""))
        // The string "true" counts as active, and a blank product becomes null. "yes" is inactive.
        // A body without an active key, or one that isn't JSON, is malformed.
        assertEquals(SupernovaVerification.Active(null), SupernovaSubscriptionVerifier.parseResponse("""{"active":"true","product":" "}"""))
        assertEquals(SupernovaVerification.Inactive, SupernovaSubscriptionVerifier.parseResponse("""{"active":"yes"}"""))
        listOf(" ", """{"product":"p"}""", "<html>").forEach {
            assertEquals(it, SupernovaErrorReason.MALFORMED_RESPONSE, malformed(it))
        }
    }

    @Test
    fun plausibleEmails() {
        listOf("a@b.co", "first.last+tag@mail.example.org").forEach { assertTrue(it, SupernovaSubscriptionVerifier.isPlausibleEmail(it)) }
        // Refused: empty, a space, no local part, two @ signs, a domain without a dot or starting
        // or ending with one, and a 255-character address.
        listOf("", "a b@c.de", "@b.co", "a@b@c.de", "a@bc", "a@.bc", "a@bc.", "a@b.", "x".repeat(250) + "@b.co")
            .forEach { assertFalse(it, SupernovaSubscriptionVerifier.isPlausibleEmail(it)) }
    }

    @Test
    fun verifierMapsTheServiceStatusAndLostConnections() {
        // Port 0 lets the system choose a free port, read back from the server's address.
        val server = LicensingService.start(0)
        val base = "http://127.0.0.1:${server.address.port}"
        try {
            // Surrounding spaces and capitals in the address are accepted.
            assertEquals(SupernovaVerification.Inactive, SupernovaSubscriptionVerifier(base).verify(" A@B.co "))
            // No such path: the 404 counts as not subscribed.
            assertEquals(SupernovaVerification.Inactive, SupernovaSubscriptionVerifier("$base/missing").verify("a@b.co"))
            assertEquals(SupernovaErrorReason.INVALID_EMAIL, (SupernovaSubscriptionVerifier(base).verify("a@b") as SupernovaVerification.Error).reason)
        } finally {
            server.stop(0)
        }
        // After stop, the same address gives NO_CONNECTION rather than Inactive, so a lost server
        // is not read as an ended subscription.
        assertEquals(SupernovaErrorReason.NO_CONNECTION, (SupernovaSubscriptionVerifier(base).verify("a@b.co") as SupernovaVerification.Error).reason)
    }
}
