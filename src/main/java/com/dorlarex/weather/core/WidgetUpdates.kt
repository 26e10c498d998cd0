package com.dorlarex.weather.core

/** How often the widgets' places are refreshed in the background. OFF runs no periodic job. */
enum class WidgetUpdates(val label: String, val hours: Int) {
    HOURLY("Every hour", 1),
    EVERY_3_HOURS("Every 3 hours", 3),
    OFF("Off", 0);

    companion object {
        /** A saved name read back; a missing or unknown name gives the default, HOURLY. */
        fun of(name: String?): WidgetUpdates = entries.firstOrNull { it.name == name } ?: HOURLY
    }
}
