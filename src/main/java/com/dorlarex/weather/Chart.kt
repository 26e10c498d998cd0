package com.dorlarex.weather

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface
import com.dorlarex.weather.core.Forecast
import com.dorlarex.weather.core.Hour
import com.dorlarex.weather.core.Outlook
import com.dorlarex.weather.core.Times
import com.dorlarex.weather.core.Units
import java.time.Instant
import java.time.ZoneId
import kotlin.math.max
import kotlin.math.min

/**
 * Hourly strip chart, drawn onto a provided [Canvas].
 *
 * Two stacked plots: temperature on top, precipitation chance below, with
 * the hour axis and night bands underneath. Lines and labels take [ink];
 * value labels get a halo in [paper], or are knocked out of the canvas when
 * [paper] is null.
 */
object Chart {
  fun draw(
    c: Canvas, w: Int, h: Int, hours: List<Hour>, units: Units,
    zone: ZoneId, ink: Int, paper: Int?, density: Float, textPx: Float,
  ) {
    if (hours.isEmpty() || w <= 0 || h <= 0) return
    val big =
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ink
        textSize = textPx
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
      }
    val ylabel =
      Paint(big).apply {
        typeface = Typeface.DEFAULT
        textAlign = Paint.Align.RIGHT
      }
    // Halo behind value labels: paper-coloured, or cleared to transparent
    // when there is no paper colour.
    val halo =
      Paint(big).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f * density
        strokeJoin = Paint.Join.ROUND
        if (paper != null) color = paper
        else xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
      }

    val stroke =
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ink
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
      }
    val axis =
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ink
        style = Paint.Style.STROKE
        strokeWidth = 1.2f * density
      }
    val dash =
      Paint(axis).apply {
        strokeWidth = 1f * density
        pathEffect = DashPathEffect(floatArrayOf(2f * density, 5f * density), 0f)
      }
    val dot =
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ink
        style = Paint.Style.FILL
      }

    // Y-axis ticks on "nice" degree values of the displayed temperatures;
    // no known temperature means no ticks.
    val shown = hours.map { units.degrees(it.temp) }
    val raw = shown.filterNotNull()
    val ticks = if (raw.isEmpty()) emptyList() else Outlook.ticks(raw.min(), raw.max())
    val chance = Outlook.chance(hours)
    val plots = chance is Outlook.Chance.Plot
    val labels = ticks.map { "${it}°" } + if (plots) listOf("100%") else emptyList()
    // The left margin fits the widest axis label.
    val ylab = labels.maxOfOrNull { ylabel.measureText(it) } ?: 0f
    val pad = ylab + 8f * density

    // Layout, top to bottom: temperature plot, precipitation band (only
    // when chance is plotted), hour axis, night row.
    val gap = textPx * 1.5f
    val base = h - 1.6f * textPx - gap
    // The band gets at least 3.2 text heights, or 28% of the space above the axis if that is
    // larger. With textPx 30 and h 600, base is 507, so the band is max(96, 465 × 0.28) = 130.2.
    val precip = if (plots) maxOf(3.2f * textPx, (base - 1.4f * textPx) * 0.28f) else 0f
    val precipTop = base - precip
    val top = gap + 2f * density
    val tempBase = (if (plots) precipTop - textPx * 1.2f else base) - textPx * 1.2f
    // Nothing is drawn when there is no vertical room left for the temperature plot.
    if (tempBase <= top) return

    val t0 = hours.first().time
    // Adding one hour gives the last hour its own slot, so n hourly entries span n slots. With
    // three hours at 0, 1 h and 2 h, the span is 3 h.
    val t1 = hours.last().time + Forecast.HOUR_MS
    val span = (t1 - t0).toFloat()
    val left = pad
    val width = (w - pad).toFloat()
    // Each hour is centred in its own one-hour slot.
    fun xAt(t: Long) = left + width * ((t - t0 + 1_800_000) / span)

    // The lowest tick maps to tempBase and the highest to top.
    fun yAt(lo: Int, hi: Int, v: Int) = tempBase - (tempBase - top) * (v - lo) / (hi - lo)
    // Boxes of value labels already drawn, so later ones can avoid them.
    val noted = mutableListOf<RectF>()
    fun free(r: RectF) = noted.none { RectF.intersects(it, r) }

    // Temperature axis, drawn only when there is something to point at.
    if (ticks.isNotEmpty()) {
      val lo = ticks.first()
      val hi = ticks.last()
      for (v in ticks) {
        val y = yAt(lo, hi, v)
        c.drawLine(pad, y, w.toFloat(), y, dash)
        c.drawText("${v}°", pad - 6f * density, y + textPx * 0.35f, ylabel)
      }
      c.drawText(units.temp.label, pad - 6f * density, 1.1f * textPx, ylabel)

      // Temp curve, broken where a value is missing or hours are more than
      // one hour apart.
      val curve = Path()
      var last = Long.MIN_VALUE
      var drawing = false
      for ((i, h) in hours.withIndex()) {
        val v = shown[i]
        // A missing value, or a jump of more than one hour, ends the current run. The next known
        // value then starts a new run with moveTo instead of joining it with a line.
        if (v == null || (drawing && h.time - last > Forecast.HOUR_MS)) {
          drawing = false
          if (v == null) continue
        }
        val x = xAt(h.time)
        val y = yAt(lo, hi, v)
        if (!drawing) {
          curve.moveTo(x, y)
          drawing = true
        } else curve.lineTo(x, y)
        last = h.time
      }
      c.drawPath(curve, stroke)
      // High above its dot, low below; the low is skipped when it equals the high.
      val ex = Outlook.extremes(hours, units)
      if (ex != null) {
        val (high, low) = ex
        for ((point, above) in listOf(high to true, low to false)) {
          // The identity check picks out the low entry. The low is skipped only when its degree
          // value equals the high's.
          if (point === low && low.second == high.second) continue
          val tx = xAt(point.first.time)
          val py = yAt(lo, hi, point.second)
          c.drawCircle(tx, py, 3f * density, dot)
          val s = "${point.second}°"
          val y = if (above) py - textPx * 0.6f else py + textPx * 1.25f
          val r = box(big, s, tx, y, pad, w)
          // The label must stay below the canvas top and above the precipitation band, or above
          // the axis when there is no band. It must also not overlap an earlier label.
          if (!(r.top < 0f) && !(r.bottom > (if (plots) precipTop else base)) && free(r)) {
            noted.add(r)
            label(c, s, r.centerX(), y, big, halo)
          }
        }
      }
    }

    // Precipitation chance as bars on a 0–100% band.
    if (plots) {
      val rule = precipTop + textPx * 0.35f
      c.drawText("100%", pad - 6f * density, rule, ylabel)
      c.drawText("0%", pad - 6f * density, base, ylabel)
      c.drawLine(pad, precipTop, w.toFloat(), precipTop, dash)
      val barW = width * (Forecast.HOUR_MS / span)
      for (h in hours) {
        // Missing or under 1% draws no bar.
        val p = h.chance ?: continue
        if (p < 1) continue
        val bw = barW * 0.62f
        c.drawRect(
          RectF(xAt(h.time) - bw / 2f, base - (p / 100.0).toFloat() * precip, xAt(h.time) + bw / 2f, base),
          axis,
        )
      }
      // Label the peak chance above its bar, unless it reaches into the
      // temperature plot or collides with another label.
      val plot = chance as Outlook.Chance.Plot
      // This requires maxAt to equal the time of one of the hours, because first throws when none
      // matches.
      val peak = hours.first { it.time == plot.maxAt }
      val y = base - precip * (plot.max / 100f) - textPx * 0.35f
      val s = "${plot.max}%"
      val r = box(big, s, xAt(peak.time), y, pad, w)
      // The peak label is dropped if its box would reach up into the temperature plot.
      if (r.top >= tempBase && free(r)) {
        noted.add(r)
        label(c, s, r.centerX(), y, big, halo)
      }
    }

    // Time axis
    c.drawLine(pad, base, w.toFloat(), base, axis)
    // Label every 3rd hour, or every 6th if a label does not fit in three hours.
    val longest = hours.maxOf { big.measureText(Times.hour(it.time, zone)) }
    // This is the pixel width of three hours. With 24 hours across 480 px, it is 60 px.
    val slot = 10_800_000 / span * width
    val period = if (longest + 10f * density <= slot) 3 else 6
    fun zonedAt(t: Long) = Instant.ofEpochMilli(t).atZone(zone)
    val nightPaint = Paint(big).apply { typeface = Typeface.DEFAULT; textSize = 0.9f * textPx }
    // Starting far to the left lets the first label always pass the crowding check.
    var lastRight = -1e9f
    for (hour in hours) {
      val wall = zonedAt(hour.time)
      // Only local whole hours that are a multiple of the period get a tick and label.
      if (wall.minute != 0 || wall.hour % period != 0) continue
      val x = xAt(hour.time)
      c.drawLine(x, base, x, base + 4f * density, axis)
      val s = Times.hour(hour.time, zone)
      val ly = base + gap - textPx * 0.3f
      val r = box(big, s, x, ly, pad, w)
      // Skip a label that would crowd the previous one.
      if (r.left < 6f * density + lastRight) continue
      c.drawText(s, r.centerX(), ly, big)
      lastRight = r.right
    }
    // Night bands span from the start hour's slot to the end of the last
    // hour before the end, clipped to the chart.
    val seg = 1_800_000 / span * width
    val y = base + gap + textPx * 0.35f
    for ((start, end) in Outlook.nights(hours)) {
      val l = max(pad, xAt(start) - seg + 2f * density)
      // The end is exclusive, so the band stops at the right edge of the slot for the hour before
      // it.
      val r = min(w.toFloat(), xAt(end - Forecast.HOUR_MS) + seg - 2f * density)
      // Bands narrower than 4 dp after clipping are not drawn.
      if (r - l < 4f * density) continue
      c.drawLine(l, y, r, y, stroke)
      c.drawLine(l, y - 5f * density, l, y + 1f * density, axis)
      c.drawLine(r, y - 5f * density, r, y + 1f * density, axis)
      if (r - l <= nightPaint.measureText("Night") + 16f * density) continue
      val cx = (l + r) / 2f
      val ny = y + 1.05f * textPx
      // Should not render below the bottom edge if the font is large.
      if (ny <= h) c.drawText("Night", cx, ny, nightPaint)
    }
  }

  /** Bounds of a centred label, kept horizontally inside the plot area. */
  private fun box(p: Paint, s: String, x: Float, baseline: Float, left: Float, w: Int): RectF {
    // coerceIn requires left + half to be no more than w - half, so the label must fit within the
    // plot width.
    val half = p.measureText(s) / 2f + 2f
    val cx = x.coerceIn(left + half, w - half)
    // The box reaches one text size above the baseline and a quarter below it for descenders.
    return RectF(cx - half, baseline - p.textSize, cx + half, baseline + p.textSize * 0.25f)
  }

  private fun label(c: Canvas, s: String, cx: Float, baseline: Float, text: Paint, halo: Paint) {
    // The halo is drawn first so the text lands on top of it.
    c.drawText(s, cx, baseline, halo)
    c.drawText(s, cx, baseline, text)
  }

  /** One-line summary for TalkBack: the extremes, the chance reading, and
      a note when hours are missing. */
  fun describe(hours: List<Hour>, units: Units, zone: ZoneId): String {
    val parts = mutableListOf<String>()
    val ex = Outlook.extremes(hours, units)
    if (ex != null) {
      val (hi, lo) = ex
      parts.add("High ${hi.second}° at ${Times.hour(hi.first.time, zone)}")
      parts.add("Low ${lo.second}° at ${Times.hour(lo.first.time, zone)}")
    } else parts.add("Temperature not available")

    // An hour without a temperature, or a gap of more than one hour between hours.
    val off = hours.any { it.temp == null }
    val holed = hours.zipWithNext().any { (a, b) -> b.time - a.time > Forecast.HOUR_MS }
    parts.add(Outlook.chanceWords(Outlook.chance(hours), zone))
    if (off || holed) parts.add("Some hours missing")
    return parts.joinToString(". ") + "."
  }
}
