package com.dorlarex.weather

import com.dorlarex.weather.core.Policy
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Reads a plain HTTP/1.1 reply: status line, headers, and a body framed by Content-Length, by
 * chunked transfer or by the close. Failures come out as [NetError] the way [Http] gives them.
 */
internal object Response {

    private const val HEAD_MAX = 65_536

    /** The body bytes of a 2xx reply. Closes [input]. */
    fun parse(input: InputStream): ByteArray = BufferedInputStream(input).use { s ->
        var head = 0
        fun headLine(): String {
            val l = line(s) ?: throw NetError(0, "reply cut short")
            head += l.length + 2
            if (head > HEAD_MAX) throw NetError(0, "headers too large")
            return l
        }
        var code: Int
        val headers = HashMap<String, String>()
        do {
            val status = Regex("""HTTP/\d(?:\.\d)? (\d{3})(?: .*)?""").matchEntire(headLine())
                ?: throw NetError(0, "bad status line")
            code = status.groupValues[1].toInt()
            headers.clear()
            while (true) {
                val l = headLine()
                if (l.isEmpty()) break
                val colon = l.indexOf(':')
                if (colon <= 0) throw NetError(0, "bad header")
                val name = l.substring(0, colon).trim().lowercase()
                val value = l.substring(colon + 1).trim()
                // Repeated fields join into one list, as HTTP allows.
                headers[name] = headers[name]?.let { "$it, $value" } ?: value
            }
            // An interim 1xx reply is followed by the real one.
        } while (code in 100..199)

        if (code == 429 || code == 503) throw NetError(
            code, "busy", false, Policy.retryAfter(headers["retry-after"], System.currentTimeMillis()),
        )
        if (code !in 200..299) throw NetError(code, "HTTP $code")
        if (code == 204) return@use ByteArray(0)

        val encoding = headers["transfer-encoding"]
        val length = headers["content-length"]
        when {
            encoding != null ->
                if (encoding.substringAfterLast(',').trim().equals("chunked", ignoreCase = true)) chunked(s)
                else rest(s)
            length != null -> {
                val n = length.split(',').map { it.trim() }.distinct().singleOrNull()
                    ?.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }?.toLongOrNull()
                    ?: throw NetError(0, "bad length")
                if (n > Policy.MAX_BYTES) throw NetError(0, "answer too large")
                val out = ByteArrayOutputStream(n.toInt())
                copy(s, out, n.toInt())
                out.toByteArray()
            }
            else -> rest(s)
        }
    }

    private fun chunked(s: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        while (true) {
            val size = (line(s) ?: throw NetError(0, "chunk cut short")).substringBefore(';').trim()
            if (size.isEmpty() || size.length > 15 || !size.all { Character.digit(it, 16) >= 0 }) {
                throw NetError(0, "bad chunk size")
            }
            val n = size.toLong(16)
            if (n == 0L) break
            if (out.size() + n > Policy.MAX_BYTES) throw NetError(0, "answer too large")
            copy(s, out, n.toInt())
            if (line(s) != "") throw NetError(0, "bad chunk end")
        }
        // Trailer fields are read past and dropped, up to the blank line that ends the reply.
        var trailers = 0
        while (true) {
            val l = line(s) ?: throw NetError(0, "chunk cut short")
            if (l.isEmpty()) break
            trailers += l.length
            if (trailers > HEAD_MAX) throw NetError(0, "headers too large")
        }
        return out.toByteArray()
    }

    /** A body that ends with the connection. */
    private fun rest(s: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16384)
        while (true) {
            val n = s.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            if (out.size() > Policy.MAX_BYTES) throw NetError(0, "answer too large")
        }
        return out.toByteArray()
    }

    /** Exactly [n] bytes from [s] onto [out]. */
    private fun copy(s: InputStream, out: ByteArrayOutputStream, n: Int) {
        val buf = ByteArray(16384)
        var left = n
        while (left > 0) {
            val got = s.read(buf, 0, minOf(left, buf.size))
            if (got < 0) throw NetError(0, "answer cut short")
            out.write(buf, 0, got)
            left -= got
        }
    }

    /** One line without its CR LF (a bare LF also ends it); null at end of stream before any byte. */
    private fun line(s: InputStream): String? {
        val b = StringBuilder()
        while (true) {
            val c = s.read()
            if (c < 0) return if (b.isEmpty()) null else throw NetError(0, "reply cut short")
            if (c == '\n'.code) break
            b.append(c.toChar())
            if (b.length > HEAD_MAX) throw NetError(0, "line too long")
        }
        if (b.endsWith('\r')) b.setLength(b.length - 1)
        return b.toString()
    }
}
