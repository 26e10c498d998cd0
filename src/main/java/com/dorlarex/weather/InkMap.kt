package com.dorlarex.weather

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.dorlarex.ui.Palette
import com.dorlarex.ui.Ui
import com.dorlarex.weather.core.Towns
import com.dorlarex.weather.core.Units
import com.dorlarex.weather.core.map.Mvt
import java.math.BigDecimal
import java.util.Locale
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan

/**
 * OpenFreeMap vector tiles in ink on paper, in Web Mercator at whole zooms: water, rivers,
 * boundaries, roads and labelled towns, with the search result, a pin and a scale bar. Drag to
 * pan, pinch to zoom; a tap on a town picks it, a tap elsewhere drops a pin.
 */
class InkMap(ctx: Context) : View(ctx) {
    private val dp = Ui.dpf(ctx, 1f)

    /** A tile's side on screen, in pixels. */
    private val side = 512.0 * dp

    // The centre in world units: 0..1 from the west edge and from the top of the Mercator square.
    private var cx = 0.5
    private var cy = 0.5
    private var zoom = 2
    private var miles = false
    private var mark: Triple<String, Double, Double>? = null
    private var pin: Pair<Double, Double>? = null
    private var onPlace: ((String, Double, Double) -> Unit)? = null
    private var onPin: ((Double, Double) -> Unit)? = null
    private var onView: ((Double, Double, Int) -> Unit)? = null

    // A pinch in progress scales the drawing about its focus until it snaps to a whole zoom.
    private var pinch = 1f
    private var fx = 0f
    private var fy = 0f
    private var moved = false

    private class Tile(val x: Int, val y: Int, val ox: Float, val oy: Float, val layers: Map<String, Mvt.Layer>)

    /** A town (level 0 city .. 3 hamlet) or the search result (level -1) as placed on screen. */
    private class Label(val name: String, val lat: Double, val lon: Double, val x: Float, val y: Float, val level: Int, val box: RectF)

    private val path = Path()
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG)
    private val longDash = DashPathEffect(floatArrayOf(7 * dp, 3 * dp, 1.5f * dp, 3 * dp), 0f)
    private val shortDash = DashPathEffect(floatArrayOf(3 * dp, 3 * dp), 0f)

    private val taps = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapUp(e: MotionEvent): Boolean { tap(e.x, e.y); return true }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            val world = side * (1 shl zoom)
            cx = (cx + dx / world).let { it - floor(it) }
            cy = (cy + dy / world).coerceIn(0.0, 1.0)
            moved = true
            invalidate()
            return true
        }
    }).apply { setIsLongpressEnabled(false) }

    private val pinches = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(d: ScaleGestureDetector): Boolean { pinch = 1f; fx = d.focusX; fy = d.focusY; return true }

        override fun onScale(d: ScaleGestureDetector): Boolean {
            pinch = (pinch * d.scaleFactor).coerceIn(0.25f, 4f)
            invalidate()
            return true
        }

        override fun onScaleEnd(d: ScaleGestureDetector) {
            val to = (zoom + log2(pinch.toDouble()).roundToInt()).coerceIn(0, MapTiles.MAX_ZOOM)
            // The world point under the focus stays under it.
            val ox = (fx - width / 2.0) / (side * (1 shl zoom))
            val oy = (fy - height / 2.0) / (side * (1 shl zoom))
            val nx = (fx - width / 2.0) / (side * (1 shl to))
            val ny = (fy - height / 2.0) / (side * (1 shl to))
            cx = (cx + ox - nx).let { it - floor(it) }
            cy = (cy + oy - ny).coerceIn(0.0, 1.0)
            zoom = to
            pinch = 1f
            moved = true
            invalidate()
        }
    })

    init {
        minimumHeight = Ui.dpf(ctx, 240f).toInt()
        contentDescription = "Map"
    }

    /** Centres on a search result and marks it with its name. */
    fun show(lat: Double, lon: Double, name: String) {
        mark = Triple(name, lat, lon)
        moveTo(lat, lon, 11)
    }

    fun moveTo(lat: Double, lon: Double, zoom: Int) {
        cx = u(lon); cy = v(lat)
        this.zoom = zoom.coerceIn(0, MapTiles.MAX_ZOOM)
        invalidate()
    }

    fun dropPin(lat: Double, lon: Double) { pin = lat to lon; invalidate() }

    fun setOnPlace(cb: (String, Double, Double) -> Unit) { onPlace = cb }

    fun setOnPin(cb: (Double, Double) -> Unit) { onPin = cb }

    fun setOnView(cb: (Double, Double, Int) -> Unit) { onView = cb }

    fun setMiles(on: Boolean) { miles = on; invalidate() }

    /**
     * The pin's name: "3 mi NE of Springfield" from the nearest of [near] (just "Springfield"
     * under one unit away), or the rounded coordinates when [near] is empty.
     */
    fun describe(lat: Double, lon: Double, near: List<Pair<String, Pair<Double, Double>>>): String {
        val (name, at) = near.minByOrNull { (_, p) -> Towns.km(p.first, p.second, lat, lon) }
            ?: return String.format(Locale.US, "%.2f, %.2f", lat, lon)
        val (tLat, tLon) = at
        val d = Towns.km(tLat, tLon, lat, lon) / if (miles) 1.609344 else 1.0
        if (d < 1) return name
        // The initial bearing from the town to the pin.
        val p1 = Math.toRadians(tLat)
        val p2 = Math.toRadians(lat)
        val dl = Math.toRadians(lon - tLon)
        val bearing = Math.toDegrees(atan2(sin(dl) * cos(p2), cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)))
        return "${d.roundToInt()} ${if (miles) "mi" else "km"} ${Units.compass(bearing)} of $name"
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN) parent?.requestDisallowInterceptTouchEvent(true)
        pinches.onTouchEvent(e)
        taps.onTouchEvent(e)
        val end = e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL
        if (end && moved) {
            moved = false
            onView?.invoke(lat(cy), lon(cx), zoom)
        }
        return true
    }

    private fun tap(x: Float, y: Float) {
        val slop = 8 * dp
        val hit = labels(tiles())
            .filter { RectF(it.box).apply { inset(-slop, -slop) }.contains(x, y) }
            .minByOrNull { max(max(it.box.left - x, x - it.box.right), 0f) + max(max(it.box.top - y, y - it.box.bottom), 0f) }
        if (hit != null) { onPlace?.invoke(hit.name, hit.lat, hit.lon); return }
        val world = side * (1 shl zoom)
        val la = lat((cy + (y - height / 2.0) / world).coerceIn(0.0, 1.0))
        val lo = lon(cx + (x - width / 2.0) / world)
        dropPin(la, lo)
        onPin?.invoke(la, lo)
    }

    override fun onDraw(c: Canvas) {
        val ink = Palette.INK
        c.drawColor(Palette.PAPER)
        val tiles = tiles()
        val saved = c.save()
        if (pinch != 1f) c.scale(pinch, pinch, fx, fy)
        fill.color = (ink and 0xffffff) or 0x30000000
        line.color = ink
        line.pathEffect = null
        line.strokeWidth = 0.8f * dp
        for (t in tiles) features(c, t, "water", Mvt.POLYGON) { _ -> c.drawPath(path, fill); c.drawPath(path, line) }
        for (t in tiles) features(c, t, "waterway", Mvt.LINE) { _ -> c.drawPath(path, line) }
        for (t in tiles) features(c, t, "boundary", Mvt.LINE) { f ->
            val country = ((f.props["admin_level"] as? Number)?.toInt() ?: 9) <= 2
            if (f.props["maritime"] != 1L) {
                line.strokeWidth = (if (country) 1.5f else 0.9f) * dp
                line.pathEffect = if (country) longDash else shortDash
                c.drawPath(path, line)
            }
        }
        for (t in tiles) features(c, t, "transportation", Mvt.LINE) { f ->
            val cls = f.props["class"] as? String
            val w = roadWidth(cls)
            if (w > 0) {
                line.strokeWidth = w * dp
                line.pathEffect = if (cls == "rail" || cls == "transit") shortDash else null
                c.drawPath(path, line)
            }
        }
        line.pathEffect = null
        fill.color = ink
        for (l in labels(tiles)) {
            val r = radius(l.level)
            if (l.level < 0) {
                line.strokeWidth = 2 * dp
                c.drawCircle(l.x, l.y, r, line)
                c.drawCircle(l.x, l.y, 2.5f * dp, fill)
            } else c.drawCircle(l.x, l.y, r, fill)
            haloText(c, l.name, l.x + r + 4 * dp, l.y + textFor(l.level).textSize / 3, l.level)
        }
        pin?.let { (la, lo) ->
            val (x, y) = screen(la, lo)
            line.strokeWidth = 2.5f * dp
            c.drawCircle(x, y, 2 * dp, fill)
            c.drawLine(x, y, x, y - 15 * dp, line)
            c.drawCircle(x, y - 20 * dp, 6.5f * dp, fill)
            fill.color = Palette.PAPER
            c.drawCircle(x, y - 20 * dp, 2.2f * dp, fill)
            fill.color = ink
        }
        c.restoreToCount(saved)
        scaleBar(c)
    }

    /** The tiles in view that have landed; the rest are asked for and redraw the map on arrival. */
    private fun tiles(): List<Tile> {
        val n = 1 shl zoom
        val left = cx * side * n - width / 2.0
        val top = cy * side * n - height / 2.0
        val out = ArrayList<Tile>()
        for (ty in max(0, floor(top / side).toInt())..min(n - 1, floor((top + height) / side).toInt())) {
            for (tx in floor(left / side).toInt()..floor((left + width) / side).toInt()) {
                val x = Math.floorMod(tx, n)
                val layers = MapTiles.get(context, zoom, x, ty) { invalidate() } ?: continue
                out.add(Tile(x, ty, (tx * side - left).toFloat(), (ty * side - top).toFloat(), layers))
            }
        }
        return out
    }

    /** Draws each feature of [type] in [layer] through [draw], with [path] set to it in tile space. */
    private inline fun features(c: Canvas, t: Tile, layer: String, type: Int, draw: (Mvt.Feature) -> Unit) {
        val l = t.layers[layer] ?: return
        val s = (side / l.extent).toFloat()
        val saved = c.save()
        c.translate(t.ox, t.oy)
        // Features reach into a buffer around their tile; the clip keeps them from drawing twice.
        c.clipRect(0f, 0f, side.toFloat(), side.toFloat())
        for (f in l.features) {
            if (f.type != type) continue
            path.rewind()
            for (part in f.geometry) {
                path.moveTo(part[0] * s, part[1] * s)
                for (i in 2 until part.size - 1 step 2) path.lineTo(part[i] * s, part[i + 1] * s)
                if (type == Mvt.POLYGON) path.close()
            }
            draw(f)
        }
        c.restoreToCount(saved)
    }

    /** The search result's label, then towns, most important first, leaving out any that would overlap. */
    private fun labels(tiles: List<Tile>): List<Label> {
        val n = 1 shl zoom
        // Each with its importance within its class: OpenMapTiles' rank, lower first.
        val spots = ArrayList<Pair<Label, Int>>()
        for (t in tiles) {
            val l = t.layers["place"] ?: continue
            val s = side / l.extent
            for (f in l.features) {
                val level = LEVELS.indexOf(f.props["class"])
                val name = f.props["name"] as? String
                if (f.type != Mvt.POINT || level < 0 || name.isNullOrBlank()) continue
                for (part in f.geometry) for (i in 0 until part.size - 1 step 2) {
                    val px = part[i]
                    val py = part[i + 1]
                    // A point in the buffer belongs to the neighbouring tile.
                    if (px !in 0 until l.extent || py !in 0 until l.extent) continue
                    val lat = lat((t.y + py.toDouble() / l.extent) / n)
                    val lon = lon((t.x + px.toDouble() / l.extent) / n)
                    val at = label(name, lat, lon, t.ox + (px * s).toFloat(), t.oy + (py * s).toFloat(), level)
                    spots.add(at to ((f.props["rank"] as? Number)?.toInt() ?: 99))
                }
            }
        }
        val out = ArrayList<Label>()
        mark?.let { (name, la, lo) -> val (x, y) = screen(la, lo); out.add(label(name, la, lo, x, y, -1)) }
        for ((l, _) in spots.sortedWith(compareBy({ it.first.level }, { it.second }))) {
            if (out.none { RectF.intersects(it.box, l.box) }) out.add(l)
        }
        return out
    }

    private fun label(name: String, lat: Double, lon: Double, x: Float, y: Float, level: Int): Label {
        val r = radius(level)
        val w = textFor(level).measureText(name)
        val h = text.textSize
        return Label(name, lat, lon, x, y, level, RectF(x - r, min(y - r, y - h / 2), x + r + 4 * dp + w, max(y + r, y + h / 2)))
    }

    private fun radius(level: Int): Float = dp * if (level < 0) 7f else floatArrayOf(4.5f, 3.5f, 2.5f, 2f)[level]

    /** The text paint set up for a label of [level] (the scale bar borrows the hamlet size). */
    private fun textFor(level: Int): Paint = text.apply {
        textSize = dp * if (level < 0) 15f else floatArrayOf(15f, 13f, 12f, 11f)[level]
        typeface = if (level <= 0) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    /** Ink text with a paper outline, so it reads over lines. */
    private fun haloText(c: Canvas, s: String, x: Float, y: Float, level: Int) {
        val p = textFor(level)
        p.style = Paint.Style.STROKE
        p.strokeWidth = 3 * dp
        p.color = Palette.PAPER
        c.drawText(s, x, y, p)
        p.style = Paint.Style.FILL
        p.color = Palette.INK
        c.drawText(s, x, y, p)
    }

    /** A bar of a round 1, 2 or 5 times ten to some power of miles or kilometres, at most a third of the width. */
    private fun scaleBar(c: Canvas) {
        val mpp = cos(Math.toRadians(lat(cy))) * 2 * PI * 6378137.0 / (side * (1 shl zoom))
        val unit = if (miles) 1609.344 else 1000.0
        val most = width / 3.0 * mpp / unit
        if (most <= 0) return
        var nice = 10.0.pow(floor(log10(most)))
        if (nice * 5 <= most) nice *= 5 else if (nice * 2 <= most) nice *= 2
        val words = if (!miles && nice < 1) "${(nice * 1000).roundToInt()} m"
            else "${BigDecimal.valueOf(nice).stripTrailingZeros().toPlainString()} ${if (miles) "mi" else "km"}"
        val px = (nice * unit / mpp).toFloat()
        val x = 12 * dp
        val y = height - 12 * dp
        line.color = Palette.INK
        line.pathEffect = null
        line.strokeWidth = 1.5f * dp
        c.drawLine(x, y, x + px, y, line)
        c.drawLine(x, y, x, y - 5 * dp, line)
        c.drawLine(x + px, y, x + px, y - 5 * dp, line)
        haloText(c, words, x + 3 * dp, y - 5 * dp, 3)
    }

    private fun screen(lat: Double, lon: Double): Pair<Float, Float> {
        val world = side * (1 shl zoom)
        // The shorter way round, for points across the antimeridian from the centre.
        val du = (u(lon) - cx).let { it - floor(it + 0.5) }
        return (du * world + width / 2.0).toFloat() to ((v(lat) - cy) * world + height / 2.0).toFloat()
    }

    private fun roadWidth(cls: String?): Float = when (cls) {
        "motorway" -> 2.8f
        "trunk" -> 2.3f
        "primary" -> 1.9f
        "secondary" -> 1.5f
        "tertiary" -> 1.1f
        "minor", "service", "rail", "transit" -> 0.7f
        "track", "path" -> 0.4f
        else -> 0f
    }

    private companion object {
        val LEVELS = listOf("city", "town", "village", "hamlet")

        fun u(lon: Double) = (lon + 180) / 360

        fun v(lat: Double): Double {
            val r = Math.toRadians(lat.coerceIn(-85.0511, 85.0511))
            return (1 - ln(tan(r) + 1 / cos(r)) / PI) / 2
        }

        fun lon(u: Double) = (u - floor(u)) * 360 - 180

        fun lat(v: Double) = Math.toDegrees(atan(sinh(PI * (1 - 2 * v))))
    }
}
