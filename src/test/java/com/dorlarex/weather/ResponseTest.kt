/*
 * Checks Response.parse against raw HTTP replies read from a byte stream. It covers bodies framed
 * by Content-Length, by chunked encoding or by the end of the stream, error statuses raised as
 * NetError with an optional retry time, and malformed or oversized replies. The helpers join
 * header text and body bytes into one stream, and fail returns the thrown NetError so its code,
 * message and retryAt can be checked.
 */
package com.dorlarex.weather

import com.dorlarex.weather.core.Policy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream

class ResponseTest {
    private fun parse(head: String, body: ByteArray = ByteArray(0)) =
        String(Response.parse(ByteArrayInputStream(head.toByteArray() + body)))

    private fun fail(head: String, body: ByteArray = ByteArray(0)) =
        assertThrows(NetError::class.java) { parse(head, body) }

    @Test fun bodies() {
        // With Content-Length 5, the body stops after "hello", and the bytes past the declared
        // length are not returned.
        assertEquals("hello", parse("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello, and more"))
        // Chunk sizes are hex: 5 gives "hello", with its ;name=value extension skipped, and A
        // (ten) gives ", world!!!". The zero chunk ends the body, and the trailer after it is not
        // returned.
        assertEquals("hello, world!!!", parse(
            "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" +
                "5;name=value\r\nhello\r\nA\r\n, world!!!\r\n0\r\nX-Checksum: 1\r\n\r\n",
        ))
        // With no length header, the body runs to the end of the stream, and bare LF line ends are
        // accepted.
        assertEquals("all of it\n", parse("HTTP/1.0 200 OK\nServer: x\n\nall of it\n"))
    }

    @Test fun errorReplies() {
        assertEquals(404, fail("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n").code)
        val before = System.currentTimeMillis()
        val busy = fail("HTTP/1.1 429 Too Many Requests\r\nRetry-After: 120\r\n\r\n")
        assertEquals(429, busy.code)
        // A Retry-After given in seconds becomes an absolute time: 120 000 ms added to the clock
        // during parsing, so it lies between the clock read before the call and after it.
        assertTrue(busy.retryAt!! in before + 120_000..System.currentTimeMillis() + 120_000)
        val down = fail("HTTP/1.1 503 Service Unavailable\r\nRetry-After: Wed, 21 Oct 2015 07:28:00 GMT\r\n\r\n")
        assertEquals(503 to 1_445_412_480_000L, down.code to down.retryAt)
        assertNull(fail("HTTP/1.1 503 Service Unavailable\r\n\r\n").retryAt)
    }

    @Test fun truncatedAndBrokenReplies() {
        // Every reply here fails with code 0 instead of an HTTP status. The list covers an empty
        // reply, one cut off in the headers, body or final chunk, a bad chunk size, a
        // Content-Length listing two values, no status line and a header without a colon. Each
        // reply is also the assertion's message.
        for (r in listOf(
            "", "HTTP/1.1 200 OK\r\nContent-Le", "HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc",
            "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhel",
            "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n0\r\n",
            "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\n",
            "HTTP/1.1 200 OK\r\nContent-Length: 3, 4\r\n\r\nabcd", "<html>\r\n\r\n", "HTTP/1.1 200 OK\r\nno colon\r\n\r\n",
        )) assertEquals(r, 0, fail(r).code)
    }

    @Test fun oversizedBodiesAreRefused() {
        val max = Policy.MAX_BYTES
        val big = ByteArray(max + 1) { 'a'.code.toByte() }
        for ((head, body) in listOf(
            "HTTP/1.1 200 OK\r\nContent-Length: ${max + 1}\r\n\r\n" to ByteArray(0),
            "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n${Integer.toHexString(max + 1)}\r\n" to big,
            "HTTP/1.1 200 OK\r\n\r\n" to big,
        )) {
            // A declared length, a chunk size or an unframed body one byte over the cap all fail
            // the same way.
            val e = fail(head, body)
            assertEquals(0 to "answer too large", e.code to e.message)
        }
        // A body of exactly Policy.MAX_BYTES is accepted, so the cap is inclusive.
        assertArrayEquals(big.copyOf(max), Response.parse(ByteArrayInputStream("HTTP/1.1 200 OK\r\n\r\n".toByteArray() + big.copyOf(max))))
    }
}
