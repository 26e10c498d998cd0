/*
 * Holds the user's chosen scale for temperature, wind, rain and pressure, and turns metric
 * readings (°C, km/h, mm, cm, hPa, metres) into display strings, with a null reading becoming "--"
 * or "Not available". The companion holds the US and METRIC presets plus scale-independent
 * formatters. encode and decode round-trip a choice as comma-separated enum names.
 */
package com.dorlarex.weather.core

import kotlin.math.round
import kotlin.math.roundToInt

/** Every unit the app can display, and the conversions from the metric units the data arrives in. */
data class Units(
    val temp: Temp = Temp.F,
    val wind: Wind = Wind.MPH,
    val rain: Rain = Rain.IN,
    val pressure: Pressure = Pressure.INHG,
) {
    enum class Temp(val label: String) { F("°F"), C("°C") }

    enum class Wind(val label: String) { MPH("mph"), KMH("km/h") }

    enum class Rain(val label: String) { IN("in"), MM("mm") }

    enum class Pressure(val label: String) { INHG("inHg"), HPA("hPa") }

    /**
     * Relies on data-class equality, so any mix other than the two exact presets reads as
     * "Custom".
     */
    val preset: String
        get() = when (this) {
            US -> "US"
            METRIC -> "Metric"
            else -> "Custom"
        }

    // ---- formatting
    fun t(c: Double?): String = degrees(c)?.let { "$it°" } ?: "--"

    fun tFull(c: Double?): String = degrees(c)?.let { "$it${temp.label}" } ?: "Not available"

    /** The temperature on the chosen scale, rounded. */
    fun degrees(c: Double?): Int? = c?.let { if (temp == Temp.F) (it * 9 / 5 + 32).roundToInt() else it.roundToInt() }

    /**
     * Divides by 1.609344 km per mile, so 16.09 km/h becomes 10 mph.
     */
    fun speed(kmh: Double?): Int? = kmh?.let { if (wind == Wind.MPH) (it / 1.609344).roundToInt() else it.roundToInt() }

    fun wind(kmh: Double?, fromDeg: Double?): String {
        val speed = speed(kmh) ?: return "Not available"
        // A speed that rounds below 1, such as 0.4 km/h, counts as calm. listOfNotNull drops the
        // direction when fromDeg is null.
        if (speed < 1) return "Calm"
        val parts = listOfNotNull(compass(fromDeg), "$speed ${wind.label}")
        return parts.joinToString(" ")
    }

    /** Gusts, shown only when they run at least 5 units ahead of the sustained wind. */
    fun gusts(kmh: Double?, sustained: Double?): String {
        val gust = speed(kmh) ?: return ""
        // A missing sustained speed counts as 0, so any gust of 5 or more is shown. For example,
        // gust 30 km/h becomes 19 mph and steady 20 km/h becomes 12 mph; since 19 ≥ 17, this shows
        // "Gusts 19 mph".
        val steady = speed(sustained) ?: 0
        return if (gust >= steady + 5) "Gusts $gust ${wind.label}" else ""
    }

    fun rain(mm: Double?): String = mm?.let {
        // Fractional millimetre amounts under 10 keep one decimal (2.5 gives "2.5 mm"). Larger or
        // whole amounts are rounded (12.4 gives "12 mm").
        if (rain == Rain.IN) "%.2f in".format(it / 25.4)
        else if (it < 10 && it != round(it)) "%.1f mm".format(it) else "${it.roundToInt()} mm"
    } ?: "Not available"

    fun snow(cm: Double?): String = cm?.let {
        if (rain == Rain.IN) "%.1f in".format(it / 2.54) else "%.1f cm".format(it)
    } ?: "Not available"

    fun pressure(hpa: Double?): String = hpa?.let {
        if (pressure == Pressure.INHG) "%.2f inHg".format(it / 33.8639) else "${it.roundToInt()} hPa"
    } ?: "Not available"

    fun rainAmount(mm: Double?): String = mm?.let {
        when {
            it <= 0 -> "None"
            // 0.254 mm is 0.01 in, the smallest value the two-decimal inch format shows above
            // zero.
            rain == Rain.IN && it < 0.254 -> "Less than 0.01 in"
            rain == Rain.MM && it < 0.1 -> "Less than 0.1 mm"
            else -> rain(it)
        }
    } ?: "Not available"

    fun snowAmount(cm: Double?): String = cm?.let {
        when {
            it <= 0 -> "None"
            // 0.254 cm is 0.1 in, the smallest value the one-decimal inch format shows above zero.
            rain == Rain.IN && it < 0.254 -> "Less than 0.1 in"
            rain == Rain.MM && it < 0.1 -> "Less than 0.1 cm"
            else -> snow(it)
        }
    } ?: "Not available"

    fun visibility(m: Double?): String = m?.let {
        // Visibility is shown in miles whenever wind is in mph, independent of the rain setting.
        if (wind == Wind.MPH) {
            val miles = it / 1609.344
            when {
                miles >= 10 -> "10+ mi"
                miles < 3 -> "%.1f mi".format(miles)
                else -> "${miles.roundToInt()} mi"
            }
        } else {
            val km = it / 1000
            when {
                km >= 20 -> "20+ km"
                km < 5 -> "%.1f km".format(km)
                else -> "${km.roundToInt()} km"
            }
        }
    } ?: "Not available"

    fun encode(): String = "${temp.name},${wind.name},${rain.name},${pressure.name}"

    companion object {
        val US = Units()
        val METRIC = Units(Temp.C, Wind.KMH, Rain.MM, Pressure.HPA)

        fun decode(s: String?): Units {
            if (s == null) return US
            val p = s.split(',')
            // A short list throws IndexOutOfBoundsException and an unknown name throws
            // IllegalArgumentException; both fall back to US.
            return try {
                Units(Temp.valueOf(p[0]), Wind.valueOf(p[1]), Rain.valueOf(p[2]), Pressure.valueOf(p[3]))
            } catch (e: Throwable) {
                US
            }
        }

        fun percent(p: Double?): String = p?.let { "${it.roundToInt()}%" } ?: "--"

        fun compass(deg: Double?): String? = deg?.let {
            // Adds 360 before the second modulo so negative angles land in [0,360). Adding 22.5
            // then centres each 45° sector on its point: 350 gives 372.5/45 = 8, and 8 % 8 is N;
            // -90 gives 270, then 292.5/45 = 6, which is W.
            listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")[(((it % 360 + 360) % 360 + 22.5) / 45).toInt() % 8]
        }

        fun uv(u: Double?): String {
            if (u == null) return "Not available"
            // Rounds before choosing the category, so 5.4 gives "5 Moderate" but 5.6 gives "6
            // High".
            val n = u.roundToInt()
            val word = when {
                n <= 2 -> "Low"
                n <= 5 -> "Moderate"
                n <= 7 -> "High"
                n <= 10 -> "Very high"
                else -> "Extreme"
            }
            return "$n $word"
        }

        fun aqi(v: Int?): String {
            if (v == null) return "Not available"
            val word = when {
                v <= 50 -> "Good"
                v <= 100 -> "Moderate"
                v <= 150 -> "Unhealthy for some"
                v <= 200 -> "Unhealthy"
                v <= 300 -> "Very unhealthy"
                else -> "Hazardous"
            }
            return "$v $word"
        }
    }
}
