package com.zalvorio.app.billing.supernova

import android.content.Context
import com.zalvorio.app.core.ZalvoRioLog
import com.zalvorio.app.data.local.LocalJournalCipher
import org.json.JSONObject

/**
 * Encrypted, app-private persistence for the linked subscriber e-mail and its last-known entitlement.
 *
 * The whole record is one encrypted value under a single key, and any decrypt or parse failure is
 * treated as "not linked" instead of as an error.
 */
class SupernovaEntitlementStore(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val cipher = LocalJournalCipher()

    fun read(): SupernovaEntitlementRecord? {
        val stored = prefs.getString(KEY_RECORD, null) ?: return null
        return runCatching {
            val json = JSONObject(cipher.decrypt(stored))
            SupernovaEntitlementRecord(
                email = json.getString(FIELD_EMAIL),
                active = json.getBoolean(FIELD_ACTIVE),
                product = json.optString(FIELD_PRODUCT).takeIf { it.isNotBlank() },
                checkedAtMillis = json.getLong(FIELD_CHECKED_AT)
            )
        }.getOrElse {
            // Unreadable record: behave as unlinked and drop the blob rather than surfacing a
            // parse failure to the user.
            ZalvoRioLog.w(LOG_AREA, "Stored entitlement unreadable, clearing it", it)
            clear()
            null
        }
    }

    fun write(record: SupernovaEntitlementRecord): Boolean {
        return runCatching {
            val json = JSONObject()
                .put(FIELD_EMAIL, record.email)
                .put(FIELD_ACTIVE, record.active)
                .put(FIELD_PRODUCT, record.product.orEmpty())
                .put(FIELD_CHECKED_AT, record.checkedAtMillis)
            prefs.edit().putString(KEY_RECORD, cipher.encrypt(json.toString())).apply()
        }.onFailure {
            ZalvoRioLog.e(LOG_AREA, "Could not persist entitlement for ${ZalvoRioLog.redactEmail(record.email)}", it)
        }.isSuccess
    }

    fun clear() {
        prefs.edit().remove(KEY_RECORD).apply()
    }

    companion object {
        private const val LOG_AREA = "SupernovaStore"
        private const val PREFS_NAME = "zalvorio_supernova_entitlement"
        private const val KEY_RECORD = "entitlement_secure_v1"
        private const val FIELD_EMAIL = "email"
        private const val FIELD_ACTIVE = "active"
        private const val FIELD_PRODUCT = "product"
        private const val FIELD_CHECKED_AT = "checkedAt"

        /** How long a cached entitlement is trusted before the app re-asks the service. */
        const val REVALIDATION_INTERVAL_MILLIS: Long = 24 * 60 * 60 * 1000

        /**
         * True when a linked entitlement exists and is due for background revalidation. A future
         * checkedAt (clock moved backwards) is treated as due.
         */
        fun isRevalidationDue(record: SupernovaEntitlementRecord?, now: Long): Boolean {
            record ?: return false
            if (now < record.checkedAtMillis) return true
            return now - record.checkedAtMillis >= REVALIDATION_INTERVAL_MILLIS
        }
    }
}
