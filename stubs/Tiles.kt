/*
 * Stand-in for OpenFreeMap's tile server (tiles.openfreemap.org: the planet TileJSON and its
 * vector tiles), used by runs and tests here; not the real service. A tile is a Mapbox Vector Tile
 * (version 2, extent 4096), written by the small protobuf encoder below, with one layer, "place":
 * a point for each gazetteer place inside the tile (Web Mercator), with its name and class.
 */
package com.dorlarex.weather.stubs

import com.dorlarex.weather.core.Json
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

internal object Tiles {
    private const val EXTENT = 4096
    private const val MAX_ZOOM = 14

    fun answer(path: String, now: Long): ByteArray {
        if (path == "/planet") return tileJson(now).toByteArray(Charsets.UTF_8)
        val m = Regex("/planet/[^/]+/(\\d{1,2})/(\\d{1,5})/(\\d{1,5})\\.pbf").matchEntire(path) ?: fail(404)
        val (z, x, y) = m.groupValues.drop(1).map { it.toInt() }
        if (z > MAX_ZOOM || x >= 1 shl z || y >= 1 shl z) fail(404)
        return tile(z, x, y)
    }

    /** The planet's TileJSON; its tiles are a weekly build, named by the build's date. */
    private fun tileJson(now: Long): String {
        val day = now / 86_400_000
        val build = LocalDate.ofEpochDay(day - day % 7).format(DateTimeFormatter.BASIC_ISO_DATE) + "_001001_pt"
        return Json.write(linkedMapOf(
            "tilejson" to "3.0.0", "name" to "planet",
            "tiles" to listOf("https://tiles.openfreemap.org/planet/$build/{z}/{x}/{y}.pbf"),
            "minzoom" to 0, "maxzoom" to MAX_ZOOM, "bounds" to listOf(-180, -85.05113, 180, 85.05113),
            "vector_layers" to listOf(linkedMapOf(
                "id" to "place", "fields" to linkedMapOf("name" to "String", "class" to "String"),
                "minzoom" to 0, "maxzoom" to MAX_ZOOM,
            )),
        ))
    }

    private fun tile(z: Int, x: Int, y: Int): ByteArray {
        val n = (1 shl z).toDouble()
        val values = ArrayList<String>()
        fun value(s: String) = values.indexOf(s).takeIf { it >= 0 } ?: values.size.also { values += s }
        val layer = Proto().varint(15, 2).string(1, "place")
        Gazetteer.places.forEachIndexed { i, p ->
            val r = Math.toRadians(p.lat)
            val px = floor(((p.lon + 180) / 360 * n - x) * EXTENT).toInt()
            val py = floor(((1 - ln(tan(r) + 1 / cos(r)) / PI) / 2 * n - y) * EXTENT).toInt()
            if (px !in 0 until EXTENT || py !in 0 until EXTENT) return@forEachIndexed
            // Tags pair key and value indexes; the geometry is one MoveTo (id 1, count 1) of zigzag deltas.
            val feature = Proto().varint(1, i + 1L).packed(2, listOf(0, value(p.name), 1, value(p.kind)))
                .varint(3, 1).packed(4, listOf(1 or (1 shl 3), zigzag(px), zigzag(py)))
            layer.message(2, feature)
        }
        layer.string(3, "name").string(3, "class")
        for (v in values) layer.message(4, Proto().string(1, v))
        layer.varint(5, EXTENT.toLong())
        return Proto().message(3, layer).bytes()
    }

    private fun zigzag(v: Int) = (v shl 1) xor (v shr 31)

    /** Protobuf output: varints, length-delimited fields and packed varints. */
    private class Proto {
        private val out = ByteArrayOutputStream()

        fun bytes(): ByteArray = out.toByteArray()

        private fun raw(v: Long): Proto {
            var x = v
            while (x and 0x7FL.inv() != 0L) {
                out.write(((x and 0x7F) or 0x80).toInt())
                x = x ushr 7
            }
            out.write(x.toInt())
            return this
        }

        fun varint(field: Int, v: Long) = raw((field shl 3).toLong()).raw(v)

        fun blob(field: Int, b: ByteArray): Proto {
            raw((field shl 3 or 2).toLong()).raw(b.size.toLong())
            out.write(b)
            return this
        }

        fun string(field: Int, s: String) = blob(field, s.toByteArray(Charsets.UTF_8))

        fun message(field: Int, m: Proto) = blob(field, m.bytes())

        fun packed(field: Int, vs: List<Int>) = blob(field, Proto().apply { vs.forEach { raw(it.toLong() and 0xFFFFFFFFL) } }.bytes())
    }
}
