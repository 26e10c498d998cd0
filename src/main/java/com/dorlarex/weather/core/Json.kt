package com.dorlarex.weather.core

/**
 * The app's own small JSON reader and writer. Objects read as maps in key order, arrays as lists,
 * whole numbers as Long (Double otherwise), and true, false and null as themselves.
 */
object Json {
    class JsonError(msg: String) : Exception(msg)

    /** Any JSON value; throws [JsonError] on text that is not exactly one value. */
    fun parse(text: String): Any? {
        val r = Reader(text)
        val v = r.value()
        r.space()
        if (r.i < text.length) throw JsonError("extra text at ${r.i}")
        return v
    }

    /** The top object; throws [JsonError] when the text is not one. */
    @Suppress("UNCHECKED_CAST")
    fun obj(text: String): Map<String, Any?> =
        parse(text) as? Map<String, Any?> ?: throw JsonError("not an object")

    /** Maps, lists, strings, numbers, booleans and null as JSON text. */
    fun write(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

    private fun write(sb: StringBuilder, v: Any?) {
        when (v) {
            null -> sb.append("null")
            is String -> quote(sb, v)
            is Boolean -> sb.append(v)
            // A number JSON cannot hold is written as null.
            is Double, is Float -> if ((v as Number).toDouble().isFinite()) sb.append(v) else sb.append("null")
            is Number -> sb.append(v)
            is Map<*, *> -> {
                sb.append('{')
                v.entries.forEachIndexed { i, (k, x) ->
                    if (i > 0) sb.append(',')
                    quote(sb, k.toString()); sb.append(':'); write(sb, x)
                }
                sb.append('}')
            }
            is Iterable<*> -> {
                sb.append('[')
                v.forEachIndexed { i, x -> if (i > 0) sb.append(','); write(sb, x) }
                sb.append(']')
            }
            else -> quote(sb, v.toString())
        }
    }

    private fun quote(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) when {
            c == '"' -> sb.append("\\\"")
            c == '\\' -> sb.append("\\\\")
            c == '\n' -> sb.append("\\n")
            c == '\r' -> sb.append("\\r")
            c == '\t' -> sb.append("\\t")
            c < ' ' -> sb.append("\\u%04x".format(c.code))
            else -> sb.append(c)
        }
        sb.append('"')
    }

    private class Reader(val s: String) {
        var i = 0

        fun space() { while (i < s.length && s[i] in " \t\r\n") i++ }

        fun fail(what: String): Nothing = throw JsonError("$what at $i")

        fun value(): Any? {
            space()
            if (i >= s.length) fail("unexpected end")
            return when (s[i]) {
                '{' -> obj()
                '[' -> list()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        fun word(w: String, v: Any?): Any? {
            if (!s.startsWith(w, i)) fail("unexpected character")
            i += w.length
            return v
        }

        fun obj(): Map<String, Any?> {
            val out = LinkedHashMap<String, Any?>()
            i++
            space()
            if (i < s.length && s[i] == '}') { i++; return out }
            while (true) {
                space()
                if (i >= s.length || s[i] != '"') fail("expected a key")
                val k = string()
                space()
                if (i >= s.length || s[i] != ':') fail("expected ':'")
                i++
                out[k] = value()
                space()
                if (i >= s.length) fail("unexpected end")
                when (s[i++]) {
                    ',' -> continue
                    '}' -> return out
                    else -> { i--; fail("expected ',' or '}'") }
                }
            }
        }

        fun list(): List<Any?> {
            val out = ArrayList<Any?>()
            i++
            space()
            if (i < s.length && s[i] == ']') { i++; return out }
            while (true) {
                out.add(value())
                space()
                if (i >= s.length) fail("unexpected end")
                when (s[i++]) {
                    ',' -> continue
                    ']' -> return out
                    else -> { i--; fail("expected ',' or ']'") }
                }
            }
        }

        fun string(): String {
            val sb = StringBuilder()
            i++
            while (true) {
                if (i >= s.length) fail("unterminated string")
                val c = s[i++]
                when {
                    c == '"' -> return sb.toString()
                    c == '\\' -> {
                        if (i >= s.length) fail("unterminated string")
                        when (val e = s[i++]) {
                            '"', '\\', '/' -> sb.append(e)
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000c')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'u' -> {
                                val hex = s.substring(i, minOf(i + 4, s.length))
                                val code = if (hex.length == 4 && hex.all { Character.digit(it, 16) >= 0 }) hex.toInt(16) else null
                                sb.append((code ?: fail("bad escape")).toChar())
                                i += 4
                            }
                            else -> fail("bad escape")
                        }
                    }
                    c < ' ' -> fail("control character in string")
                    else -> sb.append(c)
                }
            }
        }

        fun number(): Number {
            val start = i
            if (i < s.length && s[i] == '-') i++
            while (i < s.length && (s[i].isDigit() || s[i] in ".eE+-")) i++
            val t = s.substring(start, i)
            if (!NUMBER.matches(t)) { i = start; fail("bad number") }
            return if (t.any { it in ".eE" }) t.toDouble() else t.toLongOrNull() ?: t.toDouble()
        }
    }

    private val NUMBER = Regex("""-?(0|[1-9]\d*)(\.\d+)?([eE][+-]?\d+)?""")
}

/** The string at [key], or null when it is missing or not a string. */
fun Map<*, *>.str(key: String): String? = this[key] as? String

/** The number at [key] as a Double, whatever kind of number it was read as. */
fun Map<*, *>.num(key: String): Double? = (this[key] as? Number)?.toDouble()

/** The object at [key], or null when it is missing or not an object. */
@Suppress("UNCHECKED_CAST")
fun Map<*, *>.objOrNull(key: String): Map<String, Any?>? = this[key] as? Map<String, Any?>

/** The array at [key], or null when it is missing or not an array. */
fun Map<*, *>.listOrNull(key: String): List<Any?>? = this[key] as? List<Any?>
