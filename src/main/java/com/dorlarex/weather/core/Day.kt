/*
 * One calendar day's forecast summary keyed by LocalDate, with every field except date nullable.
 */
package com.dorlarex.weather.core

import java.time.LocalDate

data class Day(
    val date: LocalDate, val code: Int?, val high: Double?, val low: Double?,
    val sunrise: Long?, val sunset: Long?, val uvMax: Double?,
    val precipSum: Double?, val snowSum: Double?, val chanceMax: Double?,
    val windMax: Double?, val gustMax: Double?, val windDir: Double?,
)
