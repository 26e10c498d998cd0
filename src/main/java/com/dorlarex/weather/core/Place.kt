package com.dorlarex.weather.core

/**
 * A place the widget can show.
 *
 * `id` is a coordinate key for added places and "here" for the device location. `zone` is the place's time
 * zone id, when known.
 */
data class Place(
    val id: String,
    val name: String,
    val region: String,
    val country: String,
    val countryCode: String,
    val lat: Double,
    val lon: Double,
    val zone: String? = null,
    val here: Boolean = false,
) {
    /** True when the place's country code is US. */
    val us: Boolean get() = countryCode.equals("US", ignoreCase = true)

    /** "Casper, Wyoming" — or, when there is no admin1 level, just the country. */
    val subtitle: String get() = if (here) "Approximate"
    else listOf(region, country).filter { it.isNotEmpty() }.joinToString(", ")

    /**
     * Keys must match those read back in fromMap; "cc" carries the country code.
     */
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "id" to id, "name" to name, "region" to region, "country" to country,
        "cc" to countryCode, "lat" to lat, "lon" to lon, "zone" to zone, "here" to here,
    )

    companion object {
        const val HERE_ID: String = "here"

        /** Stable id for an added place, so re-adding the same spot is recognised as a duplicate. */
        fun idFor(lat: Double, lon: Double): String = "p:${Policy.coord(lat)},${Policy.coord(lon)}"

        // The id is built from the coordinates, so finding the same spot twice yields an equal id.
        fun of(f: OpenMeteo.Found): Place =
            Place(idFor(f.lat, f.lon), f.name, f.region, f.country, f.countryCode, f.lat, f.lon, f.zone)

        // Always uses HERE_ID, so a list holds at most one device location.
        fun here(g: IpApi.Guess): Place =
            Place(HERE_ID, g.city, g.region, g.country, g.countryCode, g.lat, g.lon, g.zone, here = true)

        // Returns null when id, name, lat or lon is absent. Other text fields fall back to empty,
        // and here is set only by a literal true.
        fun fromMap(m: Map<String, Any?>): Place? {
            val id = m.str("id") ?: return null
            val name = m.str("name") ?: return null
            val lat = m.num("lat") ?: return null
            val lon = m.num("lon") ?: return null
            return Place(
                id = id, name = name, region = m.str("region") ?: "", country = m.str("country") ?: "",
                countryCode = m.str("cc") ?: "", lat = lat, lon = lon, zone = m.str("zone"),
                here = m["here"] == true,
            )
        }
    }
}
