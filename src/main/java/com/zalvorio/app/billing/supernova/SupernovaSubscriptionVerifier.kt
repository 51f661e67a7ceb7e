package com.zalvorio.app.billing.supernova

import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Remote verifier that asks the licensing service whether an email still has an active
 * subscription.
 *
 * It performs a plain `GET /check/<url-encoded email>` and parses one JSON object. Transport
 * and parse failures are folded into [SupernovaVerification.Error].
 *
 *     GET <baseUrl>/check/<url-encoded email>
 *       2xx  { "active": true/false, "product": "..." }
 *       404  -> [SupernovaVerification.Inactive]
 *
 * Pure `java.net`. The I/O is blocking, so it must be invoked off the main thread.
 *
 * @param baseUrl override the service root.
 * @param connectTimeoutMillis TCP-connect + TLS-handshake ceiling.
 * @param readTimeoutMillis socket-read ceiling.
 */
class SupernovaSubscriptionVerifier(
    private val baseUrl: String = DEFAULT_BASE_URL,
    private val connectTimeoutMillis: Int = DEFAULT_CONNECT_TIMEOUT_MILLIS,
    private val readTimeoutMillis: Int = DEFAULT_READ_TIMEOUT_MILLIS,
) {

    /** Checks whether [email] has an active subscription. Blocking; call off Main. */
    fun verify(email: String): SupernovaVerification {
        val normalized = normalizeEmail(email)
        if (!isPlausibleEmail(normalized)) {
            return SupernovaVerification.Error(SupernovaErrorReason.INVALID_EMAIL)
        }

        // Declared outside try so finally can disconnect even when the request fails.
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL("$baseUrl/check/${URLEncoder.encode(normalized, "UTF-8")}")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = connectTimeoutMillis
                readTimeout = readTimeoutMillis
                // The status is fetched from the service each time, never served from the HTTP
                // cache.
                useCaches = false
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", USER_AGENT)
            }

            // Reading the code sends the request. 404 is mapped before any body is read, so its
            // error body is never parsed.
            val code = connection.responseCode
            when {
                code == HttpURLConnection.HTTP_NOT_FOUND -> SupernovaVerification.Inactive
                code in 200..299 -> parseResponse(readBody(connection.inputStream))
                else -> SupernovaVerification.Error(SupernovaErrorReason.SERVER, "HTTP $code")
            }
        } catch (e: SocketTimeoutException) {
            SupernovaVerification.Error(SupernovaErrorReason.TIMEOUT, e.message)
        } catch (e: UnknownHostException) {
            SupernovaVerification.Error(SupernovaErrorReason.NO_CONNECTION, e.message)
        } catch (e: IOException) {
            SupernovaVerification.Error(SupernovaErrorReason.NO_CONNECTION, e.message)
        } catch (e: Exception) {
            SupernovaVerification.Error(SupernovaErrorReason.UNKNOWN, e.message)
        } finally {
            // A failing disconnect must not replace the result.
            runCatching { connection?.disconnect() }
        }
    }

    private fun readBody(stream: InputStream): String {
        val buffer = ByteArray(4096)
        val out = StringBuilder()
        var total = 0
        stream.use { input ->
            while (true) {
                val n = input.read(buffer)
                if (n <= 0) break
                total += n
                // The bytes read so far are still returned and parsed, so a body over 64 KiB
                // usually ends as MALFORMED_RESPONSE.
                if (total > MAX_BODY_BYTES) break // bound a hostile/oversized response
                out.append(String(buffer, 0, n, StandardCharsets.UTF_8))
            }
        }
        return out.toString()
    }

    companion object {
        /** Default licensing endpoint. */
        const val DEFAULT_BASE_URL = "https://api.licensing-service.example"
        const val DEFAULT_CONNECT_TIMEOUT_MILLIS = 8_000
        const val DEFAULT_READ_TIMEOUT_MILLIS = 8_000

        private const val USER_AGENT = "ZalvoRio-Android"
        // Cap defends against a runaway body.
        private const val MAX_BODY_BYTES = 64 * 1024

        /** Trims + lowercases an email. */
        fun normalizeEmail(email: String): String = email.trim().lowercase(Locale.ROOT)

        /** Pragmatic sanity gate (not full RFC validation) — rejects obviously-not-an-email input. */
        fun isPlausibleEmail(email: String): Boolean {
            if (email.isEmpty() || email.length > 254) return false
            if (email.any { it.isWhitespace() }) return false
            val at = email.indexOf('@')
            // Exactly one '@', and it is not the first character.
            if (at <= 0 || at != email.lastIndexOf('@')) return false
            val domain = email.substring(at + 1)
            // The shortest accepted domain is three characters with a dot, as in "b.c".
            if (domain.length < 3 || !domain.contains('.')) return false
            if (domain.startsWith('.') || domain.endsWith('.')) return false
            return true
        }

        /**
         * Parses the service's `{ "active": Boolean, "product": String? }` body. A blank body,
         * a missing `active` or unparsable JSON is MALFORMED.
         */
        fun parseResponse(body: String): SupernovaVerification {
            if (body.isBlank()) {
                return SupernovaVerification.Error(
                    SupernovaErrorReason.MALFORMED_RESPONSE,
                    "empty body",
                )
            }
            return runCatching {
                val json = JSONObject(body)
                if (!json.has("active")) {
                    // runCatching is inline, so this return leaves parseResponse directly and the
                    // getOrElse below never sees it.
                    return SupernovaVerification.Error(
                        SupernovaErrorReason.MALFORMED_RESPONSE,
                        "missing 'active'",
                    )
                }
                // A value that is neither a boolean nor the string "true" counts as false, so it
                // gives Inactive rather than MALFORMED_RESPONSE.
                val active = json.optBoolean("active", false)
                if (active) {
                    // A missing or blank product gives Active(null).
                    val product = json.optString("product").takeIf { it.isNotBlank() }
                    SupernovaVerification.Active(product)
                } else {
                    SupernovaVerification.Inactive
                }
            }.getOrElse { e ->
                SupernovaVerification.Error(SupernovaErrorReason.MALFORMED_RESPONSE, e.message)
            }
        }
    }
}
