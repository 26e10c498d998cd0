package com.dorlarex.weather.core

/**
 * A coarse, city-level location guess read from an IP geolocation response.
 * Parsing never throws; anything unusable yields null.
 */
object IpApi {

    const val URL = "https://ipapi.co/json/"

    data class Guess(
        val city: String,
        val region: String,
        val countryCode: String,
        val country: String,
        val lat: Double,
        val lon: Double,
        val zone: String?,
    ) {
        /** "Hialeah, Florida, US. Use it?" — the non-empty place parts followed by the prompt. */
        val question: String
            get() = listOf(city, region, countryCode).filter { it.isNotEmpty() }.joinToString(", ") + ". Use it?"
    }

    fun parse(text: String): Guess? {
        val root = runCatching { Json.obj(text) }.getOrNull() ?: return null
        if (root["error"] == true) return null        // an error response carries no location
        val lat = root.num("latitude") ?: return null
        val lon = root.num("longitude") ?: return null
        // Out-of-range coordinates are unusable, and so is exactly 0,0; a single zero such as 0,5
        // still passes.
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0 || lat == 0.0 && lon == 0.0) return null
        val city = root.str("city") ?: return null    // no city, no question to ask
        // Country code falls back to the "country" field, then to empty. Region and country name
        // default to empty, and question drops the empty parts.
        return Guess(
            city = city,
            region = root.str("region").orEmpty(),
            countryCode = root.str("country_code") ?: root.str("country").orEmpty(),
            country = root.str("country_name").orEmpty(),
            lat = lat, lon = lon,
            zone = root.str("timezone"),
        )
    }
}
