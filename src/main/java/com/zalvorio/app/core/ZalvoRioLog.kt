package com.zalvorio.app.core

import android.util.Log

/**
 * One log tag for the app, with the area in front of each message. E-mails are only ever logged
 * through [redactEmail].
 */
object ZalvoRioLog {
    private const val TAG = "ZalvoRio"

    fun d(area: String, message: String) {
        Log.d(TAG, "[$area] $message")
    }

    fun i(area: String, message: String) {
        Log.i(TAG, "[$area] $message")
    }

    fun w(area: String, message: String, throwable: Throwable? = null) {
        Log.w(TAG, "[$area] $message", throwable)
    }

    fun e(area: String, message: String, throwable: Throwable?) {
        Log.e(TAG, "[$area] $message", throwable)
    }

    /** Keeps the first character and the domain, e.g. "j***@example.com"; null gives "<none>". */
    fun redactEmail(email: String?): String {
        if (email.isNullOrBlank()) return "<none>"
        val at = email.indexOf('@')
        return if (at <= 0) "***" else email.first() + "***" + email.substring(at)
    }
}
