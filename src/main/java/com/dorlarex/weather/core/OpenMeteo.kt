/*
 * Builds the Open-Meteo request URLs for forecast, air quality and place search, and turns their
 * JSON replies into Forecast, Air and Found values. The URLs ask for unix-second times, but the
 * parsers also accept local ISO text, which they resolve in the zone read from the reply.
 * parseForecast reads the zone first, because every time conversion after it needs that zone. It
 * then zips the hourly and daily column arrays by index into rows, drops rows whose time cannot be
 * read, and sorts and deduplicates the rows by time. A missing required piece raises
 * ForecastError, while a missing optional value becomes null.
 */
package com.dorlarex.weather.core

import java.net.URLEncoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

/** Open-Meteo request URLs and response parsers: forecast, air quality (US AQI)
 *  and location search. Everything here is a pure function of its inputs. */
object OpenMeteo {
    const val FORECAST = "https://api.open-meteo.com/v1/forecast"
    const val AIR = "https://air-quality-api.open-meteo.com/v1/air-quality"
    const val GEOCODING = "https://geocoding-api.open-meteo.com/v1/search"
    /**
     * Sent as forecast_days, so the daily block holds at most this many dates.
     */
    const val DAYS = 10

    /**
     * These names are sent comma-joined in the request, and parseForecast reads the reply's
     * columns back under the same keys, so a renamed entry must change in both places.
     */
    val CURRENT_FIELDS = listOf(
        "temperature_2m",
        "apparent_temperature",
        "weather_code",
        "relative_humidity_2m",
        "wind_speed_10m",
        "wind_direction_10m",
        "wind_gusts_10m",
        "pressure_msl",
        "is_day",
    )
    val HOURLY_FIELDS = listOf(
        "temperature_2m",
        "apparent_temperature",
        "weather_code",
        "relative_humidity_2m",
        "dew_point_2m",
        "pressure_msl",
        "visibility",
        "precipitation_probability",
        "precipitation",
        "snowfall",
        "wind_speed_10m",
        "wind_direction_10m",
        "wind_gusts_10m",
        "uv_index",
        "is_day",
    )
    val DAILY_FIELDS = listOf(
        "weather_code",
        "temperature_2m_max",
        "temperature_2m_min",
        "sunrise",
        "sunset",
        "uv_index_max",
        "precipitation_sum",
        "snowfall_sum",
        "precipitation_probability_max",
        "wind_speed_10m_max",
        "wind_gusts_10m_max",
        "wind_direction_10m_dominant",
    )

    /**
     * timeformat=unixtime makes the reply's times integer seconds, which is the Number branch in
     * times, instant and dateOf.
     */
    fun forecastUrl(lat: Double, lon: Double): String =
        "$FORECAST?latitude=${Policy.coord(lat)}&longitude=${Policy.coord(lon)}" +
            "&current=${CURRENT_FIELDS.joinToString(",")}" +
            "&hourly=${HOURLY_FIELDS.joinToString(",")}" +
            "&daily=${DAILY_FIELDS.joinToString(",")}" +
            "&timezone=auto&forecast_days=$DAYS&timeformat=unixtime"

    /** US-AQI. Both `current` and one `hourly` day are asked for: `current` is used
     *  when it is recent, the hourly block is the fallback in [parseAir]. */
    fun airUrl(lat: Double, lon: Double): String =
        "$AIR?latitude=${Policy.coord(lat)}&longitude=${Policy.coord(lon)}" +
            "&current=us_aqi&hourly=us_aqi&timezone=auto&forecast_days=1&timeformat=unixtime"

    /**
     * The query is trimmed and URL-encoded as UTF-8, and the country code is appended as given.
     * count=20 caps the number of results.
     */
    fun geocodeUrl(query: String, country: String? = null): String {
        val q = URLEncoder.encode(query.trim(), "UTF-8")
        val code = if (country == null) "" else "&countryCode=$country"
        return "$GEOCODING?name=$q&count=20&language=en&format=json$code"
    }

    fun parseForecast(text: String): Forecast {
        val root = try {
            // JSON syntax errors are rewrapped so callers only need to handle ForecastError.
            Json.obj(text)
        } catch (e: Json.JsonError) {
            throw ForecastError("not a forecast: ${e.message}")
        }
        // A string "error" field and a boolean true "error" are both rejected; only the boolean
        // form carries the provider's reason text.
        if (root.str("error") != null) throw ForecastError("provider error")
        if (root["error"] == true) throw ForecastError(root.str("reason") ?: "provider error")

        // A named zone is preferred. An unknown id falls back to the fixed utc_offset_seconds, so
        // 3600 gives +01:00 with no DST changes.
        val id = root.str("timezone")?.let { runCatching { ZoneId.of(it) }.getOrNull() }
            ?: root.num("utc_offset_seconds")?.let { ZoneOffset.ofTotalSeconds(it.toInt()) }
            ?: throw ForecastError("no time zone")
        val lat = root.num("latitude") ?: throw ForecastError("no latitude")
        val lon = root.num("longitude") ?: throw ForecastError("no longitude")

        val hourly = root.objOrNull("hourly") ?: throw ForecastError("no hourly")
        val rawTimes = hourly.listOrNull("time") ?: throw ForecastError("no hourly times")
        // Entries that cannot be read come back as null; only an all-null list is rejected, so the
        // hour list below is never empty.
        val hTimes = times(rawTimes, id)
        if (hTimes.all { it == null }) throw ForecastError("no hours")
        // Each column is padded or cut to hTimes.size so that index i lines up with time i, and a
        // missing column yields all nulls.
        fun hv(k: String) = values(hourly.listOrNull(k), hTimes.size)
        val temp = hv("temperature_2m")
        val feels = hv("apparent_temperature")
        val code = hv("weather_code")
        val hum = hv("relative_humidity_2m")
        val dew = hv("dew_point_2m")
        val pres = hv("pressure_msl")
        val vis = hv("visibility")
        val pop = hv("precipitation_probability")
        val rain = hv("precipitation")
        val snow = hv("snowfall")
        val wind = hv("wind_speed_10m")
        val dir = hv("wind_direction_10m")
        val gust = hv("wind_gusts_10m")
        val uv = hv("uv_index")
        val day = hv("is_day")
        // Rows with a null time are dropped. sortedBy is stable, so distinctBy keeps the earlier
        // of two equal times as they appeared in the reply.
        val hours = hTimes.indices.mapNotNull { i ->
            hTimes[i]?.let {
                // weather_code is truncated to Int, and is_day 0 or 1 becomes a Boolean through
                // the 0.5 threshold.
                Hour(it, temp[i], feels[i], code[i]?.toInt(), hum[i], dew[i], pres[i], vis[i],
                    pop[i], rain[i], snow[i], wind[i], dir[i], gust[i], uv[i], day[i]?.let { d -> d >= 0.5 })
            }
        }
            .sortedBy { it.time }
            .distinctBy { it.time }

        val daily = root.objOrNull("daily") ?: throw ForecastError("no daily")
        val rawDates = daily.listOrNull("time") ?: throw ForecastError("no daily times")
        // Unix-second dates map to the place's calendar date through Times.date in zone id, while
        // ISO text is parsed as a date alone.
        val days0 = rawDates.map { dateOf(it, id) }
        fun dv(k: String) = values(daily.listOrNull(k), rawDates.size)
        // Sunrise and sunset become UTC ms sized to the date list, with null where a value is
        // missing or cannot be read.
        fun dt(k: String): List<Long?> {
            val source = daily.listOrNull(k)
            return List(rawDates.size) { source?.getOrNull(it)?.let { v -> instant(v, id) } }
        }
        val dCode = dv("weather_code")
        val dMax = dv("temperature_2m_max")
        val dMin = dv("temperature_2m_min")
        val rise = dt("sunrise")
        val set = dt("sunset")
        val dUv = dv("uv_index_max")
        val dRain = dv("precipitation_sum")
        val dSnow = dv("snowfall_sum")
        val dPop = dv("precipitation_probability_max")
        val dWind = dv("wind_speed_10m_max")
        val dGust = dv("wind_gusts_10m_max")
        val dDir = dv("wind_direction_10m_dominant")
        val forecastDays = days0.indices.mapNotNull { i ->
            days0[i]?.let {
                Day(
                    it, dCode[i]?.toInt(), dMax[i], dMin[i], rise[i], set[i], dUv[i], dRain[i],
                    dSnow[i], dPop[i], dWind[i], dGust[i], dDir[i],
                )
            }
        }.sortedBy { it.date }.distinctBy { it.date }
        // Unlike hours, days can end up empty when every date fails to parse, so that case is
        // checked here.
        if (forecastDays.isEmpty()) throw ForecastError("no days")

        // Current is optional: a missing block or an unreadable time gives a null current rather
        // than an error.
        val current = root.objOrNull("current")?.let { m ->
            m["time"]?.let { instant(it, id) }?.let { t ->
                Current(
                    t, m.num("temperature_2m"), m.num("apparent_temperature"),
                    m.num("weather_code")?.toInt(), m.num("relative_humidity_2m"),
                    m.num("wind_speed_10m"), m.num("wind_direction_10m"), m.num("wind_gusts_10m"),
                    m.num("pressure_msl"), m.num("is_day")?.let { it >= 0.5 },
                )
            }
        }
        return Forecast(lat, lon, id, current, hours, forecastDays)
    }

    /** Reads [n] values from [l]; missing, non-numeric and NaN entries become null. */
    private fun values(l: List<Any?>?, n: Int): List<Double?> =
        List(n) { (l?.getOrNull(it) as? Number)?.toDouble()?.takeIf { v -> !v.isNaN() } }

    /** Integer seconds, or local ISO text, to UTC ms.
     *
     *  A text instant is local wall time, and wall time is repeated at every DST
     *  fall-back. Of the valid offsets, the earliest candidate later than the
     *  previous parsed time is taken, else the first offset.
     *  Unix-second arrays are unambiguous and unaffected. */
    internal fun times(l: List<Any?>, zone: ZoneId): List<Long?> {
        // Holds the last successfully parsed instant; null entries leave it unchanged.
        var floor = Long.MIN_VALUE
        return l.map { v ->
            val ms = when (v) {
                is Number -> v.toLong() * 1000
                is String -> runCatching { LocalDateTime.parse(v) }.getOrNull()?.let { naive ->
                    val offsets = zone.rules.getValidOffsets(naive)
                    // At a fall-back where 01:30 occurs at +02:00 and again at +01:00, with 00:30
                    // at +02:00 before it, the first 01:30 maps to 23:30 UTC. The repeated 01:30
                    // must be later than that floor, so it maps to 00:30 UTC.
                    when (offsets.size) {
                        // In a one-hour spring gap, 02:30 does not exist and comes out as 03:30 at
                        // the new offset.
                        0 -> naive.atZone(zone).toInstant().toEpochMilli() // spring gap: ZonedDateTime shifts by the gap
                        else -> offsets.map { naive.toInstant(it).toEpochMilli() }
                            .sorted().firstOrNull { it > floor } ?: naive.toInstant(offsets.first()).toEpochMilli()
                    }
                }

                else -> null
            }
            floor = ms ?: floor
            ms
        }
    }

    /** A full-ISO daily time ("2026-07-11T05:27") anchors in the place's zone. */
    private fun instant(v: Any, zone: ZoneId): Long? = when (v) {
        is Number -> v.toLong() * 1000
        is String -> runCatching { LocalDateTime.parse(v).atZone(zone) }.getOrNull()?.toInstant()?.toEpochMilli()
        else -> null
    }

    /**
     * Unreadable values give null, and parseForecast then drops that day.
     */
    private fun dateOf(v: Any?, zone: ZoneId): LocalDate? = when (v) {
        is Number -> Times.date(v.toLong() * 1000, zone)
        is String -> runCatching { LocalDate.parse(v) }.getOrNull()
        else -> null
    }

    /** Location search. Name-less, out-of-range and duplicate results are dropped. */
    fun parseGeocode(text: String): List<Found> {
        // Unlike parseForecast, JSON syntax errors here propagate as Json.JsonError.
        val root = Json.obj(text)
        if (root["error"] == true) throw ForecastError(root.str("reason") ?: "search error")
        // A reply without "results" means no matches, so it returns an empty list rather than an
        // error.
        val list = root.listOrNull("results") ?: return emptyList()
        return list.mapNotNull { v ->
            val m = v as? Map<*, *> ?: return@mapNotNull null
            val lat = m.num("latitude") ?: return@mapNotNull null
            val lon = m.num("longitude") ?: return@mapNotNull null
            // Coordinates outside the valid latitude and longitude ranges are dropped.
            if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return@mapNotNull null
            val name = m.str("name") ?: return@mapNotNull null
            // Missing admin1, country or country_code become empty strings. Duplicates are judged
            // on name, region, country and the Policy.coord form of the coordinates.
            Found(
                name, m.str("admin1") ?: "", m.str("country") ?: "", m.str("country_code") ?: "",
                lat, lon, m.str("timezone"),
            )
        }.distinctBy { listOf(it.name, it.region, it.country, Policy.coord(it.lat), Policy.coord(it.lon)) }
    }

    /**
     * One search hit. zone is the raw time-zone id text, or null when the reply has none.
     */
    data class Found(
        val name: String,
        val region: String,
        val country: String,
        val countryCode: String,
        val lat: Double,
        val lon: Double,
        val zone: String?,
    )

    /** The US-AQI value live at [now]: the `current` value if it is within two hours
     *  of now, else the value of the hourly entry containing now. Null = no value. */
    fun parseAir(text: String, now: Long): Air? {
        val root = Json.obj(text)
        if (root["error"] == true) throw ForecastError(root.str("reason") ?: "air quality error")
        /**
         * Unlike the forecast parser, a missing or unknown zone falls back to UTC.
         */
        val id = root.str("timezone")?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneOffset.UTC
        root.objOrNull("current")?.let { m ->
            val t = m["time"]?.let { instant(it, id) }
            val v = m.num("us_aqi")
            // 7_200_000 ms is two hours. With now at 10:00, a current time of 08:30 is used and
            // 07:30 falls through to hourly. Because of abs, a time up to two hours ahead is also
            // accepted.
            if (t != null && v != null && kotlin.math.abs(now - t) <= 7_200_000L) return Air(t, v.toInt())
        }
        val hourly = root.objOrNull("hourly") ?: return null
        /**
         * A missing hourly time list gives null rather than an error.
         */
        val hTimes = times(hourly.listOrNull("time") ?: return null, id)
        val aqi = values(hourly.listOrNull("us_aqi"), hTimes.size)
        for (i in hTimes.indices) {
            val t = hTimes[i] ?: continue
            // Hours are half-open, [t, t + HOUR_MS). If the covering hour has no value, the result
            // is null without trying other hours.
            if (now >= t && now < t + Forecast.HOUR_MS) return aqi[i]?.let { Air(t, it.toInt()) }
        }
        return null
    }

    /**
     * time is the UTC ms of the value used, either the current time or the start of the covering
     * hour.
     */
    data class Air(val time: Long, val usAqi: Int)
}
