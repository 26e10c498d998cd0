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

    /** The body bytes of a 2xx reply. Closes [input]. */
    fun parse(input: InputStream): ByteArray = BufferedInputStream(input).use { s ->
        val status = Regex("""HTTP/\d(?:\.\d)? (\d{3})(?: .*)?""").matchEntire(line(s))
            ?: throw NetError(0, "bad status line")
        val code = status.groupValues[1].toInt()
        val headers = HashMap<String, String>()
        while (true) {
            val l = line(s)
            if (l.isEmpty()) break
            val colon = l.indexOf(':')
            if (colon <= 0) throw NetError(0, "bad header")
            headers[l.substring(0, colon).trim().lowercase()] = l.substring(colon + 1).trim()
        }
        if (code == 429 || code == 503) throw NetError(
            code, "busy", false, Policy.retryAfter(headers["retry-after"], System.currentTimeMillis()),
        )
        if (code !in 200..299) throw NetError(code, "HTTP $code")

        val length = headers["content-length"]
        when {
            headers["transfer-encoding"]?.contains("chunked", ignoreCase = true) == true -> chunked(s)
            length != null -> {
                val n = length.toIntOrNull()?.takeIf { it >= 0 } ?: throw NetError(0, "bad length")
                if (n > Policy.MAX_BYTES) throw NetError(0, "answer too large")
                ByteArrayOutputStream(n).also { copy(s, it, n) }.toByteArray()
            }
            else -> Http.read(s)
        }
    }

    private fun chunked(s: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        while (true) {
            val n = line(s).substringBefore(';').trim().toIntOrNull(16)
                ?.takeIf { it >= 0 } ?: throw NetError(0, "bad chunk size")
            if (n == 0) break
            if (out.size() + n > Policy.MAX_BYTES) throw NetError(0, "answer too large")
            copy(s, out, n)
            if (line(s).isNotEmpty()) throw NetError(0, "bad chunk end")
        }
        // Trailer fields are read past, up to the blank line that ends the reply.
        while (line(s).isNotEmpty()) Unit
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

    /** One line without its CR LF; the stream ending first is a reply cut short. */
    private fun line(s: InputStream): String {
        val b = StringBuilder()
        while (true) {
            val c = s.read()
            if (c < 0) throw NetError(0, "reply cut short")
            if (c == '\n'.code) break
            b.append(c.toChar())
        }
        return b.removeSuffix("\r").toString()
    }
}
