package com.dorlarex.weather

import com.dorlarex.weather.core.Policy
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Alternative IPv4 addresses for a host, for use when the system resolver's answer does not
 * work. An address that has worked is remembered for half an hour.
 */
object Addresses {

    private const val KEEP_MS = 30L * 60 * 1000
    private val good = HashMap<String, Pair<String, Long>>()

    /** A remembered address for [host], if one newer than half an hour exists. */
    fun working(host: String): String? {
        synchronized(good) {
            val hit = good[host] ?: return null
            // The stored value is an expiry time, so an entry counts as gone from that moment on.
            // It is not removed from the map.
            if (System.currentTimeMillis() >= hit.second) return null
            return hit.first
        }
    }

    fun remember(host: String, ip: String) {
        synchronized(good) { good[host] = ip to (System.currentTimeMillis() + KEEP_MS) }
    }

    /**
     * Where else to look: the addresses the system resolver knew about beyond its first, then
     * whatever Cloudflare's public resolver says over HTTPS, and the system resolver's first
     * address last.
     */
    fun others(host: String): List<String> {
        val system = runCatching {
            InetAddress.getAllByName(host).filterIsInstance<Inet4Address>().map { it.hostAddress!! }
        }.getOrDefault(emptyList())
        val dns = runCatching { doh(host) }.getOrDefault(emptyList())
        // Order is the system's extra addresses, then the DNS-over-HTTPS answers, then the
        // system's first address. distinct() keeps first occurrences, so system [A, B] and DNS [A,
        // C] give [B, C, A].
        return (system.drop(1) + dns.filter { it != system.firstOrNull() } + system.take(1)).distinct()
    }

    /** An A-record lookup asked of Cloudflare directly by address, so it makes no DNS of its own. */
    private fun doh(host: String): List<String> {
        val u = URL("https://1.1.1.1/dns-query?name=${URLEncoder.encode(host, "UTF-8")}&type=A")
        val c = u.openConnection() as HttpsURLConnection
        try {
            c.connectTimeout = 5000; c.readTimeout = 5000; c.useCaches = false
            c.instanceFollowRedirects = false
            c.setRequestProperty("Accept", "application/dns-json")
            if (c.responseCode != 200) return emptyList()
            val json = Http.read(c.inputStream).toString(Charsets.UTF_8)
            // Only type-1 (A) answers match, so CNAME entries are skipped. This relies on "type"
            // coming before "data" within the same object.
            return Regex(""""type"\s*:\s*1\s*,[^}]*"data"\s*:\s*"(\d+\.\d+\.\d+\.\d+)"""")
                .findAll(json).map { it.groupValues[1] }.toList()
        } finally { c.disconnect() }
    }

    /**
     * One HTTPS exchange against a named address instead of the one the name resolves to. The
     * certificate is still checked against the name asked for, so this is not a way of trusting
     * a server that cannot identify itself — it only stops the handshake from needing DNS.
     */
    fun get(u: URL, ip: String, accept: String): ByteArray {
        val host = u.host
        val plain = Socket()
        try {
            try {
                plain.connect(InetSocketAddress(ip, if (u.port > 0) u.port else 443), 5000)
                plain.soTimeout = Policy.TIMEOUT_MS
                val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                val tls = factory.createSocket(plain, host, 443, true) as SSLSocket
                tls.sslParameters = tls.sslParameters.also {
                    // The certificate is checked against the host name, not against the IP address
                    // connected to.
                    it.endpointIdentificationAlgorithm = "HTTPS"
                    it.serverNames = listOf(SNIHostName(host))
                }
                tls.startHandshake()
                val path = (u.path.ifEmpty { "/" }) + (u.query?.let { "?$it" } ?: "")
                tls.outputStream.write(
                    ("GET $path HTTP/1.1\r\nHost: $host\r\n" +
                     "User-Agent: ${Policy.USER_AGENT}\r\nAccept: $accept\r\n" +
                     "Accept-Encoding: identity\r\nConnection: close\r\n\r\n").toByteArray())
                tls.outputStream.flush()
                return Response.parse(tls.inputStream)
            } catch (e: NetError) { throw e } catch (e: IOException) {
                throw NetError(0, "address $ip: ${e.javaClass.simpleName}")
            }
        } finally {
            // A failure to close must not hide the result or the original error.
            runCatching { plain.close() }
        }
    }
}
