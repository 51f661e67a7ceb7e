/*
 * Builds an Activity's screens in code from view factories that share one look. dp turns
 * density-independent sizes into pixels, and color turns colour resource ids into colour ints.
 * rounded combines both into the translucent rounded backgrounds that card, actionButton and
 * inputField reuse. A screen calls screenFrame, sets the returned root as its content view, then
 * adds title, text, card and button views to the returned column.
 */
package com.zalvorio.app.presentation

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zalvorio.app.R

/**
 * The product is truncated, not rounded: 15 at a density of 2.625 gives 39.375, and so 39 pixels.
 */
fun Activity.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/**
 * Any failure in getColor, such as an unknown id, yields white instead of an exception.
 */
fun Activity.color(id: Int): Int = runCatching { resources.getColor(id, theme) }.getOrDefault(Color.WHITE)

// The fill colour is drawn with a fixed alpha of 205.
fun Activity.rounded(fill: Int, stroke: Int, radiusDp: Int, strokeDp: Int): GradientDrawable = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE
    cornerRadius = dp(radiusDp).toFloat()
    // fill and stroke are resource ids resolved through color. Only the fill's red, green and blue
    // are kept, and its own alpha is replaced.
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
    background = rounded(R.color.mt_surface, if (warm) R.color.mt_warm else R.color.mt_cyan, 20, 1)
    addView(TextView(this@card).apply {
        text = title
        textSize = 18f
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(color(if (warm) R.color.mt_warm else R.color.mt_cyan))
    })
    // A null, empty or whitespace-only body leaves the card with just its title.
    if (!body.isNullOrBlank()) addView(bodyText(body))
    // Gives 8dp above and below, with zero side margins.
    layoutParams = matchWrap().withMargins(dp(8), dp(8))
}

fun matchWrap(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(
    LinearLayout.LayoutParams.MATCH_PARENT,
    LinearLayout.LayoutParams.WRAP_CONTENT
)

/**
 * Values are taken as pixels, so callers pass dp results. Left and right are overwritten with
 * zero, and the same params object is returned for chaining.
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
    background = null
    setPadding(0, dp(4), 0, dp(12))
    setOnClickListener { onClick() }
}

/**
 * A filled button in the style of the Pro lock card's; warm for the main action of a card.
 */
fun Activity.actionButton(text: String, warm: Boolean = false, onClick: () -> Unit): Button = Button(this).apply {
    this.text = text
    textSize = 15f
    isAllCaps = false
    typeface = Typeface.DEFAULT_BOLD
    setTextColor(color(R.color.mt_background))
    // The stroke stays cyan even on the warm variant.
    background = rounded(if (warm) R.color.mt_warm else R.color.mt_cyan, R.color.mt_cyan, 18, 1)
    // Fixed 48dp height, with a 10dp top margin and no bottom margin.
    layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(48)).withMargins(dp(10))
    setOnClickListener { onClick() }
}

/**
 * A text field on the surface colour, with its hint in the muted colour.
 */
fun Activity.inputField(hint: String): EditText = EditText(this).apply {
    this.hint = hint
    setTextColor(color(R.color.mt_text))
    setHintTextColor(color(R.color.mt_muted))
    background = rounded(R.color.mt_surface_alt, R.color.mt_cyan, 14, 1)
    setPadding(dp(12), dp(10), dp(12), dp(10))
    layoutParams = matchWrap().withMargins(dp(8))
}

/**
 * The frame every screen shares: the background colour and image behind a scrolling column.
 * Returns the root to set as content view and the column that the screen fills.
 */
fun Activity.screenFrame(): Pair<View, LinearLayout> {
    val root = FrameLayout(this).apply {
        setBackgroundColor(color(R.color.mt_background))
    }
    root.addView(
        ImageView(this).apply {
            setImageResource(R.drawable.zalvorio_background)
            scaleType = ImageView.ScaleType.CENTER_CROP
            // At 0.42 alpha, the image lets the background colour set on root show through.
            alpha = 0.42f
            contentDescription = null
        },
        FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT),
    )

    // isFillViewport stretches the column to at least the screen height when its content is
    // shorter.
    val scrollView = ScrollView(this).apply { isFillViewport = true }
    val content = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(24), dp(18), dp(32))
    }
    // A ScrollView takes one direct child, so every view of the screen goes into content, not into
    // scrollView.
    scrollView.addView(content)
    root.addView(scrollView)
    return root to content
}
