package com.dorlarex.weather.core

/** WMO weather codes, as the forecast gives them: the glyph to draw and the words to say. */
object Wmo {
    enum class Icon {
        CLEAR_DAY, CLEAR_NIGHT, PARTLY_DAY, PARTLY_NIGHT, CLOUD, FOG, DRIZZLE, RAIN, HEAVY_RAIN,
        SNOW, RAIN_SNOW, THUNDER_RAIN, WIND, LOCATION,
    }

    /** The glyph for [code]; clear and partly cloudy skies differ by day and night. A missing or unknown code draws a cloud. */
    fun icon(code: Int?, isDay: Boolean = true): Icon = when (code) {
        0 -> if (isDay) Icon.CLEAR_DAY else Icon.CLEAR_NIGHT
        1, 2 -> if (isDay) Icon.PARTLY_DAY else Icon.PARTLY_NIGHT
        45, 48 -> Icon.FOG
        51, 53, 55 -> Icon.DRIZZLE
        61, 63, 80, 81 -> Icon.RAIN
        65, 82 -> Icon.HEAVY_RAIN
        56, 57, 66, 67 -> Icon.RAIN_SNOW
        71, 73, 75, 77, 85, 86 -> Icon.SNOW
        95, 96, 99 -> Icon.THUNDER_RAIN
        else -> Icon.CLOUD
    }

    /** Plain words for [code]. */
    fun words(code: Int?): String = when (code) {
        null -> "Conditions not available"
        0 -> "Clear"
        1 -> "Mostly clear"
        2 -> "Partly cloudy"
        3 -> "Cloudy"
        45 -> "Fog"
        48 -> "Freezing fog"
        51 -> "Light drizzle"
        53 -> "Drizzle"
        55 -> "Heavy drizzle"
        56 -> "Light freezing drizzle"
        57 -> "Freezing drizzle"
        61 -> "Light rain"
        63 -> "Rain"
        65 -> "Heavy rain"
        66 -> "Light freezing rain"
        67 -> "Freezing rain"
        71 -> "Light snow"
        73 -> "Snow"
        75 -> "Heavy snow"
        77 -> "Snow grains"
        80 -> "Light showers"
        81 -> "Showers"
        82 -> "Heavy showers"
        85 -> "Light snow showers"
        86 -> "Snow showers"
        95 -> "Thunderstorms"
        96 -> "Thunderstorms with hail"
        99 -> "Thunderstorms with heavy hail"
        else -> "Unknown conditions"
    }
}
