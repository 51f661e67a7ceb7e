/*
 * Checks license text shaped as PREFIX, then a payload and a signature joined by dots. It
 * base64url-decodes both parts and verifies a SHA256withRSA signature over the raw payload bytes
 * with the embedded public key. Only then does it parse the payload JSON and check package,
 * flavor, plan and expiry in that order. A wrong shape, failed signature or field mismatch gives
 * INVALID. Any exception, such as bad base64 or malformed JSON, is turned into ERROR by getOrElse.
 */
package com.zalvorio.app.billing.uptodown

import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

class UptodownLicenseVerifier(
    private val expectedPackageName: String
) {
    fun verify(licenseText: String): UptodownLicenseResult {
        if (licenseText.isBlank()) {
            return UptodownLicenseResult(UptodownLicenseStatus.FREE)
        }

        return runCatching {
            // Expected format: MTL1.<base64url payload>.<base64url signature>
            val parts = licenseText.trim().split(".")
            // runCatching is inline, so this return leaves verify itself with INVALID rather than
            // passing through getOrElse.
            if (parts.size != 3 || parts[0] != PREFIX) {
                return UptodownLicenseResult(UptodownLicenseStatus.INVALID)
            }

            val payloadBytes = decodeUrl(parts[1])
            val signatureBytes = decodeUrl(parts[2])
            // The signature is checked before any JSON is read, so an unsigned or altered payload
            // never reaches the field checks.
            if (!verifySignature(payloadBytes, signatureBytes)) {
                return UptodownLicenseResult(UptodownLicenseStatus.INVALID)
            }

            val payload = JSONObject(String(payloadBytes, StandardCharsets.UTF_8))
            // optString yields an empty string for a missing key, so an absent flavor, packageName
            // or plan fails its comparison and gives INVALID.
            val flavor = payload.optString("flavor")
            val packageName = payload.optString("packageName")
            val plan = payload.optString("plan")
            // A missing expiry defaults to 0, which is always at or before now, so such a license
            // reports EXPIRED rather than INVALID.
            val expiresAtMillis = payload.optLong("expiresAtMillis", 0L)
            val now = System.currentTimeMillis()

            // The first failing branch decides the verdict: a license for another package that has
            // also expired reports INVALID.
            when {
                packageName != expectedPackageName ->
                    UptodownLicenseResult(UptodownLicenseStatus.INVALID)
                flavor != "uptodown" ->
                    UptodownLicenseResult(UptodownLicenseStatus.INVALID)
                plan != "PRO" ->
                    UptodownLicenseResult(UptodownLicenseStatus.INVALID)
                // Expiry is exclusive: with expiresAtMillis 1000 and now 1000 the result is
                // already EXPIRED.
                expiresAtMillis <= now ->
                    UptodownLicenseResult(UptodownLicenseStatus.EXPIRED)
                else ->
                    UptodownLicenseResult(
                        status = UptodownLicenseStatus.PRO_VALID,
                        licenseId = payload.optString("licenseId"),
                        expiresAtMillis = expiresAtMillis
                    )
            }
        }.getOrElse {
            // The gateway reacts to ERROR by deleting the stored license and reporting
            // PlanType.ERROR.
            UptodownLicenseResult(UptodownLicenseStatus.ERROR)
        }
    }

    private fun verifySignature(payload: ByteArray, signatureBytes: ByteArray): Boolean {
        // The key is decoded and rebuilt on every call; a failure here throws and becomes ERROR.
        val publicKeySpec = X509EncodedKeySpec(Base64.decode(PUBLIC_KEY_DER_BASE64, Base64.DEFAULT))
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(publicKeySpec)
        val signature = Signature.getInstance("SHA256withRSA")
        signature.initVerify(publicKey)
        signature.update(payload)
        return signature.verify(signatureBytes)
    }

    private fun decodeUrl(value: String): ByteArray {
        // Uses the URL-safe alphabet with '-' and '_', needs no '=' padding and expects no line
        // breaks; malformed input throws and becomes ERROR.
        return Base64.decode(value, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    companion object {
        private const val PREFIX = "MTL1"
        private const val PUBLIC_KEY_DER_BASE64 =
            "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAwilyA4puNWzqvdTiiGMysHppRwIoIZRWnthTxkgAIOZcAuTta9s0/hdCpenddOsYqmsAIx4mqsaYRUaRAnaXr7NPCiB2/sm6/mAwP5SACH4YOkEyBdb/NQZZOoDONQILxgPIyCiesIZHWoH70cYnbmoU0r9CTY/GhLNWqWqh994KK6se5XUBA/weSRfFGvwWrtotCV74n4zn/Ah2oap6QOKhROeIcYteWs4iEB4U+fAfQ3Mt/OiEm16/9k2tVHB/eCPheztN0KxVrxVm1nEweFSN49LVhNWCEaL6PlepUMkHNMEK/TfWMZ5+MFDaZjsKQDC+nUWvRhxAmnYUmMEXU8ezCm1LxK06kOG/BI9yWE54ibZrRK/yvlN5G2QgZAxEgN3gO5luGhTRm//KkjpxJH0K9comfYUeIulJmepsONNUfVvGNQauOxIC9NNN6JPoUtS0GJPIUam9HTjPE+eCN199VYrAFxRq/aWq4w7tqQOfwIB6fHqyZqJga7N5IL29oEWNP2VJvPINv2XidFsFM29N34zvx3JOYTpttB2vcCoCcG1eQjikwYg2yuWyeYa/MsiWc+tI268VHS+5QVrx50jQtypk7vekaG4t0yJ2Av2LCc6ATDIF40UWzqB2bxPHYnOLqki15nYreGpAyW0+dzk8a12E5DMmfjt+kZlTTdUCAwEAAQ=="
    }
}
