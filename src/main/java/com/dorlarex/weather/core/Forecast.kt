package com.dorlarex.weather.core

import java.time.LocalDate
import java.time.ZoneId

/** A forecast for one requested point. */
public data class Forecast(
    val lat: Double,
    val lon: Double,
    val zone: ZoneId,
    val current: Current?,
    /** Chronological; gaps allowed. */
    val hours: List<Hour>,
    val days: List<Day>,
) {
    /** Hour that covers instant t (floor to hour start), or null if outside coverage / a gap. */
    public fun hourAt(t: Long): Hour? =
        hours.lastOrNull { it.time <= t && t < it.time + HOUR_MS }

    /**
     * Returns the first entry with that date, or null when the date is not covered.
     */
    public fun day(date: LocalDate): Day? = days.find { it.date == date }

    /**
     * Hours are grouped by the date Times.date gives for each start in [zone].
     */
    public fun hoursOf(date: LocalDate): List<Hour> =
        hours.filter { Times.date(it.time, zone) == date }

    /** Epoch-ms of the end of the hourly coverage (exclusive), or 0 when there are no hours. */
    public val end: Long get() = hours.lastOrNull()?.let { it.time + HOUR_MS } ?: 0L

    public companion object {
        /**
         * 60 min × 60 s × 1000 ms.
         */
        public const val HOUR_MS: Long = 3_600_000L
    }
}
