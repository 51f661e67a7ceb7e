package com.zalvorio.app.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.zalvorio.app.billing.supernova.SupernovaEntitlementManager
import com.zalvorio.app.billing.supernova.SupernovaErrorReason
import com.zalvorio.app.billing.supernova.SupernovaVerification
import com.zalvorio.app.core.ZalvoRioLog

class ZalvoRioEntitlementRepository(context: Context) {

    private val prefs = context.getSharedPreferences("zalvorio_entitlement_cache", Context.MODE_PRIVATE)
    private val gateway = ZalvoRioBillingFactory.create(context)
    private val supernova: SupernovaEntitlementManager =
        SupernovaEntitlementManager.getInstance(context)
    private val listeners = mutableSetOf<(EntitlementState) -> Unit>()
    /** Last plan reported by the billing gateway. */
    private var storePlan = PlanType.UNKNOWN

    /**
     * Must stay below the supernova property, since initializers run in declaration order. A Pro
     * state Supernova already holds shows as Pro before any gateway result arrives.
     */
    private var currentState: EntitlementState = withSupernovaOverlay(EntitlementState())

    /** The email a Supernova subscription is linked to, if any. */
    val supernovaLinkedEmail: String? get() = supernova.linkedEmail
    /** The email activation was last attempted with (linked or not). */
    val supernovaInputEmail: String? get() = supernova.lastEnteredEmail
    /** True when a Supernova subscription currently grants the Pro entitlement. */
    val supernovaActive: Boolean get() = supernova.isPro

    fun observe(listener: (EntitlementState) -> Unit) {
        listeners += listener
        // A new listener gets the current state at once, so it never waits for the next change.
        listener(currentState)
    }

    fun remove(listener: (EntitlementState) -> Unit) {
        listeners -= listener
    }

    fun start() {
        gateway.start(::applyStoreState)
        // Revalidate the Supernova subscription in the background.
        supernova.refreshIfDue { onSupernovaResult(it, announce = false) }
    }

    fun queryProducts() {
        gateway.queryProducts(::applyStoreState)
    }

    fun purchase(activity: Activity, productId: String) {
        // The pending state is shown before the purchase flow starts. The gateway callback later
        // replaces it through applyStoreState.
        publish(currentState.copy(status = BillingStatus.PURCHASE_PENDING, message = BillingMessage.PURCHASE_STARTED))
        gateway.launchPurchase(activity, productId, ::applyStoreState)
    }

    fun restore() {
        publish(currentState.copy(status = BillingStatus.CHECKING, message = BillingMessage.CHECKING))
        gateway.restore(::applyStoreState)
    }

    fun activateLicense(licenseText: String) {
        publish(currentState.copy(status = BillingStatus.CHECKING, message = BillingMessage.CHECKING))
        gateway.activateLicense(licenseText, ::applyStoreState)
    }

    fun activateQaShortCode(shortCode: String) {
        publish(currentState.copy(status = BillingStatus.CHECKING, message = BillingMessage.CHECKING))
        gateway.activateQaShortCode(shortCode, ::applyStoreState)
    }

    /**
     * Link a Supernova subscription via its activation e-mail. The result is
     * announced to the UI as soon as it arrives.
     */
    fun linkSupernovaEmail(email: String) {
        publish(currentState.copy(status = BillingStatus.CHECKING, message = BillingMessage.SUPERNOVA_CHECKING))
        supernova.linkEmail(email) { onSupernovaResult(it, announce = true) }
    }

    /** Re-check the linked Supernova subscription now. */
    fun refreshSupernova() {
        publish(currentState.copy(status = BillingStatus.CHECKING, message = BillingMessage.SUPERNOVA_CHECKING))
        supernova.refreshNow { onSupernovaResult(it, announce = true) }
    }

    fun unlinkSupernova() {
        supernova.unlink()
        // Falls back to the last store plan. If the store has not reported yet (UNKNOWN), it shows
        // FREE rather than an undecided plan.
        val restored = if (storePlan == PlanType.UNKNOWN) PlanType.FREE else storePlan
        publish(
            currentState.copy(
                planType = restored,
                status = if (restored == PlanType.PRO) BillingStatus.PRO_ACTIVE else BillingStatus.READY,
                message = BillingMessage.SUPERNOVA_UNLINKED,
            )
        )
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        gateway.handleActivityResult(requestCode, resultCode, data, ::applyStoreState)
    }

    fun end() {
        gateway.end()
    }

    fun enableQaProDebug() {
        // Intentionally a no-op.
    }

    /**
     * Applies a gateway result. It first passes through the rule that keeps an
     * earlier Pro plan, then the Supernova overlay decides the final plan.
     */
    private fun applyStoreState(state: EntitlementState) {
        // A products-only result (PRODUCTS_READY or PRODUCTS_NOT_CONFIGURED) reporting FREE after
        // the store said PRO is treated as Pro. Any other FREE result downgrades.
        val resolved = if (
            storePlan == PlanType.PRO &&
            state.planType == PlanType.FREE &&
            (
                state.message == BillingMessage.PRODUCTS_READY ||
                    state.message == BillingMessage.PRODUCTS_NOT_CONFIGURED
                )
        ) {
            // A products-only result must not show an earlier Pro plan as
            // free: keep Pro.
            state.copy(planType = PlanType.PRO, status = BillingStatus.PRO_ACTIVE, message = BillingMessage.PRO_ACTIVE)
        } else {
            state
        }
        // Only persist the plan while store billing is available.
        if (gateway.isStoreBillingAvailable) {
            // The cached plan and timestamp change only when store billing is available. Otherwise
            // the last confirmed values stay.
            prefs.edit()
                .putString(KEY_LAST_CONFIRMED_PLAN, resolved.planType.name)
                .putLong(KEY_LAST_CHECKED_AT, System.currentTimeMillis())
                .apply()
        }
        // Records the store-side plan before the overlay, so a Supernova grant never ends up in
        // storePlan. unlinkSupernova relies on this.
        storePlan = resolved.planType
        publish(withSupernovaOverlay(resolved))
    }

    /**
     * Applies a Supernova verification result. A background check only touches
     * the UI when the Pro state changes; a user-triggered check always announces
     * its result. Pro is kept while either Supernova or the store grants it.
     */
    private fun onSupernovaResult(result: SupernovaVerification, announce: Boolean) {
        val active = supernova.isPro
        // Compared against the published state. A background check that leaves Pro unchanged
        // publishes nothing, not even its message.
        if (!announce && active == currentState.isPro) {
            // Routine background re-check confirmed the state: no UI churn.
            ZalvoRioLog.d(LOG_AREA, "Background revalidation confirmed the current plan")
            return
        }
        val message = messageFor(result)
        val grantsPro = active || storePlan == PlanType.PRO
        // Example: Supernova inactive and storePlan UNKNOWN keeps the current planType. With
        // storePlan FREE, the plan becomes FREE.
        val resolvedPlan = when {
            grantsPro -> PlanType.PRO
            storePlan != PlanType.UNKNOWN -> storePlan
            else -> currentState.planType
        }
        ZalvoRioLog.i(
            LOG_AREA,
            "Supernova result applied: message=$message plan=$resolvedPlan storePlan=$storePlan"
        )
        publish(
            currentState.copy(
                planType = resolvedPlan,
                status = if (grantsPro) BillingStatus.PRO_ACTIVE else BillingStatus.READY,
                message = message,
            )
        )
    }

    private fun messageFor(result: SupernovaVerification): BillingMessage = when (result) {
        is SupernovaVerification.Active -> BillingMessage.SUPERNOVA_ACTIVE
        is SupernovaVerification.Inactive -> BillingMessage.SUPERNOVA_INACTIVE
        is SupernovaVerification.Error -> when (result.reason) {
            SupernovaErrorReason.INVALID_EMAIL -> BillingMessage.SUPERNOVA_EMAIL_INVALID
            // A lost connection and a timeout show the same message.
            SupernovaErrorReason.NO_CONNECTION,
            SupernovaErrorReason.TIMEOUT -> BillingMessage.SUPERNOVA_OFFLINE
            else -> BillingMessage.SUPERNOVA_ERROR
        }
    }

    /**
     * Merges the Supernova entitlement over a store result: an active
     * subscription yields the PRO_ACTIVE / SUPERNOVA_ACTIVE state; a store-Pro
     * state is left unchanged.
     */
    private fun withSupernovaOverlay(state: EntitlementState): EntitlementState {
        // The overlay only upgrades: it never turns a Pro state into anything else, and an
        // inactive Supernova leaves the state untouched.
        if (!supernova.isPro || state.planType == PlanType.PRO) return state
        return state.copy(
            planType = PlanType.PRO,
            status = BillingStatus.PRO_ACTIVE,
            message = BillingMessage.SUPERNOVA_ACTIVE,
        )
    }

    private fun publish(state: EntitlementState) {
        currentState = state
        // Every listener receives the same state object in set order. currentState is updated
        // first, so listeners that read it see the new value.
        listeners.forEach { it(state) }
    }

    companion object {
        private const val KEY_LAST_CONFIRMED_PLAN = "last_confirmed_plan"
        private const val KEY_LAST_CHECKED_AT = "last_checked_at"
        private const val LOG_AREA = "Entitlement"
    }
}
