/*
 * Stand-in for Open-Meteo's forecast API (api.open-meteo.com/v1/forecast) and air-quality API
 * (air-quality-api.open-meteo.com/v1/air-quality), used by runs and tests here; not the real
 * services. Its weather is made up but deterministic: smooth sums of sines of time and position
 * give seasons, days and nights, dry spells, rain, snow when cold and now and then thunder, and
 * every value of an hour is derived from the same few terms, so code, rain, wind and humidity agree.
 */
package com.dorlarex.weather.stubs

import com.dorlarex.weather.core.Json
import com.dorlarex.weather.core.Towns
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin

internal object Sky {
    private const val TAU = 2 * PI

    /** One instant's weather. rain (mm) and snow (cm) are the hour's amounts; wind in km/h. */
    class Hour(
        val temp: Double, val feels: Double, val code: Int, val humidity: Int, val dew: Double,
        val pressure: Double, val visibility: Double, val pop: Int, val rain: Double, val snow: Double,
        val wind: Double, val dir: Int, val gust: Double, val uv: Double, val day: Boolean,
    )

    /** The weather at [lat], [lon] at [t] (epoch seconds). */
    fun at(lat: Double, lon: Double, t: Long): Hour {
        val d = t / 86_400.0
        val doy = d.mod(365.2425)
        val la = Math.toRadians(lat)
        val lo = Math.toRadians(lon)
        val sh = (d.mod(1.0) * 24 + lon / 15 + eot(doy) / 60).mod(24.0)
        val warmth = cos(TAU * (sh - 15) / 24) // 1 mid-afternoon, -1 before dawn

        // Weather systems drift east: a slow, a middling and a fast wave, and a local wet or dry bias.
        val slow = sin(TAU * d / 4.3 - 2 * lo + la)
        val mid = sin(TAU * d / 2.7 - 3 * lo + 2 * la + 1.3)
        val fast = sin(TAU * d / 0.93 + 7 * lo + 4 * la)
        val w = 0.55 * slow + 0.3 * mid + 0.15 * fast + 0.1 * sin(5 * la + 3 * lo)
        val cloud = (0.5 + w).coerceIn(0.0, 1.0)
        val rate = r1(max(0.0, w - 0.4) * 3)

        // Warmer towards the equator, seasons growing with latitude, milder on west coasts.
        val coast = min(1.0, (exp(-((lon - 5) / 40).pow(2)) + exp(-((lon + 125) / 8).pow(2))) *
            ((abs(lat) - 35) / 15).coerceIn(0.0, 1.0))
        val mean = 27 - 33 * sin(la).pow(2) + 5 * coast
        val swing = (1 + 15 * abs(sin(la))) * (1 - 0.4 * coast)
        val season = cos(TAU * (doy - 200) / 365.2425) * (if (lat < 0) -1 else 1)
        val spell = (1 + 3 * abs(sin(la))) * sin(TAU * d / 9.1 - lo + 3 * la)
        val temp = r1(mean + swing * season + spell - 3 * max(w, 0.0) + (5 - 3 * cloud) * warmth)

        val snow = if (rate > 0 && temp <= 0.5) r1(rate * 0.7) else 0.0
        val thunder = rate > 0 && temp >= 18 && fast > 0.3
        val moist = sin(TAU * d / 5.7 + 4 * la + 6 * lo)
        val humidity = (if (rate > 0) 90 + 8 * min(1.0, rate / 2)
            else 62 + 25 * cloud - 15 * (1 - cloud) * warmth + 10 * moist).roundToInt().coerceIn(12, 100)

        val breeze = 5 + 12 * (0.5 + 0.5 * sin(TAU * d / 3.3 + 3 * la - 2 * lo)) + 14 * max(w, 0.0) + 4 * max(0.0, warmth)
        // Downslope winds off the Front Range, within 60 km of the foothills west of Boulder: on
        // about seven days in ten Boulder has a weather.gov Wind Advisory (now and then a High Wind
        // Warning), its neighbours on three to five. Elsewhere gusts pass 60 km/h only in
        // thunderstorms, so most places have no alert, bar a winter storm now and then.
        val foothills = (1 - Towns.km(lat, lon, 40.05, -105.35) / 60).coerceIn(0.0, 1.0)
        val downslope = 40 * foothills * (0.6 + 0.4 * sin(TAU * d / 3.1 + 0.5))
        val wind = breeze + downslope
        val gust = wind * (1.45 + 0.1 * (1 + fast)) + if (thunder) 25 else 0
        val from = (if (abs(lat) > 30) 250 else 80) + 70 * sin(TAU * d / 3.3 + la) + 40 * w
        val dir = ((from * breeze + 280 * downslope) / wind).roundToInt().mod(360)

        val code = when {
            thunder -> 95
            snow > 0 -> if (snow < 0.3) 71 else if (snow < 1.0) 73 else 75
            rate > 0 && fast > 0.5 -> if (rate < 1.5) 80 else 81
            rate > 0 -> if (rate < 0.8) 61 else if (rate < 2.5) 63 else 65
            humidity >= 95 && wind < 12 -> 45
            cloud < 0.15 -> 0
            cloud < 0.4 -> 1
            cloud < 0.7 -> 2
            else -> 3
        }
        val haze = ((humidity - 70) / 30.0).coerceIn(0.0, 1.0)
        val visibility = if (code == 45) 400.0 else (24_140 * (1 - 0.5 * haze) / (1 + rate + 4 * snow) / 10).roundToInt() * 10.0

        val dec = declination(doy)
        val sunUp = sin(la) * sin(dec) + cos(la) * cos(dec) * cos(TAU * (sh - 12) / 24)
        val uv = if (sunUp > 0) r1(12.5 * sunUp * sunUp * (1 - 0.65 * cloud)) else 0.0

        // Apparent temperature after Steadman, without sunshine: vapour pressure and wind in m/s.
        val vapour = humidity / 100.0 * 6.105 * exp(17.27 * temp / (237.7 + temp))
        val feels = r1(temp + 0.33 * vapour - 0.7 * wind / 3.6 - 4)
        val g = ln(humidity / 100.0) + 17.625 * temp / (243.04 + temp)
        val dew = r1(243.04 * g / (17.625 - g))
        val pressure = r1(1013 - 14 * w + 5 * sin(TAU * d / 6.1 + 2 * lo))
        val pop = (w / 0.45 * 100).roundToInt().coerceIn(0, 100)
        return Hour(
            temp, feels, code, humidity, dew, pressure, visibility, pop, rate, snow, r1(wind), dir,
            r1(gust), uv, sunUp > sin(Math.toRadians(-0.833)),
        )
    }

    /** Sunrise and sunset (epoch seconds) of [date] at [lat], [lon]. */
    fun sun(lat: Double, lon: Double, date: LocalDate): Pair<Long, Long> {
        val doy = (date.toEpochDay() + 0.5).mod(365.2425)
        val noon = date.toEpochDay() * 86_400 + (12 - lon / 15 - eot(doy) / 60) * 3600
        val la = Math.toRadians(lat)
        val dec = declination(doy)
        val cosH = ((sin(Math.toRadians(-0.833)) - sin(la) * sin(dec)) / (cos(la) * cos(dec))).coerceIn(-1.0, 1.0)
        val half = acos(cosH) / TAU * 86_400
        return (noon - half).roundToLong() to (noon + half).roundToLong()
    }

    /** US AQI at [t]: a local base, rush hours, still air, now and then smoke; rain washes it. */
    fun aqi(lat: Double, lon: Double, t: Long): Int {
        val h = at(lat, lon, t)
        val d = t / 86_400.0
        val la = Math.toRadians(lat)
        val lo = Math.toRadians(lon)
        val sh = (d.mod(1.0) * 24 + lon / 15).mod(24.0)
        val base = 28 + 22 * (0.5 + 0.5 * sin(7 * la + 5 * lo))
        val traffic = 14 * exp(-(sh - 8).pow(2) / 6) + 10 * exp(-(sh - 19).pow(2) / 8)
        val still = 18 * (1 - min(h.wind, 25.0) / 25)
        val smoke = 60 * max(0.0, sin(TAU * d / 11.3 + 4 * lo + 2 * la)).pow(4)
        return (base + traffic + still + smoke - if (h.rain > 0) 15 else 0).roundToInt().coerceIn(5, 300)
    }

    fun forecast(q: Map<String, String>, now: Long): String {
        val a = Ask(q, now)
        val out = a.head()
        if (a.current.isNotEmpty()) {
            val h = at(a.lat, a.lon, a.quarter)
            out["current"] = linkedMapOf<String, Any?>("time" to a.quarter, "interval" to 900) +
                a.current.associateWith { hourly(it, h) }
        }
        if (a.hourly.isNotEmpty()) {
            val hs = a.hours.map { at(a.lat, a.lon, it) }
            out["hourly"] = linkedMapOf<String, Any?>("time" to a.hours) + a.hourly.associateWith { f -> hs.map { hourly(f, it) } }
        }
        if (a.daily.isNotEmpty()) {
            val days = a.hours.groupBy { Instant.ofEpochSecond(it).atZone(a.zone).toLocalDate() }
                .mapValues { (_, ts) -> ts.map { at(a.lat, a.lon, it) } }
            out["daily"] = linkedMapOf<String, Any?>("time" to days.keys.map { it.atStartOfDay(a.zone).toEpochSecond() }) +
                a.daily.associateWith { f -> days.map { (date, hs) -> daily(f, date, hs, a) } }
        }
        return Json.write(out)
    }

    fun air(q: Map<String, String>, now: Long): String {
        val a = Ask(q, now)
        if ((a.current + a.hourly).any { it != "us_aqi" }) fail(400)
        val out = a.head()
        if (a.current.isNotEmpty()) out["current"] = linkedMapOf("time" to a.quarter, "interval" to 900, "us_aqi" to aqi(a.lat, a.lon, a.quarter))
        if (a.hourly.isNotEmpty()) out["hourly"] = linkedMapOf("time" to a.hours, "us_aqi" to a.hours.map { aqi(a.lat, a.lon, it) })
        return Json.write(out)
    }

    /** A request's point, zone and span: the hours of forecast_days local days from today's midnight. */
    private class Ask(q: Map<String, String>, now: Long) {
        val lat = q["latitude"]?.toDoubleOrNull()?.takeIf { it in -90.0..90.0 } ?: fail(400)
        val lon = q["longitude"]?.toDoubleOrNull()?.takeIf { it in -180.0..180.0 } ?: fail(400)
        val zone: ZoneId = when (val z = q["timezone"]) {
            null -> ZoneOffset.UTC
            "auto" -> Gazetteer.nearest(lat, lon).zone
            else -> runCatching { ZoneId.of(z) }.getOrNull() ?: fail(400)
        }
        val days = q["forecast_days"]?.toIntOrNull()?.takeIf { it in 0..16 } ?: if ("forecast_days" in q) fail(400) else 7
        val current = list(q["current"])
        val hourly = list(q["hourly"])
        val daily = list(q["daily"])
        val quarter = now / 900_000 * 900
        val hours: List<Long>

        init {
            // Only epoch seconds are given, which is what the app asks for.
            if (q["timeformat"] != "unixtime") fail(400)
            val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
            val end = today.plusDays(days.toLong()).atStartOfDay(zone).toEpochSecond()
            hours = generateSequence(today.atStartOfDay(zone).toEpochSecond()) { it + 3600 }.takeWhile { it < end }.toList()
        }

        fun head() = linkedMapOf<String, Any?>(
            "latitude" to lat, "longitude" to lon, "generationtime_ms" to 0.2,
            "utc_offset_seconds" to zone.rules.getOffset(Instant.ofEpochSecond(quarter)).totalSeconds,
            "timezone" to zone.id,
        )

        private fun list(s: String?) = s.orEmpty().split(",").filter { it.isNotEmpty() }
    }

    private fun hourly(field: String, h: Hour): Any = when (field) {
        "temperature_2m" -> h.temp
        "apparent_temperature" -> h.feels
        "weather_code" -> h.code
        "relative_humidity_2m" -> h.humidity
        "dew_point_2m" -> h.dew
        "pressure_msl" -> h.pressure
        "visibility" -> h.visibility
        "precipitation_probability" -> h.pop
        "precipitation" -> h.rain
        "snowfall" -> h.snow
        "wind_speed_10m" -> h.wind
        "wind_direction_10m" -> h.dir
        "wind_gusts_10m" -> h.gust
        "uv_index" -> h.uv
        "is_day" -> if (h.day) 1 else 0
        else -> fail(400)
    }

    private fun daily(field: String, date: LocalDate, hs: List<Hour>, a: Ask): Any = when (field) {
        // The most severe of the day's codes, as the real service gives.
        "weather_code" -> hs.maxOf { it.code }
        "temperature_2m_max" -> hs.maxOf { it.temp }
        "temperature_2m_min" -> hs.minOf { it.temp }
        "sunrise" -> sun(a.lat, a.lon, date).first
        "sunset" -> sun(a.lat, a.lon, date).second
        "uv_index_max" -> hs.maxOf { it.uv }
        "precipitation_sum" -> r1(hs.sumOf { it.rain })
        "snowfall_sum" -> r1(hs.sumOf { it.snow })
        "precipitation_probability_max" -> hs.maxOf { it.pop }
        "wind_speed_10m_max" -> hs.maxOf { it.wind }
        "wind_gusts_10m_max" -> hs.maxOf { it.gust }
        "wind_direction_10m_dominant" -> Math.toDegrees(atan2(
            hs.sumOf { it.wind * sin(Math.toRadians(it.dir.toDouble())) },
            hs.sumOf { it.wind * cos(Math.toRadians(it.dir.toDouble())) },
        )).roundToInt().mod(360)
        else -> fail(400)
    }

    private fun declination(doy: Double) = Math.toRadians(-23.44) * cos(TAU * (doy + 10) / 365.2425)

    /** The equation of time, in minutes. */
    private fun eot(doy: Double): Double {
        val b = TAU * (doy - 81) / 364
        return 9.87 * sin(2 * b) - 7.53 * cos(b) - 1.5 * sin(b)
    }

    fun r1(v: Double) = (v * 10).roundToLong() / 10.0
}
