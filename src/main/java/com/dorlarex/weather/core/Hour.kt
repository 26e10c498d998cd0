/*
 * Carries one hour of weather readings as a plain data class, with generated equality, hashing and
 * copy.
 */
package com.dorlarex.weather.core

/**
 * Only time is required; the other fifteen fields are nullable, so a missing reading stays null
 * rather than becoming zero.
 */
data class Hour(
    val time: Long,
    val temp: Double?,
    val feels: Double?,
    val code: Int?,
    val humidity: Double?,
    val dewPoint: Double?,
    val pressure: Double?,
    val visibility: Double?,
    val chance: Double?,
    val precip: Double?,
    val snow: Double?,
    val windSpeed: Double?,
    val windDir: Double?,
    val gusts: Double?,
    val uv: Double?,
    val isDay: Boolean?,
)
