/*
 * Drives SettingsActivity under Robolectric through activating a licence key, linking, rechecking
 * and unlinking a Supernova e-mail, and switching simple mode on. Fields are found by their hint,
 * and results are read from the status texts, the latest toast, SupernovaEntitlementManager and
 * SimpleModePrefs. One test points the base URL property at LicensingService on a free loopback
 * port, and tearDown clears the property so no later test keeps it.
 */
package com.zalvorio.app.presentation

import android.view.View
import android.widget.EditText
import android.widget.Switch
import com.zalvorio.app.R
import com.zalvorio.app.billing.supernova.SupernovaEntitlementManager
import com.zalvorio.app.billing.supernova.SupernovaEntitlementRecord
import com.zalvorio.app.billing.supernova.SupernovaEntitlementStore
import com.zalvorio.app.click
import com.zalvorio.app.content
import com.zalvorio.app.data.local.LocalJournalStore
import com.zalvorio.app.descendants
import com.zalvorio.app.entry
import com.zalvorio.app.idleUntil
import com.zalvorio.app.resetSupernova
import com.zalvorio.app.texts
import com.zalvorio.stubs.LicensingService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetSupernova()

    @After
    fun tearDown() {
        System.clearProperty(BASE_URL)
    }

    private fun open(): View = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().content

    private fun string(id: Int) = context.getString(id)

    /**
     * single fails the test when no field, or more than one, has this hint.
     */
    private fun View.fill(hint: Int, text: String) =
        descendants().filterIsInstance<EditText>().single { it.hint == string(hint) }.setText(text)

    @Test
    fun licenceThatIsNotValidlySignedLeavesThePlanFree() {
        val root = open()
        assertTrue(root.texts().containsAll(listOf(string(R.string.pro_status_free), string(R.string.uptodown_license_ready))))
        // The payload is JSON encoded as URL-safe Base64 without padding or line breaks. The key
        // is MTL1, the payload and the signature joined by dots.
        val payload = android.util.Base64.encodeToString(
            """{"packageName":"com.zalvorio.app","flavor":"uptodown","plan":"PRO","expiresAtMillis":9999999999999}""".toByteArray(),
            android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING,
        )
        // Every byte of this signature is 1, so it is not a valid signature for the payload, and
        // the plan stays free with the invalid message.
        val signature = android.util.Base64.encodeToString(ByteArray(512) { 1 }, android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP)
        root.fill(R.string.uptodown_license_hint, "MTL1.$payload.$signature")
        root.click(string(R.string.uptodown_license_activate_button))
        assertTrue(root.texts().containsAll(listOf(string(R.string.pro_status_free), string(R.string.uptodown_license_invalid))))

        root.click(string(R.string.pro_restore_button))
        // Restoring sets the licence status back to the ready message.
        assertTrue(root.texts().contains(string(R.string.uptodown_license_ready)))
    }

    @Test
    fun planShowsAnUnreadableLicenceAsAnErrorAndASubscriptionAsPro() {
        val root = open()
        // A key whose parts cannot be read gives the error status, not the invalid one.
        root.fill(R.string.uptodown_license_hint, "MTL1.a.a")
        root.click(string(R.string.uptodown_license_activate_button))
        assertTrue(root.texts().containsAll(listOf(string(R.string.pro_status_error), string(R.string.uptodown_license_error))))

        SupernovaEntitlementStore(context).write(SupernovaEntitlementRecord("a@b.co", true, null, System.currentTimeMillis()))
        resetSupernova()
        val texts = open().texts()
        // An active record without a plan, read by a freshly opened screen, shows Pro as active,
        // the linked message and the e-mail.
        assertTrue(texts.containsAll(listOf(string(R.string.pro_status_active), string(R.string.supernova_active), "a@b.co")))
    }

    @Test
    fun blankFieldsCallNothing() {
        val root = open()
        root.fill(R.string.uptodown_license_hint, "   ")
        root.click(string(R.string.uptodown_license_activate_button))
        assertEquals(string(R.string.uptodown_license_empty), ShadowToast.getTextOfLatestToast())
        root.click(string(R.string.supernova_verify_button))
        assertEquals(string(R.string.supernova_email_empty), ShadowToast.getTextOfLatestToast())
        // The state is still the one from start: no check was asked for.
        assertTrue(root.texts().contains(string(R.string.uptodown_license_ready)))
        // lastEnteredEmail stays null, so the blank e-mail was never stored.
        assertNull(SupernovaEntitlementManager.getInstance(context).lastEnteredEmail)
    }

    @Test
    fun simpleModeMakesInsightsShowOneSentence() {
        LocalJournalStore(context).apply { repeat(3) { add(entry(it, 1, 4, 4, 4)) } }
        // Three low-mood days give a streak insight for the insights screen to summarise. The
        // settings screen has one Switch, the simple-mode one.
        open().descendants().filterIsInstance<Switch>().single().performClick()
        assertTrue(SimpleModePrefs.isEnabled(context))

        val texts = Robolectric.buildActivity(InsightsActivity::class.java).setup().get().content.texts()
        val streak = context.getString(R.string.insight_low_mood_streak, 3)
        assertTrue(texts.contains("${string(R.string.simple_mode_summary_intro)} $streak"))
        // Simple mode shows the intro with the insight sentence and drops the heatmap legend.
        assertFalse(texts.contains(string(R.string.heatmap_legend)))
    }

    @Test
    fun linkingAtTheStandInFindsNoSubscription() {
        // Port 0 lets the system pick a free port. The finally block stops the server even when an
        // assertion fails.
        val server = LicensingService.start(0)
        try {
            System.setProperty(BASE_URL, "http://127.0.0.1:${server.address.port}")
            val root = open()
            root.fill(R.string.supernova_email_hint, " Someone@Example.org ")
            root.click(string(R.string.supernova_verify_button))
            // The checking message shows at once, and idleUntil then runs until the stub's answer
            // turns it into supernova_inactive.
            assertTrue(root.texts().contains(string(R.string.supernova_checking)))
            idleUntil { root.texts().contains(string(R.string.supernova_inactive)) }
            // The e-mail is shown trimmed and lower-cased. The stub never grants a subscription,
            // so the plan stays free.
            assertTrue(root.texts().containsAll(listOf(string(R.string.pro_status_free), "someone@example.org")))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun malformedEmailRecheckAndUnlinkEachShowTheirMessage() {
        val root = open()
        root.fill(R.string.supernova_email_hint, "not-an-email")
        root.click(string(R.string.supernova_verify_button))
        // Refused at once, before any request.
        assertTrue(root.texts().contains(string(R.string.supernova_email_invalid)))
        root.click(string(R.string.supernova_unlink_button))
        assertTrue(root.texts().containsAll(listOf(string(R.string.supernova_unlinked), string(R.string.supernova_not_linked))))
        root.click(string(R.string.supernova_recheck_button))
        // The recheck shows the invalid-e-mail message again.
        assertTrue(root.texts().contains(string(R.string.supernova_email_invalid)))
    }

    private companion object {
        /**
         * This is the same property that the stub's run instructions name.
         */
        const val BASE_URL = "zalvorio.supernova.baseUrl"
    }
}
