/*
 * Builds the settings screen in code around a ZalvoRioEntitlementRepository that this activity
 * creates and releases. The licence and e-mail buttons hand text to the repository. The repository
 * reports each EntitlementState to the listener registered in onCreate, and render writes the
 * plan, the message and the linked e-mail. Views are built before observe and start, and onDestroy
 * undoes these two in reverse order. The simple mode switch writes to SimpleModePrefs directly,
 * outside the repository.
 */
package com.zalvorio.app.presentation

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.zalvorio.app.R
import com.zalvorio.app.billing.BillingMessage
import com.zalvorio.app.billing.EntitlementState
import com.zalvorio.app.billing.PlanType
import com.zalvorio.app.billing.ZalvoRioEntitlementRepository

/**
 * The plan and its last billing message, the licence, the subscription e-mail and simple mode.
 * This build has no store purchase and no QA controls.
 */
class SettingsActivity : Activity() {
    private lateinit var entitlementRepository: ZalvoRioEntitlementRepository
    private lateinit var planText: TextView
    private lateinit var messageText: TextView
    private lateinit var linkedEmailText: TextView
    private lateinit var licenseInput: EditText
    private lateinit var emailInput: EditText
    /** As on InsightsActivity, the state may arrive off the main thread. */
    private val entitlementListener: (EntitlementState) -> Unit = { entitlement ->
        runOnUiThread { render(entitlement) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new repository for each activity instance, released again in onDestroy.
        entitlementRepository = ZalvoRioEntitlementRepository(this)
        // Must come before observe and start: render writes to lateinit views, and reading one
        // before buildContent assigns it throws.
        setContentView(buildContent())
        // The listener is attached before start, so any state that start reports has a receiver.
        entitlementRepository.observe(entitlementListener)
        entitlementRepository.start()
    }

    override fun onDestroy() {
        // Removed before end, the reverse of observe then start in onCreate.
        entitlementRepository.remove(entitlementListener)
        entitlementRepository.end()
        super.onDestroy()
    }

    private fun buildContent(): View {
        val (root, content) = screenFrame()
        content.addView(backButton { finish() })
        content.addView(title(getString(R.string.settings_screen_title)))

        planText = bodyText("")
        messageText = small("")
        content.addView(card(getString(R.string.pro_title), null, true).apply {
            addView(planText)
            addView(messageText)
        })

        licenseInput = inputField(getString(R.string.uptodown_license_hint))
        // The hint string also serves as the card title.
        content.addView(card(getString(R.string.uptodown_license_hint), getString(R.string.uptodown_license_explanation)).apply {
            addView(licenseInput)
            addView(actionButton(getString(R.string.uptodown_license_activate_button), warm = true) {
                // Only blank text is refused. Other text goes to activateLicense as typed,
                // surrounding spaces included.
                ifFilled(licenseInput, R.string.uptodown_license_empty) { entitlementRepository.activateLicense(it) }
            })
            // Takes no input; the result arrives through the listener like every other state.
            addView(actionButton(getString(R.string.pro_restore_button)) { entitlementRepository.restore() })
        })

        emailInput = inputField(getString(R.string.supernova_email_hint)).apply {
            // Prefilled from the repository's last input e-mail, or empty when it has none.
            setText(entitlementRepository.supernovaInputEmail.orEmpty())
        }
        linkedEmailText = small("")
        content.addView(card(getString(R.string.supernova_title), getString(R.string.supernova_body)).apply {
            addView(emailInput)
            addView(linkedEmailText)
            addView(actionButton(getString(R.string.supernova_verify_button), warm = true) {
                ifFilled(emailInput, R.string.supernova_email_empty) { entitlementRepository.linkSupernovaEmail(it) }
            })
            // Neither recheck nor unlink reads the input field.
            addView(actionButton(getString(R.string.supernova_recheck_button)) { entitlementRepository.refreshSupernova() })
            addView(actionButton(getString(R.string.supernova_unlink_button)) { entitlementRepository.unlinkSupernova() })
        })

        content.addView(card(getString(R.string.simple_mode), getString(R.string.simple_mode_body)).apply {
            addView(Switch(this@SettingsActivity).apply {
                text = getString(R.string.simple_mode_toggle_label)
                setTextColor(color(R.color.mt_text))
                // Set before the listener is attached, so showing the stored value does not write
                // it back.
                isChecked = SimpleModePrefs.isEnabled(this@SettingsActivity)
                // Each toggle is written at once; nothing on this screen reads the value again.
                setOnCheckedChangeListener { _, enabled -> SimpleModePrefs.setEnabled(this@SettingsActivity, enabled) }
            })
        })
        return root
    }

    /** Calls [action] with the field's text, or shows [emptyMessage] and calls nothing when it is blank. */
    private fun ifFilled(field: EditText, emptyMessage: Int, action: (String) -> Unit) {
        // Passed on unchanged; trimming, if any, is left to the receiver.
        val text = field.text.toString()
        if (text.isBlank()) {
            Toast.makeText(this, getString(emptyMessage), Toast.LENGTH_SHORT).show()
        } else {
            action(text)
        }
    }

    private fun render(state: EntitlementState) {
        // Each of the four plan types has its own status string.
        planText.text = getString(
            when (state.planType) {
                PlanType.PRO -> R.string.pro_status_active
                PlanType.FREE -> R.string.pro_status_free
                PlanType.UNKNOWN -> R.string.pro_status_checking
                PlanType.ERROR -> R.string.pro_status_error
            },
        )
        messageText.text = getString(messageRes(state.message))
        // Read from the repository at render time, not from the state. Null, as after unlinking,
        // shows the not-linked text.
        linkedEmailText.text = entitlementRepository.supernovaLinkedEmail ?: getString(R.string.supernova_not_linked)
    }

    /**
     * The exhaustive when makes a new BillingMessage fail to compile until it is mapped here.
     */
    private fun messageRes(message: BillingMessage): Int = when (message) {
        BillingMessage.CHECKING -> R.string.pro_store_checking
        BillingMessage.FREE_READY -> R.string.pro_body
        BillingMessage.PRO_ACTIVE -> R.string.pro_all_features_unlocked
        BillingMessage.QA_PRO_DEBUG_ACTIVE -> R.string.pro_qa_debug_active
        BillingMessage.UPTODOWN_QA_SHORT_CODE_ACTIVE -> R.string.uptodown_qa_short_code_active
        BillingMessage.UPTODOWN_QA_SHORT_CODE_INVALID -> R.string.uptodown_qa_short_code_invalid
        BillingMessage.PRODUCTS_READY -> R.string.pro_products_ready
        BillingMessage.PRODUCTS_NOT_CONFIGURED -> R.string.pro_products_not_configured
        BillingMessage.UPTODOWN_FREE_ONLY -> R.string.pro_uptodown_free_only
        BillingMessage.LICENSE_READY -> R.string.uptodown_license_ready
        BillingMessage.LICENSE_VALID -> R.string.uptodown_license_valid
        BillingMessage.LICENSE_INVALID -> R.string.uptodown_license_invalid
        BillingMessage.LICENSE_EXPIRED -> R.string.uptodown_license_expired
        BillingMessage.LICENSE_ERROR -> R.string.uptodown_license_error
        BillingMessage.SUPERNOVA_CHECKING -> R.string.supernova_checking
        BillingMessage.SUPERNOVA_ACTIVE -> R.string.supernova_active
        BillingMessage.SUPERNOVA_INACTIVE -> R.string.supernova_inactive
        BillingMessage.SUPERNOVA_EMAIL_INVALID -> R.string.supernova_email_invalid
        BillingMessage.SUPERNOVA_OFFLINE -> R.string.supernova_offline
        BillingMessage.SUPERNOVA_ERROR -> R.string.supernova_error
        BillingMessage.SUPERNOVA_UNLINKED -> R.string.supernova_unlinked
        // Purchase, restore and QA messages still need a string here, even though nothing on this
        // screen starts them.
        BillingMessage.STORE_NOT_AVAILABLE -> R.string.pro_store_not_available
        BillingMessage.PURCHASE_STARTED -> R.string.pro_purchase_started
        BillingMessage.PURCHASE_PENDING -> R.string.pro_purchase_pending
        BillingMessage.PURCHASE_COMPLETED -> R.string.pro_purchase_completed
        BillingMessage.PURCHASE_CANCELLED -> R.string.pro_purchase_cancelled
        BillingMessage.PURCHASE_ERROR -> R.string.pro_purchase_error
        BillingMessage.RESTORE_COMPLETED -> R.string.pro_restore_completed
        BillingMessage.RESTORE_NOT_FOUND -> R.string.pro_restore_not_found
        BillingMessage.RESTORE_ERROR -> R.string.pro_restore_error
    }
}
