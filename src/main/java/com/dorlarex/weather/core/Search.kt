package com.dorlarex.weather.core

import java.io.UnsupportedEncodingException

/** Search-input classification and the geocoding query plan. Pure. */
object Search {
    /**
     * Matches "12345", "12345-6789", "12345 6789" and "123456789"; group 1 keeps only the first
     * five digits.
     */
    private val ZIP = Regex("""^\s*(\d{5})(?:[-\s]?\d{4})?\s*$""")         // 5 digits or 5+4

    fun zip5(q: String): String? = ZIP.find(q)?.groupValues?.get(1)

    fun isZip(q: String) = zip5(q) != null

    /** ZIPs: [ZIP restricted to US, bare ZIP]. Anything else: [the query as typed]. */
    @Throws(UnsupportedEncodingException::class)
    fun urls(q: String): List<String> {
        val zip = zip5(q)
        return when {
            // The US-restricted lookup comes first; the bare ZIP is listed second.
            zip != null -> listOf(OpenMeteo.geocodeUrl(zip, "US"), OpenMeteo.geocodeUrl(zip))
            else -> listOf(OpenMeteo.geocodeUrl(q))
        }
    }

    /** Two trimmed characters minimum. */
    fun usable(q: String) = q.trim().length >= 2
}
