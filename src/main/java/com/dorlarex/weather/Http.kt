package com.dorlarex.weather

import android.util.Log
import com.dorlarex.weather.core.Policy
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * The only place that speaks HTTP. Only https is allowed. A host whose
 * direct path goes unanswered is tried at its other addresses, and the
 * one that answers is remembered.
 */
public object Http : Fetcher {
    public override fun get(url: String, accept: String): String =
        bytes(url, accept).toString(Charsets.UTF_8)

    /** The transport, byte for byte. */
    public fun bytes(url: String, accept: String): ByteArray {
        val u = URL(url)
        // This is refused before any connection. Code 0 marks a failure with no HTTP status.
        if (u.protocol != "https") throw NetError(0, "not https")
        // A path that worked before goes first; if it fails, the direct
        // path follows.
        Addresses.working(u.host)?.let { runCatching { return Addresses.get(u, it, accept) } }
        try {
            return direct(u, accept)
        } catch (e: NetError) {
            Log.w("BookedWeather", "${u.host}: ${e.message} (unanswered ${e.unanswered})")
            // Only a path nobody answered is worth another one. A 4xx
            // or a full reply is the answer, not a broken path.
            if (!e.unanswered) throw e
            val others = Addresses.others(u.host)
            Log.w("BookedWeather", "${u.host}: trying its other addresses $others")
            for (ip in others) {
                try {
                    val bytes = Addresses.get(u, ip, accept)
                    // An address is remembered only after it has returned a full answer.
                    Addresses.remember(u.host, ip)
                    return bytes
                } catch (e1: Exception) {
                    Log.w("BookedWeather", "${u.host} at $ip: ${e1.javaClass.simpleName} ${e1.message}")
                }
            }
            // When every address fails, the direct path's error is rethrown, not the last address
            // error.
            throw e
        }
    }

    /** The platform path: the system resolves and connects. */
    private fun direct(u: URL, accept: String): ByteArray {
        val conn = try {
            u.openConnection() as HttpsURLConnection
        } catch (e: IOException) {
            // A connection that cannot even be opened counts as unanswered, so other addresses get
            // a try.
            throw NetError(0, "open failed", unanswered = true)
        }
        try {
            conn.connectTimeout = Policy.TIMEOUT_MS
            conn.readTimeout = Policy.TIMEOUT_MS
            // Redirects are not followed, so a 3xx falls into the non-2xx branch as an error.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.setRequestProperty("User-Agent", Policy.USER_AGENT)
            conn.setRequestProperty("Accept", accept)
            val code = try {
                conn.responseCode
            } catch (e: IOException) {
                throw failure(e)
            }
            // Busy replies carry the Retry-After time and are not unanswered, so no other address
            // is tried.
            if (code == 429 || code == 503) throw NetError(
                code, "busy", false, Policy.retryAfter(conn.getHeaderField("Retry-After"), System.currentTimeMillis()),
            )
            if (code !in 200..299) {
                // Read and discard the error body.
                runCatching { conn.errorStream?.let { read(it) } }
                throw NetError(code, "HTTP $code")
            }
            return try {
                read(conn.inputStream)
            } catch (e: NetError) {
                // The too-large error from read passes through unchanged rather than being
                // remapped by failure().
                throw e
            } catch (e: IOException) {
                throw failure(e)
            }
        } finally {
            conn.disconnect()
        }
    }

    /** Maps an I/O failure to a NetError; an unresolved host or a refused
     *  connection counts as unanswered. */
    private fun failure(e: IOException) = when (e) {
        is java.net.UnknownHostException -> NetError(0, "no connection", unanswered = true)
        is java.net.ConnectException -> NetError(0, "no connection", true, null, true)
        is java.net.SocketTimeoutException ->
            NetError(0, "timed out", false, null, e.message?.contains("connect", ignoreCase = true) == true)
        else -> NetError(0, e.javaClass.simpleName)
    }

    /** Reads and closes the stream, refusing answers over 2 MiB. */
    internal fun read(s: InputStream): ByteArray = s.use { stream ->
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16384)
        while (true) {
            val n = stream.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            // The size is checked after each write, so up to one 16 KiB buffer past 2 MiB is held
            // before refusing.
            if (out.size() > Policy.MAX_BYTES) throw NetError(0, "answer too large")
        }
        out.toByteArray()
    }
}
