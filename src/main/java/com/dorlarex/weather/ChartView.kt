/*
 * Shows the hourly chart as a View: the accessibility text is built once from the fixed hours, and
 * each draw shifts the canvas into the padded area and hands its size to Chart.
 */
package com.dorlarex.weather

import android.content.Context
import android.graphics.Canvas
import android.view.View
import com.dorlarex.ui.Palette
import com.dorlarex.weather.core.Hour
import com.dorlarex.weather.core.Units
import java.time.ZoneId
import kotlin.math.max

/** Hourly chart as a [View]; a thin wrapper over [Chart]. */
class ChartView(ctx: Context, private val hours: List<Hour>, private val units: Units, private val zone: ZoneId) : View(ctx) {

  init {
    contentDescription = Chart.describe(hours, units, zone)
  }

  override fun onDraw(c: Canvas) {
    val m = resources.displayMetrics
    val save = c.save()
    c.translate(paddingLeft.toFloat(), paddingTop.toFloat())
    // Chart draws from the origin of the translated canvas, so the size excludes padding; the text
    // size is 15dp times the font scale, never shrunk, so scale 0.85 still gives 15dp.
    Chart.draw(
      c,
      width - paddingLeft - paddingRight,
      height - paddingTop - paddingBottom,
      hours, units, zone, Palette.INK, Palette.PAPER, m.density,
      15f * m.density * max(1f, resources.configuration.fontScale),
    )
    // Undoes the translate so the rest of the view hierarchy draws unshifted.
    c.restoreToCount(save)
  }
}
