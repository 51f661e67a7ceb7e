package com.zalvorio.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalvorio.app.billing.supernova.SupernovaEntitlementManager
import com.zalvorio.app.domain.ZalvoRioEntry
import org.robolectric.Shadows.shadowOf

/** An entry [daysAgo] days before now, at [hour] o'clock local time. */
fun entry(daysAgo: Int, mood: Int, energy: Int, rest: Int, focus: Int, text: String = "day $daysAgo", hour: Int = 12): ZalvoRioEntry {
    val time = java.util.Calendar.getInstance().apply {
        add(java.util.Calendar.DAY_OF_YEAR, -daysAgo)
        set(java.util.Calendar.HOUR_OF_DAY, hour)
        set(java.util.Calendar.MINUTE, 0)
    }
    return ZalvoRioEntry(time.timeInMillis, text, mood, energy, rest, focus)
}

/** The manager is an app-wide singleton; each test starts with a new one on its own context. */
fun resetSupernova() {
    SupernovaEntitlementManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

fun View.descendants(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).descendants() } else emptyList()

fun View.texts(): List<String> = descendants().filterIsInstance<TextView>().map { it.text.toString() }

fun View.textView(text: String): TextView = descendants().filterIsInstance<TextView>().first { it.text.toString() == text }

fun View.click(text: String) = check(textView(text).performClick())

/** Runs what the background executor posted to the main looper until [done] holds. */
fun idleUntil(done: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(25)
    }
    throw AssertionError("condition not met in time")
}

val android.app.Activity.content: View get() = findViewById<View>(android.R.id.content)!!
