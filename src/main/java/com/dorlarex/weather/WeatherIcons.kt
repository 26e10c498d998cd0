/*
 * Builds stroke glyphs for weather icons and tabs as Android Paths on a 24-unit grid, and can
 * render one into a bitmap. paths maps an icon to a main path plus an optional second layer by
 * combining private builders. cloud returns a fresh outline that shift places by scaling about the
 * grid centre and then translating. sun, moon, drops and flake append directly into the caller's
 * path. tab reuses paths for two tabs, and bitmap passes the pair to WeatherIconDrawable over a
 * new square ARGB_8888 bitmap.
 */
package com.dorlarex.weather

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

import com.dorlarex.weather.core.Wmo

import kotlin.math.cos
import kotlin.math.sin

/**
 * Stroke-based weather glyphs drawn on a 24x24 grid.
 *
 * A glyph is one or two [Path]s: the main path and an optional second
 * layer (null when the glyph has none).
 */
object WeatherIcons {
    /**
     * Each branch appends to the same fresh path p and yields the second layer as its value; an
     * icon with no branch falls to else and gets an empty main path and no layer.
     */
    fun paths(icon: Wmo.Icon): Pair<Path, Path?> {
        val p = Path()
        val layer: Path? = when (icon) {
            Wmo.Icon.CLEAR_DAY -> { sun(p, 12f, 12f, 4.2f, 6.8f, 9.6f); null }
            Wmo.Icon.CLEAR_NIGHT -> { moon(p, 12f, 12f, 8f); null }
            // The sun shrinks and moves to (8.5, 8.5), while the cloud is scaled to 0.82 about the
            // centre and pushed right and down so it covers the sun's lower right.
            Wmo.Icon.PARTLY_DAY -> { sun(p, 8.5f, 8.5f, 2.9f, 4.7f, 6.6f); p.addPath(cloud(), shift(2.5f, 2.6f, .82f)); null }
            Wmo.Icon.PARTLY_NIGHT -> { moon(p, 8.5f, 8.5f, 5.6f); p.addPath(cloud(), shift(2.5f, 2.6f, .82f)); null }
            Wmo.Icon.CLOUD -> {
                // The back cloud goes into the main path; the second layer is
                // the front cloud's round-capped stroke outline minus the back cloud.
                val back = Path(cloud()).apply { transform(shift(-1.6f, 2.2f, .92f)) }
                val front = Path(cloud()).apply { transform(shift(3.2f, -3.4f, .72f)) }
                Path().also {
                    Paint().apply {
                        style = Paint.Style.STROKE; strokeWidth = 1.7f
                        strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND
                    }.getFillPath(front, it)
                    it.op(back, Path.Op.DIFFERENCE)
                }.also { p.addPath(back) }
            }
            Wmo.Icon.FOG -> {
                // Lifting the cloud by 4.5 puts its base at y 13.5, which leaves room for the bars
                // at 17 and 20.5.
                p.addPath(cloud(), shift(0f, -4.5f, 1f))
                p.moveTo(4f, 17f); p.lineTo(20f, 17f)
                p.moveTo(6f, 20.5f); p.lineTo(18f, 20.5f)
                null
            }
            Wmo.Icon.DRIZZLE -> {
                p.addPath(cloud(), shift(0f, -4f, 1f))
                Path().apply { listOf(8f to 18f, 12f to 20.5f, 16f to 18f).forEach { (x, y) -> addCircle(x, y, 1.1f, Path.Direction.CW) } }
            }
            // Drops start at y 15.5, so rain's 3.5-long drops end at 19 and heavy rain's 5.5-long
            // drops end at 21.
            Wmo.Icon.RAIN -> { p.addPath(cloud(), shift(0f, -4f, 1f)); drops(p, listOf(8f, 12f, 16f), 3.5f); null }
            Wmo.Icon.HEAVY_RAIN -> { p.addPath(cloud(), shift(0f, -4.5f, 1f)); drops(p, listOf(6.5f, 10f, 13.5f, 17f), 5.5f); null }
            Wmo.Icon.SNOW -> {
                p.addPath(cloud(), shift(0f, -4.5f, 1f))
                flake(p, 8f, 18f); flake(p, 16f, 18f); flake(p, 12f, 21.2f)
                null
            }
            Wmo.Icon.RAIN_SNOW -> {
                p.addPath(cloud(), shift(0f, -4.5f, 1f))
                drops(p, listOf(8.5f), 4.5f); flake(p, 15.5f, 19f)
                null
            }
            Wmo.Icon.THUNDER_RAIN -> {
                p.addPath(cloud(), shift(0f, -4.5f, 1f))
                // Lightning bolt as the second layer.
                Path().apply {
                    moveTo(12.6f, 14f); lineTo(9.2f, 19f); lineTo(11.8f, 19f)
                    lineTo(10.6f, 23f); lineTo(15f, 17.4f); lineTo(12.3f, 17.4f)
                    lineTo(13.8f, 14f); close()
                }
            }
            Wmo.Icon.WIND -> {
                // arcTo first draws a line from the current point to the arc's start. The top gust
                // runs from (14, 9) to (14.5, 9.5) and then curls 270° back to (12, 7). The middle
                // gust meets its arc exactly at (18.5, 13).
                p.moveTo(3f, 9f); p.lineTo(14f, 9f); p.arcTo(RectF(12f, 4.5f, 17f, 9.5f), 90f, -270f)
                p.moveTo(3f, 13f); p.lineTo(18.5f, 13f); p.arcTo(RectF(16f, 13f, 21f, 18f), -90f, 270f)
                p.moveTo(3f, 17f); p.lineTo(10f, 17f)
                null
            }
            Wmo.Icon.LOCATION -> {
                p.moveTo(12f, 21.5f)
                p.cubicTo(12f, 21.5f, 5f, 14.5f, 5f, 9.5f)
                // The first curve ends at (5, 9.5), the left end of this half-circle of radius 7
                // about (12, 9.5). The arc passes over the top to (19, 9.5), where the mirrored
                // curve returns to the tip.
                p.arcTo(RectF(5f, 2.5f, 19f, 16.5f), 180f, 180f)
                p.cubicTo(19f, 14.5f, 12f, 21.5f, 12f, 21.5f); p.close()
                p.addCircle(12f, 9.5f, 2.6f, Path.Direction.CW)
                null
            }
            else -> null
        }
        return p to layer
    }

    enum class Tab { NOW, HOURS, DAYS, PLACES }

    fun tab(t: Tab): Pair<Path, Path?> = when (t) {
        Tab.NOW -> paths(Wmo.Icon.PARTLY_DAY)
        Tab.HOURS -> Path().apply { addCircle(12f, 12f, 8.5f, Path.Direction.CW); moveTo(12f, 7f); lineTo(12f, 12f); lineTo(15.5f, 14.5f) } to null
        Tab.DAYS -> Path().apply {
            addRoundRect(RectF(3.5f, 5f, 20.5f, 20.5f), 2f, 2f, Path.Direction.CW)
            moveTo(3.5f, 10f); lineTo(20.5f, 10f); moveTo(8f, 3f); lineTo(8f, 7f); moveTo(16f, 3f); lineTo(16f, 7f)
        } to Path().apply { for (y in listOf(13.5f, 17f)) for (x in listOf(8f, 12f, 16f)) addCircle(x, y, 1.1f, Path.Direction.CW) }
        Tab.PLACES -> paths(Wmo.Icon.LOCATION)
    }

    /**
     * The outline runs along the base from x 16 to 8 and then adds three lobes. The left lobe goes
     * from (8, 18) up to (8, 11), the middle lobe is centred at (12, 11), and the right lobe ends
     * back at (16, 18) before close.
     */
    private fun cloud() = Path().apply {
        moveTo(16f, 18f); lineTo(8f, 18f)
        arcTo(RectF(4.5f, 11f, 11.5f, 18f), 90f, 180f)
        arcTo(RectF(7.5f, 6.5f, 16.5f, 15.5f), 192f, 146f)
        arcTo(RectF(12f, 10f, 20f, 18f), 290f, 160f)
        close()
    }

    /**
     * postTranslate applies after the scale, so dx and dy are in final grid units; shift(0, -4, 1)
     * moves the cloud's base from 18 to 14.
     */
    private fun shift(dx: Float, dy: Float, s: Float) = Matrix().apply {
        setScale(s, s, 12f, 12f); postTranslate(dx, dy)
    }

    /**
     * Eight rays spaced 45° apart run from r1 to r2, starting from the right; CLEAR_DAY leaves a
     * gap between the disc at 4.2 and the rays at 6.8 to 9.6.
     */
    private fun sun(p: Path, cx: Float, cy: Float, r: Float, r1: Float, r2: Float) {
        p.addCircle(cx, cy, r, Path.Direction.CW)
        for (i in 0 until 8) {
            val a = Math.toRadians(i * 45.0)
            p.moveTo(cx + r1 * cos(a).toFloat(), cy + r1 * sin(a).toFloat())
            p.lineTo(cx + r2 * cos(a).toFloat(), cy + r2 * sin(a).toFloat())
        }
    }

    private fun moon(p: Path, cx: Float, cy: Float, r: Float) {
        // Crescent: outer arc from -60° round to 60°, then a curve through
        // the inside back to the starting horn.
        val a = Math.toRadians(-60.0)
        val b = Math.toRadians(60.0)
        p.moveTo(cx + r * cos(a).toFloat(), cy + r * sin(a).toFloat())
        p.arcTo(RectF(cx - r, cy - r, cx + r, cy + r), -60f, -240f)
        // The control point sits 0.9r left of centre, so the inner curve's midpoint lands at cx -
        // 0.2r and the crescent is 0.8r thick on the left, thinning to the horns.
        p.quadTo(cx - r * 0.9f, cy, cx + r * cos(a).toFloat(), cy + r * sin(a).toFloat())
        p.close()
    }

    private fun drops(p: Path, xs: List<Float>, len: Float) {
        for (x in xs) {
            p.moveTo(x + 0.9f, 15.5f); p.lineTo(x - 0.9f, 15.5f + len)
        }
    }

    private fun flake(p: Path, cx: Float, cy: Float) {
        for (i in 0 until 3) {
            // Three strokes, each 3.4 long and 60° apart, cross at the centre, and the first one
            // is vertical.
            val a = Math.toRadians(90.0 + 60.0 * i)
            val dx = 1.7f * cos(a).toFloat(); val dy = 1.7f * sin(a).toFloat()
            p.moveTo(cx - dx, cy - dy); p.lineTo(cx + dx, cy + dy)
        }
    }

    /** A glyph rendered to a tinted [sizePx]-square bitmap. */
    fun bitmap(icon: Wmo.Icon, sizePx: Int, tint: Int, strokePx: Float): Bitmap {
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        WeatherIconDrawable(paths(icon), sizePx, tint, strokePx).apply {
            setBounds(0, 0, sizePx, sizePx)
        }.draw(Canvas(bmp))
        return bmp
    }
}
