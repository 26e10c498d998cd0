package com.dorlarex.weather.core

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Towns parsed from a tab-separated list.
 *
 * Format, one town per line: name, state, latitude, longitude, population, kind, post ("1" = true),
 * separated by tabs. Empty lines and lines starting with '#' are skipped.
 */
object Towns {
    data class Town(
        val name: String,
        val state: String,
        val lat: Double,
        val lon: Double,
        val population: Long,
        val kind: Int = 0,
        val post: Boolean = false,
    ) {
        /**
         * A population that is missing or fails to parse is stored as 0, so such a town counts as
         * known only through its post flag.
         */
        val known: Boolean get() = population > 0 || post
    }

    fun parse(text: String): List<Town> {
        // Share one instance of each state string.
        val pool = HashMap<String, String>()
        return text.lineSequence()
            .filter { it.isNotEmpty() && it[0] != '#' }
            .mapNotNull { line ->
                val f = line.split('\t')
                // Lines with fewer than five fields are dropped. The kind and post fields are
                // optional and default to 0 and false.
                if (f.size < 5) return@mapNotNull null
                // A bad latitude or longitude drops the whole line, but a bad population only
                // becomes 0.
                Town(
                    f[0], pool.getOrPut(f[1]) { f[1] },
                    f[2].toDoubleOrNull() ?: return@mapNotNull null,
                    f[3].toDoubleOrNull() ?: return@mapNotNull null,
                    f[4].toLongOrNull() ?: 0L,
                    f.getOrNull(5)?.toIntOrNull() ?: 0,
                    f.getOrNull(6) == "1",
                )
            }
            .toList()
    }

    /** Great-circle distance in kilometres. */
    fun km(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
        val dLat = Math.toRadians(bLat - aLat)
        val dLon = Math.toRadians(bLon - aLon)
        val h = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) * sin(dLon / 2).let { it * it }
        // Rounding can push h slightly above 1 for nearly opposite points, and asin would then
        // give NaN. With the clamp the result tops out at half the circumference, about 20015 km.
        return 6371.0 * 2 * asin(sqrt(h.coerceAtMost(1.0)))
    }

    /** Towns within [radiusKm], nearest first, leaving out any named [except]. */
    fun near(all: List<Town>, lat: Double, lon: Double, except: String, radiusKm: Double = 16.0, limit: Int = 8): List<Pair<Town, Double>> =
        all.asSequence()
            .map { it to km(lat, lon, it.lat, it.lon) }
            .filter { it.second <= radiusKm && !it.first.name.equals(except, true) }
            .sortedBy { it.second }
            .take(limit)
            .toList()
}
