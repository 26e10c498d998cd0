package com.dorlarex.weather.core

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToLong

/** Every policy constant, in one place, plus the pure policy checks; only [Cooldown] keeps state. */
object Policy {
    const val TIMEOUT_MS = 10_000                  // per network request
    const val MAX_BYTES = 2_097_152                // response cap
    const val POINTS_TTL_MS = 30L * 24 * 3_600_000 // NWS /points re-validation (monthly)
    const val OPEN_AFTER_MS = 30L * 60_000         // a layer is too fresh below this
    const val ALERTS_FRESH_MS = 60L * 60_000       // "no alerts" visible this long after a check
    const val COOLDOWN_MS = 60_000L                // double-refresh guard per key
    const val MAX_PLACES = 10
    const val USER_AGENT = "BookedWeather"

    fun coord(v: Double): String {
        val r = (v * 100).roundToLong() / 100.0    // rounded to 2 dp
        // Rounding a small negative such as -0.004 yields "-0.00"; it is mapped to "0.00" so both
        // sides of zero give one string.
        return "%.2f".format(Locale.US, r).let { if (it == "-0.00") "0.00" else it }
    }

    /**
     * Also due when the clock reads more than 5 minutes before the fetch time; a smaller backward
     * skew is tolerated.
     */
    fun dueOnOpen(fetchedAt: Long?, now: Long) = fetchedAt == null || now - fetchedAt > OPEN_AFTER_MS || now < fetchedAt - 5 * 60_000

    fun pointsDue(checkedAt: Long?, now: Long) = checkedAt == null || now - checkedAt > POINTS_TTL_MS || now < checkedAt

    /** Retry-After: delta-seconds or an HTTP-date, clamped to 24 h ahead. */
    fun retryAfter(header: String?, now: Long): Long? {
        val s = header?.trim()?.ifEmpty { null } ?: return null
        // Delta-seconds: "120" gives now + 120 000 ms; a negative counts as 0 and anything over a
        // day as 86 400.
        s.toLongOrNull()?.let { return now + it.coerceIn(0, 86_400) * 1000 }
        return try {
            val at = ZonedDateTime.parse(s, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
            // Only the upper bound is clamped: an HTTP-date in the past is returned as is.
            at.coerceAtMost(now + 86_400_000)
        } catch (_: Throwable) { null }
    }

    /** Widget bindings → the distinct places to fetch. Pure, so it is testable. */
    fun widgetPlaces(bindings: Collection<WidgetBinding>, places: PlaceList): List<Place> =
        bindings.mapNotNull(places::resolve).distinctBy { it.id }

    /** Daily request count: per pull, 3 requests for a US place and 2 for any other. */
    fun dailyRequests(places: List<Place>, everyHours: Int) =
        if (everyHours <= 0) 0 else (24 / everyHours) * places.sumOf { if (it.us) 3 else 2 as Int }

    /** Per-key double-refresh cooldown: a tap inside the window is ignored. */
    class Cooldown(private val ms: Long = COOLDOWN_MS) {
        private val last = HashMap<String, Long>()
        @Synchronized fun tap(key: String, now: Long): Boolean {
            val prev = last[key]
            // A negative gap, from a clock set back, lets the tap through and restarts the window.
            if (prev != null && now - prev in 0 until ms) return false
            last[key] = now
            return true
        }
        @Synchronized fun clear() = last.clear()
    }
}
