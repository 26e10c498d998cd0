package com.dorlarex.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.cos
import kotlin.math.sin

/** A stroked [Icon] drawn on a 24-unit grid scaled to the bounds; [sizePx] is its intrinsic size. */
class IconDrawable(icon: Icon, private val sizePx: Int, colour: Int) : Drawable() {
    private val path = glyph(icon)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = colour
    }

    fun recolor(colour: Int) {
        paint.color = colour
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        val save = canvas.save()
        canvas.translate(b.left.toFloat(), b.top.toFloat())
        canvas.scale(b.width() / 24f, b.height() / 24f)
        canvas.drawPath(path, paint)
        canvas.restoreToCount(save)
    }

    override fun getIntrinsicWidth(): Int = sizePx
    override fun getIntrinsicHeight(): Int = sizePx

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    private companion object {
        fun glyph(icon: Icon): Path = Path().apply {
            when (icon) {
                Icon.CHECK -> { moveTo(5f, 12.5f); lineTo(10f, 17.5f); lineTo(19f, 7f) }
                Icon.CHEVRON_DOWN -> { moveTo(6f, 9f); lineTo(12f, 15f); lineTo(18f, 9f) }
                Icon.NEXT -> { moveTo(9f, 5f); lineTo(16f, 12f); lineTo(9f, 19f) }
                Icon.PREVIOUS -> { moveTo(15f, 5f); lineTo(8f, 12f); lineTo(15f, 19f) }
                Icon.INFO -> {
                    addCircle(12f, 12f, 9f, Path.Direction.CW)
                    moveTo(12f, 11f); lineTo(12f, 16.5f)
                    // A stroked tiny circle makes the dot.
                    addCircle(12f, 7.6f, 0.3f, Path.Direction.CW)
                }
                Icon.REFRESH -> {
                    // Clockwise from 40° round to 330°, ending up and to the right at (18.5, 8.25),
                    // where an open corner points along the arc's direction.
                    addArc(RectF(4.5f, 4.5f, 19.5f, 19.5f), 40f, 290f)
                    moveTo(18.5f, 3.5f); lineTo(18.5f, 8.25f); lineTo(13.75f, 8.25f)
                }
                Icon.SETTINGS -> {
                    addCircle(12f, 12f, 3f, Path.Direction.CW)
                    addCircle(12f, 12f, 6.5f, Path.Direction.CW)
                    for (i in 0 until 8) {
                        val a = Math.toRadians(i * 45.0)
                        moveTo(12f + 6.5f * cos(a).toFloat(), 12f + 6.5f * sin(a).toFloat())
                        lineTo(12f + 9.5f * cos(a).toFloat(), 12f + 9.5f * sin(a).toFloat())
                    }
                }
            }
        }
    }
}
