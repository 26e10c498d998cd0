/*
 * Builds a small vector tile by hand in protobuf wire format and checks that Mvt.read turns it
 * into named layers of typed features with decoded geometry and typed properties. It is read once
 * from raw bytes and once from a gzip-compressed copy. The Pb writer appends tags, varints and
 * length-delimited fields to its own buffer. tile() nests Pb instances into features, then layers,
 * then the top-level message. A second test feeds cut or malformed input and expects
 * IllegalArgumentException for broken protobuf and IOException for a truncated gzip stream.
 */
package com.dorlarex.weather.core

import com.dorlarex.weather.core.map.Mvt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPOutputStream

class MvtTest {
    /** Just enough of the protobuf wire format to build a tile. */
    private class Pb {
        /**
         * Each Pb owns its buffer; msg and packed embed another Pb's finished bytes as one
         * length-delimited field.
         */
        val out = ByteArrayOutputStream()
        fun varint(v: Long): Pb {
            var x = v
            // Seven bits per byte, low bits first, with the high bit set while more remain; for
            // example 300 is written as 0xAC then 0x02. ushr shifts zeros in, so negative values
            // still end, after ten bytes.
            while (x and 0x7fL.inv() != 0L) { out.write(((x and 0x7f) or 0x80).toInt()); x = x ushr 7 }
            out.write(x.toInt()); return this
        }
        /**
         * The tag is the field number shifted left by three, ORed with the wire type; field 3 with
         * wire type 2 gives 26.
         */
        fun field(n: Int, wire: Int) = varint((n shl 3 or wire).toLong())
        fun int(n: Int, v: Long) = field(n, 0).varint(v)
        fun bytes(n: Int, b: ByteArray): Pb { field(n, 2).varint(b.size.toLong()); out.write(b); return this }
        fun str(n: Int, s: String) = bytes(n, s.toByteArray())
        fun msg(n: Int, m: Pb) = bytes(n, m.out.toByteArray())
        /**
         * Each value is masked to unsigned 32 bits, so a negative command or parameter becomes a
         * five-byte varint instead of a ten-byte one.
         */
        fun packed(n: Int, vararg v: Int) = msg(n, Pb().also { p -> v.forEach { p.varint(it.toLong() and 0xffffffffL) } })
        /**
         * Wire type 1 carries eight raw bytes, least significant first, which is how the double
         * property 2.5 is stored.
         */
        fun fixed64(n: Int, v: Long): Pb { field(n, 1); for (k in 0 until 8) out.write((v ushr (8 * k)).toInt() and 0xff); return this }
    }

    /**
     * Zigzag maps 0, -1, 1, -2, 2 to 0, 1, 2, 3, 4; here z(5) is 10 and z(-2) is 3.
     */
    private fun z(n: Int) = (n shl 1) xor (n shr 31)
    /**
     * The command id sits in the low three bits and the repeat count above them; cmd(1, 2) is 17,
     * a MoveTo with two points.
     */
    private fun cmd(id: Int, count: Int) = id or (count shl 3)

    private fun tile(): ByteArray {
        // The tag pairs (0,0) and (1,1) select name=Main and h=2.5, and type 1 is a point. Two
        // moves with deltas (5,5) and then (5,-2) give the absolute points (5,5) and (10,3).
        val point = Pb().packed(2, 0, 0, 1, 1).int(3, 1L).packed(4, cmd(1, 2), z(5), z(5), z(5), z(-2))
        // The line starts at (2,2), then deltas (3,0) and (0,4) give (5,2) and (5,6). Its tags
        // pick n, ok and neg.
        val line = Pb().packed(2, 2, 2, 3, 3, 4, 4).int(3, 2L).packed(4, cmd(1, 1), z(2), z(2), cmd(2, 2), z(3), z(0), z(0), z(4))
        // The cursor carries across rings: the second MoveTo of (-5,-5) starts from the last point
        // (10,10), so that ring begins at (5,5). ClosePath adds no point. This feature has no
        // tags.
        val polygon = Pb().int(3, 3L).packed(4,
            cmd(1, 1), z(0), z(0), cmd(2, 2), z(10), z(0), z(0), z(10), cmd(7, 1),
            cmd(1, 1), z(-5), z(-5), cmd(2, 2), z(1), z(0), z(0), z(1), cmd(7, 1),
        )
        // The layer has version 15=2, name, three features, five keys and five values. The values
        // are a string, a double, an unsigned int, a bool and a zigzag sint, in key order. Field 5
        // sets extent 512.
        val roads = Pb().int(15, 2).str(1, "roads").msg(2, point).msg(2, line).msg(2, polygon)
            .str(3, "name").str(3, "h").str(3, "n").str(3, "ok").str(3, "neg")
            .msg(4, Pb().str(1, "Main")).msg(4, Pb().fixed64(3, 2.5.toRawBits())).msg(4, Pb().int(5, 7))
            .msg(4, Pb().int(7, 1)).msg(4, Pb().int(6, z(-3).toLong()))
            .int(5, 512)
        // The unknown field 9 ahead of the layers must be skipped. The water layer carries only a
        // name, so its extent falls back to 4096.
        return Pb().int(9, 42).msg(3, roads).msg(3, Pb().str(1, "water")).out.toByteArray()
    }

    /**
     * Geometry arrays do not compare by value, so layers are flattened to strings. Props are
     * sorted so map order does not matter.
     */
    private fun dump(layers: Map<String, Mvt.Layer>) = layers.values.map { l ->
        "${l.name}/${l.extent}:" + l.features.map { f -> "${f.type}${f.geometry.map { it.toList() }}${f.props.toSortedMap()}" }
    }

    @Test fun readsLayersFeaturesAndProperties() {
        val layers = Mvt.read(tile())
        assertEquals(listOf("roads", "water"), layers.keys.toList())
        val roads = layers.getValue("roads")
        assertEquals(512, roads.extent); assertEquals(4096, layers.getValue("water").extent)
        // Destructuring needs at least three features; a shorter list throws before any assertion
        // runs.
        val (point, line, polygon) = roads.features
        assertEquals(listOf(Mvt.POINT, Mvt.LINE, Mvt.POLYGON), roads.features.map { it.type })
        assertEquals(listOf(listOf(5, 5, 10, 3)), point.geometry.map { it.toList() })
        assertEquals(listOf(listOf(2, 2, 5, 2, 5, 6)), line.geometry.map { it.toList() })
        assertEquals(listOf(listOf(0, 0, 10, 0, 10, 10), listOf(5, 5, 6, 5, 6, 6)), polygon.geometry.map { it.toList() })
        assertEquals(mapOf("name" to "Main", "h" to 2.5), point.props)
        assertEquals(mapOf("n" to 7L, "ok" to true, "neg" to -3L), line.props)

        // Decoding the gzip copy must give the same dump, so read recognises compressed input by
        // itself.
        val zipped = ByteArrayOutputStream().also { GZIPOutputStream(it).use { g -> g.write(tile()) } }.toByteArray()
        assertEquals(dump(layers), dump(Mvt.read(zipped)))
    }

    @Test fun brokenBytesThrow() {
        val t = tile()
        // The last byte belongs to the water layer's name, so a declared length runs past the end
        // of the data.
        assertThrows(IllegalArgumentException::class.java) { Mvt.read(t.copyOf(t.size - 1)) }
        assertThrows(IllegalArgumentException::class.java) { Mvt.read(byteArrayOf(0x0b, 0x00)) } // wire type 3
        val zipped = ByteArrayOutputStream().also { GZIPOutputStream(it).use { g -> g.write(t) } }.toByteArray()
        // Cutting the compressed stream in half surfaces as IOException from decompression, not as
        // a parse error.
        assertThrows(IOException::class.java) { Mvt.read(zipped.copyOf(zipped.size / 2)) }
    }
}
