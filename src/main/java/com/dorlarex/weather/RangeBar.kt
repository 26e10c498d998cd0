/*
 * Draws a 1dp track across the view's mid-height between paddings, then, only when both lo and hi
 * are set, marks their span scaled into min..max as a rounded bar, or a dot when the span is
 * narrow.
 */
package com.dorlarex.weather

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.dorlarex.ui.Palette

/**
 * Thin track across the cell spanning [min]..[max], with the [lo]..[hi]
 * sub-range filled in.
 */
class RangeBar(
    ctx: Context,
    private val lo: Int?,
    private val hi: Int?,
    private val min: Int,
    private val max: Int,
) : View(ctx) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Palette.INK
        style = Paint.Style.FILL
    }
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Palette.INK
        style = Paint.Style.STROKE
        strokeWidth = resources.displayMetrics.density
    }

    init {
        // Excluded from accessibility; the view draws no text.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(c: Canvas) {
        val d = resources.displayMetrics.density
        val l = paddingLeft.toFloat()
        val r = (width - paddingRight).toFloat()
        val y = height / 2f
        c.drawLine(l, y, r, y, track)
        val lo = lo
        val hi = hi
        if (lo == null || hi == null) return
        // Clamped to at least 1 so min == max cannot divide by zero; with min 0 and max 20, a
        // value of 5 lands a quarter across.
        val span = Math.max(1, max - min).toFloat()
        fun xAt(v: Int) = l + (r - l) * ((v - min) / span)
        // Ordered so lo and hi may arrive swapped.
        val x1 = xAt(Math.min(lo, hi))
        val x2 = xAt(Math.max(lo, hi))
        val dot = 3.5f * d
        // With dot at 3.5dp, any span under 7dp becomes a circle of radius 4.5dp.
        if (x2 - x1 < dot * 2) {
            // Narrow range: a dot, not a sliver.
            c.drawCircle((x1 + x2) / 2, y, dot + d, paint)
        } else {
            c.drawRoundRect(RectF(x1, y - dot, x2, y + dot), dot, dot, paint)
        }
    }
}
