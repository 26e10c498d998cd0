/*
 * Stand-in for weather.gov's API (api.weather.gov: /points and /alerts/active), used by runs and
 * tests here; not the real service. A point is covered when the nearest gazetteer place is in the
 * US and within 300 km; its active alerts are worked out from the next 24 hours of the stand-in's
 * own forecast (Sky.kt): strong gusts give a Wind Advisory or High Wind Warning, deep snow a Winter
 * Weather Advisory or Winter Storm Warning. Boulder's foothills are windy, so Boulder usually has a
 * Wind Advisory; most other places have none.
 */
package com.dorlarex.weather.stubs

import com.dorlarex.weather.core.Json
import com.dorlarex.weather.core.Towns
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.cos
import kotlin.math.roundToInt

/**
 * Routes by path: both routes parse "lat,lon" through point and find the place through cover. Then
 * points lays a grid centred on 60,60 around that place, while alerts samples Sky hourly for 24
 * hours from the start of the current hour. Alerts builds each feature through alert and stamps
 * its times through iso in the place's zone, or UTC outside coverage; now is milliseconds and all
 * times out are seconds.
 */
internal object WeatherGov {
    private const val BASE = "https://api.weather.gov"
    private val WHEN = DateTimeFormatter.ofPattern("MMMM d 'at' h:mma z", Locale.US)
    private val UNTIL = DateTimeFormatter.ofPattern("h a z EEEE", Locale.US)
    private val COMPASS = listOf("North", "Northeast", "East", "Southeast", "South", "Southwest", "West", "Northwest")

    fun answer(path: String, q: Map<String, String>, now: Long): String = when {
        path.startsWith("/points/") -> points(path.removePrefix("/points/"))
        path == "/alerts/active" -> alerts(q["point"] ?: fail(400), now)
        else -> fail(404)
    }

    private fun point(text: String): Pair<Double, Double> {
        val p = text.split(",").map { it.toDoubleOrNull() }
        val lat = p.getOrNull(0)?.takeIf { it in -90.0..90.0 } ?: fail(400)
        val lon = p.getOrNull(1)?.takeIf { it in -180.0..180.0 } ?: fail(400)
        if (p.size != 2) fail(400)
        return lat to lon
    }

    /** The covering place, or null outside the US. */
    private fun cover(lat: Double, lon: Double): Spot? =
        Gazetteer.nearest(lat, lon).takeIf { it.office != null && Towns.km(lat, lon, it.lat, it.lon) <= 300 }

    private fun points(text: String): String {
        val (lat, lon) = point(text)
        val p = cover(lat, lon) ?: fail(404)
        val office = p.office!!.substringBefore(" ")
        // A 2.5 km grid around the place.
        val x = 60 + ((lon - p.lon) * 111.32 * cos(Math.toRadians(lat)) / 2.5).roundToInt()
        val y = 60 + ((lat - p.lat) * 111.32 / 2.5).roundToInt()
        // The real /points properties carry more fields, such as forecastGridData,
        // observationStations and relativeLocation, and their gridX/gridY index the office's fixed
        // grid, not one centred on the nearest place.
        return Json.write(linkedMapOf(
            "@context" to listOf("https://geojson.org/geojson-ld/geojson-context.jsonld"),
            "id" to "$BASE/points/$text", "type" to "Feature",
            "geometry" to linkedMapOf("type" to "Point", "coordinates" to listOf(lon, lat)),
            "properties" to linkedMapOf(
                "gridId" to office, "gridX" to x, "gridY" to y,
                "forecast" to "$BASE/gridpoints/$office/$x,$y/forecast",
                "forecastHourly" to "$BASE/gridpoints/$office/$x,$y/forecast/hourly",
                "timeZone" to p.zone.id,
            ),
        ))
    }

    private fun alerts(text: String, now: Long): String {
        val (lat, lon) = point(text)
        val p = cover(lat, lon)
        val issued = now / 3_600_000 * 3600
        val hours = (0 until 24).map { issued + it * 3600L }
        val sky = hours.map { Sky.at(lat, lon, it) }
        val found = ArrayList<Map<String, Any?>>()
        if (p != null) {
            val gust = sky.maxOf { it.gust }
            if (gust > 60) {
                val windy = hours.indices.filter { sky[it].gust > 60 }
                val mph = { kmh: Double -> (kmh / 1.609).roundToInt() }
                val wind = windy.map { sky[it].wind }
                val from = COMPASS[((sky[windy.first()].dir + 22.5) / 45).toInt() % 8]
                found += alert(
                    p, if (gust > 90) "High Wind Warning" else "Wind Advisory", if (gust > 90) "Severe" else "Moderate",
                    issued, hours[windy.first()], hours[windy.last()] + 3600,
                    "$from winds ${mph(wind.min())} to ${mph(wind.max())} mph with gusts up to ${mph(gust)} mph.",
                    "Gusty winds will blow around unsecured objects. Tree limbs could be blown down and a few power outages may result.",
                    "Winds this strong can make driving difficult, especially for high profile vehicles. Use extra caution.",
                )
            }
            val snow = sky.sumOf { it.snow }
            if (snow > 5) {
                val snowy = hours.indices.filter { sky[it].snow > 0 }
                found += alert(
                    p, if (snow > 15) "Winter Storm Warning" else "Winter Weather Advisory", if (snow > 15) "Severe" else "Moderate",
                    issued, hours[snowy.first()], hours[snowy.last()] + 3600,
                    "Snow expected. Total snow accumulations of ${(snow / 2.54).roundToInt()} inches.",
                    "Plan on slippery road conditions. The hazardous conditions could impact the commute.",
                    "Slow down and use caution while traveling. If you must travel, keep an extra flashlight, food, and water in your vehicle in case of an emergency.",
                )
            }
        }
        return Json.write(linkedMapOf(
            "type" to "FeatureCollection", "features" to found,
            "title" to "Current watches, warnings, and advisories for $text", "updated" to iso(issued, p),
        ))
    }

    private fun alert(
        p: Spot, event: String, severity: String, issued: Long, onset: Long, ends: Long,
        what: String, impacts: String, instruction: String,
    ): Map<String, Any?> {
        val id = "urn:oid:2.49.0.1.840.0.${p.office!!.substringBefore(" ")}.${event.filter { it.isUpperCase() }}.$issued"
        val sender = "NWS " + p.office.substringAfter(" ")
        val zoned = { s: Long -> ZonedDateTime.ofInstant(Instant.ofEpochSecond(s), p.zone) }
        val area = "${p.name} and surrounding area, ${p.region}"
        // The real alert properties also include affectedZones, geocode, references, sender,
        // response and parameters, which this stub leaves out.
        return linkedMapOf(
            "id" to "$BASE/alerts/$id", "type" to "Feature", "geometry" to null,
            "properties" to linkedMapOf(
                "id" to id, "areaDesc" to area, "sent" to iso(issued, p), "effective" to iso(issued, p),
                "onset" to iso(onset, p), "expires" to iso(ends, p), "ends" to iso(ends, p),
                "status" to "Actual", "messageType" to "Alert", "category" to "Met", "severity" to severity,
                "certainty" to "Likely", "urgency" to "Expected", "event" to event, "senderName" to sender,
                "headline" to "$event issued ${WHEN.format(zoned(issued))} until ${WHEN.format(zoned(ends))} by $sender",
                "description" to "* WHAT...$what\n\n* WHERE...$area.\n\n* WHEN...Until ${UNTIL.format(zoned(ends))}.\n\n* IMPACTS...$impacts",
                "instruction" to instruction,
            ),
        )
    }

    private fun iso(s: Long, p: Spot?): String =
        DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochSecond(s), p?.zone ?: ZoneOffset.UTC))
}
