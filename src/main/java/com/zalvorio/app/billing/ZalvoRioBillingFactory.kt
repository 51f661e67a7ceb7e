/*
 * Picks the billing gateway at runtime by reflection, falling back to the disabled gateway when
 * that class cannot be loaded, constructed or cast.
 */
package com.zalvorio.app.billing

import android.content.Context

object ZalvoRioBillingFactory {

    fun create(context: Context): ZalvoRioBillingGateway {
        return runCatching {
            val gatewayClass = Class.forName("com.zalvorio.app.billing.uptodown.UptodownLicenseGateway")
            gatewayClass
                .getConstructor(Context::class.java)
                .newInstance(context.applicationContext) as ZalvoRioBillingGateway
        }.getOrNull() ?: DisabledBillingGateway()
    }
}
