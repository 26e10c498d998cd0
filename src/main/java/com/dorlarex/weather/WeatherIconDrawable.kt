package com.dorlarex.weather

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import com.dorlarex.weather.core.Wmo

/**
 * A [WeatherIcons] glyph in one colour: the main path stroked [strokePx] wide with round ends,
 * the second layer filled. The 24-unit grid is fitted, centred, into the bounds.
 */
class WeatherIconDrawable(
    private val glyph: Pair<Path, Path?>,
    private val sizePx: Int,
    private val colour: Int,
    private val strokePx: Float,
) : Drawable() {

    constructor(icon: Wmo.Icon, sizePx: Int, colour: Int, strokePx: Float) :
        this(WeatherIcons.paths(icon), sizePx, colour, strokePx)

    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        color = colour
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = colour }

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (b.isEmpty) return
        val scale = minOf(b.width(), b.height()) / 24f
        canvas.save()
        canvas.translate(b.exactCenterX() - 12f * scale, b.exactCenterY() - 12f * scale)
        canvas.scale(scale, scale)
        // Drawn in grid units, so the pixel width is divided by the scale.
        stroke.strokeWidth = strokePx / scale
        canvas.drawPath(glyph.first, stroke)
        glyph.second?.let { canvas.drawPath(it, fill) }
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) {
        val a = Color.alpha(colour) * alpha / 255
        stroke.alpha = a; fill.alpha = a
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        stroke.colorFilter = colorFilter; fill.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth() = sizePx
    override fun getIntrinsicHeight() = sizePx
}
