package com.zalvorio.app.presentation

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.zalvorio.app.R

/**
 * Truncates toward zero. For example, 15 at density 2.625 gives 39.375 px, which becomes 39.
 */
fun Activity.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/**
 * Any lookup failure, such as an unknown id, yields white instead of throwing.
 */
fun Activity.color(id: Int): Int = runCatching { resources.getColor(id, theme) }.getOrDefault(Color.WHITE)

// The fill colour is drawn with a fixed alpha of 205.
fun Activity.rounded(fill: Int, stroke: Int, radiusDp: Int, strokeDp: Int): GradientDrawable = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE
    cornerRadius = dp(radiusDp).toFloat()
    // fill is a resource id. Its resolved alpha is discarded, so 205/255 gives about 80% opacity.
    color(fill).let { setColor(Color.argb(205, Color.red(it), Color.green(it), Color.blue(it))) }
    setStroke(dp(strokeDp), color(stroke))
}

fun Activity.title(text: String): TextView = TextView(this).apply {
    this.text = text
    textSize = 34f
    typeface = Typeface.DEFAULT_BOLD
    gravity = Gravity.CENTER
    setTextColor(color(R.color.mt_cyan))
    setPadding(0, dp(8), 0, dp(4))
}

fun Activity.section(text: String): TextView = TextView(this).apply {
    this.text = text
    textSize = 22f
    typeface = Typeface.DEFAULT_BOLD
    setTextColor(color(R.color.mt_warm))
    setPadding(0, dp(20), 0, dp(8))
}

fun Activity.bodyText(text: String): TextView = TextView(this).apply {
    this.text = text
    textSize = 16f
    setTextColor(color(R.color.mt_text))
    setLineSpacing(dp(2).toFloat(), 1f)
    setPadding(0, dp(4), 0, dp(8))
}

fun Activity.small(text: String): TextView = TextView(this).apply {
    this.text = text
    textSize = 14f
    setTextColor(color(R.color.mt_muted))
    setPadding(0, dp(4), 0, dp(8))
}

fun Activity.card(title: String, body: String?, warm: Boolean = false): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(dp(16), dp(15), dp(16), dp(15))
    // rounded takes colour resource ids, not colour ints.
    background = rounded(R.color.mt_surface, if (warm) R.color.mt_warm else R.color.mt_cyan, 20, 1)
    addView(TextView(this@card).apply {
        text = title
        textSize = 18f
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(color(if (warm) R.color.mt_warm else R.color.mt_cyan))
    })
    // A null or blank body leaves a card with only its title.
    if (!body.isNullOrBlank()) addView(bodyText(body))
    layoutParams = matchWrap().withMargins(dp(8), dp(8))
}

fun matchWrap(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(
    LinearLayout.LayoutParams.MATCH_PARENT,
    LinearLayout.LayoutParams.WRAP_CONTENT
)

/**
 * Mutates and returns the same params. Left and right margins are always zero.
 */
fun LinearLayout.LayoutParams.withMargins(top: Int = 0, bottom: Int = 0): LinearLayout.LayoutParams = apply {
    setMargins(0, top, 0, bottom)
}

fun Activity.backButton(onClick: () -> Unit): Button = Button(this).apply {
    text = getString(R.string.back_button)
    textSize = 14f
    isAllCaps = false
    typeface = Typeface.DEFAULT_BOLD
    setTextColor(color(R.color.mt_cyan))
    // Clearing the background leaves a text-only button.
    background = null
    setPadding(0, dp(4), 0, dp(12))
    setOnClickListener { onClick() }
}
