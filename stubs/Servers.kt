/*
 * Stand-in for the servers the app calls: Open-Meteo (forecast, air quality, geocoding search),
 * weather.gov, ipapi.co and OpenFreeMap, used by runs and tests here; not the real services. It
 * answers the URLs the app builds, computing each answer from the request, the gazetteer and its
 * clock. This file holds the dispatch, Open-Meteo's geocoding search and ipapi.co's lookup; Sky.kt,
 * WeatherGov.kt and Tiles.kt answer the rest.
 */
package com.dorlarex.weather.stubs

import com.dorlarex.weather.Fetcher
import com.dorlarex.weather.NetError
import com.dorlarex.weather.core.Json
import java.net.URI
import java.net.URLDecoder

object Servers : Fetcher {
    /** The time the servers answer for, in ms. */
    @Volatile var clock: () -> Long = { System.currentTimeMillis() }

    /** The gazetteer place ipapi.co gives as this machine's town ("Boulder", "Springfield, Illinois"). */
    @Volatile var town: String? = System.getProperty("stubs.town")

    override fun get(url: String, accept: String): String = String(answer(url), Charsets.UTF_8)

    /** The raw answer, for MapTiles.fetch. */
    fun bytes(url: String): ByteArray = answer(url)

    private fun answer(url: String): ByteArray {
        val u = runCatching { URI(url) }.getOrNull() ?: throw NetError(0, "bad url")
        if (u.scheme != "https") throw NetError(0, "not https")
        val q = query(u.rawQuery)
        val path = u.path.orEmpty()
        val text = when ("${u.host}$path") {
            "geocoding-api.open-meteo.com/v1/search" -> geocode(q)
            "api.open-meteo.com/v1/forecast" -> Sky.forecast(q, clock())
            "air-quality-api.open-meteo.com/v1/air-quality" -> Sky.air(q, clock())
            "ipapi.co/json/", "ipapi.co/json" -> ipapi()
            else -> when {
                u.host == "api.weather.gov" -> WeatherGov.answer(path, q, clock())
                u.host == "tiles.openfreemap.org" -> return Tiles.answer(path, clock())
                else -> fail(404)
            }
        }
        return text.toByteArray(Charsets.UTF_8)
    }

    private fun geocode(q: Map<String, String>): String {
        val name = q["name"] ?: fail(400)
        val count = q["count"]?.toIntOrNull() ?: 10
        if (count !in 1..100) fail(400)
        val country = q["countryCode"]
        val typed = Gazetteer.fold(name)
        val hits = if (country == "US" && Regex("\\d{5}").matches(name)) {
            Gazetteer.places.filter { name in it.zips }
        } else {
            // Exact names first, then by size, as the real search ranks by population.
            Gazetteer.places.filter { typed.length >= 2 && Gazetteer.fold(it.name).startsWith(typed) }
                .filter { country == null || it.code == country }
                .sortedWith(compareBy<Spot> { Gazetteer.fold(it.name) != typed }.thenByDescending { it.population })
        }.take(count)
        val out = linkedMapOf<String, Any?>("generationtime_ms" to 0.1)
        if (hits.isNotEmpty()) out["results"] = hits.map { p ->
            linkedMapOf(
                "id" to Gazetteer.places.indexOf(p) + 1, "name" to p.name, "latitude" to p.lat,
                "longitude" to p.lon, "feature_code" to "PPL", "country_code" to p.code,
                "timezone" to p.zone.id, "population" to p.population, "postcodes" to p.zips.ifEmpty { null },
                "country" to p.country, "admin1" to p.region.ifEmpty { null },
            )
        }
        return Json.write(out)
    }

    private fun ipapi(): String {
        val name = town
        val p = name?.let(Gazetteer::named)
            ?: return Json.write(linkedMapOf("error" to true, "reason" to if (name == null) "Reserved IP Address" else "No place named $name"))
        return Json.write(linkedMapOf(
            // From 203.0.113.0/24, the range kept for documentation: no real machine.
            "ip" to "203.0.113.${Gazetteer.places.indexOf(p) + 1}",
            "city" to p.name, "region" to p.region, "country" to p.code, "country_name" to p.country,
            "country_code" to p.code, "postal" to p.zips.firstOrNull(), "latitude" to p.lat,
            "longitude" to p.lon, "timezone" to p.zone.id,
        ))
    }
}

internal fun fail(code: Int): Nothing = throw NetError(code, "HTTP $code")

internal fun query(raw: String?): Map<String, String> =
    raw.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split("=", limit = 2) + "").take(2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }
