/*
 * One timestamped current-conditions snapshot, in which every reading except time is nullable.
 */
package com.dorlarex.weather.core

data class Current(
    val time: Long, val temp: Double?, val feels: Double?, val code: Int?,
    val humidity: Double?, val windSpeed: Double?, val windDir: Double?,
    val gusts: Double?, val pressure: Double?, val isDay: Boolean?,
)
