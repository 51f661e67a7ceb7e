/*
 * Persists one simple-mode flag in private SharedPreferences, read with false as its default.
 */
package com.zalvorio.app.presentation

import android.content.Context

object SimpleModePrefs {
    private const val PREFS_NAME = "zalvorio_simple_mode"
    private const val KEY_ENABLED = "simple_mode_enabled_v1"

    fun isEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, false)
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()
    }
}
