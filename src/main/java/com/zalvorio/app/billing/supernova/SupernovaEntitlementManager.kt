package com.zalvorio.app.billing.supernova

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zalvorio.app.core.ZalvoRioLog
import java.util.concurrent.Executors

/**
 * Coordinates Supernova subscription verification for the whole app.
 *
 * The subscription email is stored encrypted and only ever logged in redacted form.
 *
 * Every verification runs on a single shared background executor, and the verify-then-persist
 * section is one step on that executor, so two verifications can never interleave. Results are
 * delivered back on the main thread.
 */
class SupernovaEntitlementManager private constructor(context: Context) {

    private val appContext = context.applicationContext
    private val store = SupernovaEntitlementStore(appContext)
    private val verifier = SupernovaSubscriptionVerifier(System.getProperty("zalvorio.supernova.baseUrl") ?: SupernovaSubscriptionVerifier.DEFAULT_BASE_URL)
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var cached: SupernovaEntitlementRecord? = store.read()

    val isPro: Boolean
        get() = cached?.active == true

    val linkedEmail: String?
        get() = cached?.email

    val product: String?
        get() = cached?.product

    val lastCheckedAtMillis: Long?
        get() = cached?.checkedAtMillis

    /**
     * The linked e-mail, or else the last e-mail the user entered. The entered e-mail is kept
     * outside the encrypted record, which only exists once an e-mail has been verified.
     */
    val lastEnteredEmail: String?
        get() = cached?.email ?: pendingPrefs().getString(KEY_PENDING_EMAIL, null)

    /** Manual lookup of a user-entered e-mail. Syntax is checked before anything is sent. */
    fun linkEmail(email: String, onResult: (SupernovaVerification) -> Unit) {
        val normalized = SupernovaSubscriptionVerifier.normalizeEmail(email)
        if (!SupernovaSubscriptionVerifier.isPlausibleEmail(normalized)) {
            // A mistyped address is the user's typo, not a network or server problem.
            ZalvoRioLog.w(LOG_AREA, "Rejected malformed email before any request")
            onResult(SupernovaVerification.Error(SupernovaErrorReason.INVALID_EMAIL))
            return
        }
        pendingPrefs().edit().putString(KEY_PENDING_EMAIL, normalized).apply()
        enqueue("manual", onResult) { normalized }
    }

    /**
     * Immediate revalidation of the linked subscriber e-mail. Reports [SupernovaErrorReason.INVALID_EMAIL]
     * when nothing is linked.
     */
    fun refreshNow(onResult: (SupernovaVerification) -> Unit) {
        val record = cached ?: run {
            onResult(SupernovaVerification.Error(SupernovaErrorReason.INVALID_EMAIL))
            return
        }
        enqueue("forced", onResult) { record.email }
    }

    /**
     * Revalidates the linked e-mail when the cached entitlement is older than the revalidation
     * interval. Does nothing when no e-mail is linked or the entitlement is still fresh.
     */
    fun refreshIfDue(onResult: (SupernovaVerification) -> Unit) {
        cached ?: return ZalvoRioLog.d(LOG_AREA, "No linked email, nothing to revalidate")
        enqueue("revalidation", onResult) {
            val record = cached ?: return@enqueue null
            if (!SupernovaEntitlementStore.isRevalidationDue(record, System.currentTimeMillis())) {
                ZalvoRioLog.d(LOG_AREA, "Cached entitlement still fresh, skipping revalidation")
                return@enqueue null
            }
            record.email
        }
    }

    /** Drops the linked e-mail and its entitlement. */
    fun unlink() {
        ZalvoRioLog.i(LOG_AREA, "Unlinking ${ZalvoRioLog.redactEmail(cached?.email)}")
        cached = null
        store.clear()
        pendingPrefs().edit().remove(KEY_PENDING_EMAIL).apply()
    }

    /**
     * @param resolveEmail evaluated on the background executor; returning null (or throwing) skips
     * the job. Verification and the persistence it triggers run as one step of that same executor,
     * so concurrent triggers can never interleave.
     */
    private fun enqueue(
        trigger: String,
        onResult: (SupernovaVerification) -> Unit,
        resolveEmail: () -> String?
    ) {
        executor.execute {
            val email = try {
                resolveEmail()
            } catch (t: Throwable) {
                null
            } ?: return@execute
            val redacted = ZalvoRioLog.redactEmail(email)
            ZalvoRioLog.i(LOG_AREA, "Verifying $redacted ($trigger)")
            // Anything thrown by the verifier is reported as an ordinary error outcome on the
            // callback instead of escaping the executor.
            val outcome = try {
                verifier.verify(email)
            } catch (t: Throwable) {
                ZalvoRioLog.e(LOG_AREA, "Verification crashed for $redacted", t)
                SupernovaVerification.Error(SupernovaErrorReason.UNKNOWN, t.message)
            }
            applyResult(email, redacted, outcome)
            mainHandler.post { onResult(outcome) }
        }
    }

    /**
     * Persists the outcome. Active/inactive persists the verified e-mail and status; errors leave
     * the stored entitlement unchanged.
     */
    private fun applyResult(email: String, redacted: String, outcome: SupernovaVerification) {
        when (outcome) {
            is SupernovaVerification.Active -> {
                ZalvoRioLog.i(LOG_AREA, "$redacted is active (product=${outcome.product ?: "unspecified"})")
                persist(
                    SupernovaEntitlementRecord(
                        email = email,
                        active = true,
                        product = outcome.product,
                        checkedAtMillis = System.currentTimeMillis()
                    )
                )
            }
            is SupernovaVerification.Inactive -> {
                ZalvoRioLog.i(LOG_AREA, "$redacted has no active subscription")
                persist(
                    SupernovaEntitlementRecord(
                        email = email,
                        active = false,
                        product = null,
                        checkedAtMillis = System.currentTimeMillis()
                    )
                )
            }
            is SupernovaVerification.Error ->
                ZalvoRioLog.w(LOG_AREA, "Could not verify $redacted: ${outcome.reason}" +
                    (outcome.detail?.let { " ($it)" } ?: ""))
        }
    }

    private fun persist(record: SupernovaEntitlementRecord) {
        cached = record
        store.write(record)
    }

    private fun pendingPrefs() =
        appContext.getSharedPreferences(PENDING_PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val LOG_AREA = "Supernova"
        private const val PENDING_PREFS_NAME = "zalvorio_supernova_input"
        private const val KEY_PENDING_EMAIL = "pending_email"

        @Volatile
        private var instance: SupernovaEntitlementManager? = null

        // One daemon background thread, so never more than one verification at a time.
        private val executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "zalvorio-supernova").apply { isDaemon = true }
        }

        fun getInstance(context: Context): SupernovaEntitlementManager {
            return instance ?: synchronized(this) {
                instance ?: SupernovaEntitlementManager(context).also { instance = it }
            }
        }
    }
}
