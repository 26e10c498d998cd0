package com.dorlarex.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max
import kotlin.math.roundToInt

/** Sizes, layout params and the basic views, all built in code in ink on paper. */
object Ui {
    fun dp(ctx: Context, dp: Float): Int = dpf(ctx, dp).roundToInt()

    fun dpf(ctx: Context, dp: Float): Float = dp * ctx.resources.displayMetrics.density

    /** [dp] grown with the font scale (never shrunk), for heights and widths that hold text. */
    fun dpText(ctx: Context, dp: Float): Int = (dpf(ctx, dp) * max(1f, fontScale(ctx))).roundToInt()

    fun fontScale(ctx: Context): Float = ctx.resources.configuration.fontScale

    /** Full width, taking the rest of a column's height. */
    fun fill(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)

    fun matchWrap(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    /** A share [w] of a row's width. */
    fun weighted(w: Float = 1f): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w)

    fun vertical(ctx: Context): LinearLayout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    fun horizontal(ctx: Context): LinearLayout = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }

    /** A full-width 1dp ink rule. */
    fun hairline(ctx: Context): View = View(ctx).apply {
        setBackgroundColor(Palette.INK)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, max(1, dp(ctx, 1f)))
    }

    fun text(ctx: Context, s: CharSequence, sp: Float, weight: Int = 400, colour: Int = Palette.INK): TextView =
        TextView(ctx).apply { style(this, s, sp, weight, colour) }

    /** Text with tabular figures, so numbers line up. */
    fun digits(ctx: Context, s: CharSequence, sp: Float, weight: Int = 400): TextView =
        text(ctx, s, sp, weight).apply { fontFeatureSettings = "tnum" }

    /**
     * A [primary] button is filled with ink, any other is outlined; a disabled one is drawn in
     * [Palette.DISABLED] and ignores taps. Its params are wrap wide and [height] (scaled with the
     * text) tall, for callers to edit.
     */
    fun button(
        ctx: Context,
        label: String,
        primary: Boolean,
        icon: Icon? = null,
        height: Float = 48f,
        textSp: Float = 17f,
        enabled: Boolean = true,
        onTap: () -> Unit,
    ): Button {
        val ink = if (enabled) Palette.INK else Palette.DISABLED
        val fg = if (primary) Palette.PAPER else ink
        // No default style: no platform background, caps or minimum sizes.
        return Button(ctx, null, 0, 0).apply {
            style(this, label, textSp, 600, fg)
            gravity = Gravity.CENTER
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(ctx, 16f), 0, dp(ctx, 16f), 0)
            background = if (primary) rounded(ctx, ink, null, 10f) else rounded(ctx, Palette.PAPER, ink, 10f)
            if (icon != null) {
                val s = dp(ctx, 20f)
                setCompoundDrawablesRelative(IconDrawable(icon, s, fg).apply { setBounds(0, 0, s, s) }, null, null, null)
                compoundDrawablePadding = dp(ctx, 8f)
            }
            isEnabled = enabled
            isFocusable = true
            setOnClickListener { if (isEnabled) onTap() }
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpText(ctx, height))
        }
    }

    fun rounded(ctx: Context, fill: Int, stroke: Int?, radiusDp: Float, strokeDp: Float = 1.5f): Drawable =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dpf(ctx, radiusDp)
            if (stroke != null) setStroke(max(1, dp(ctx, strokeDp)), stroke)
        }

    /** Pads [view] by the system bars, on top of its own padding, each time the insets change. */
    fun insetForSystemBars(view: View) {
        val l = view.paddingLeft; val t = view.paddingTop
        val r = view.paddingRight; val b = view.paddingBottom
        view.setOnApplyWindowInsetsListener { v, insets ->
            val bars = insets.getInsets(WindowInsets.Type.systemBars())
            v.setPadding(l + bars.left, t + bars.top, r + bars.right, b + bars.bottom)
            WindowInsets.CONSUMED
        }
        view.requestApplyInsets()
    }

    /**
     * Gives [view] the focus, in touch mode too, so no child takes the page keys and they reach
     * the activity's onKeyDown.
     */
    fun holdKeyFocus(view: View) {
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.defaultFocusHighlightEnabled = false
        view.requestFocus()
    }

    private fun style(t: TextView, s: CharSequence, sp: Float, weight: Int, colour: Int) {
        t.text = s
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        t.setTextColor(colour)
        t.typeface = Typeface.create(Typeface.DEFAULT, weight, false)
    }
}
