package com.dorlarex.weather.core

import java.time.ZoneId
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Logic for the outlook screen. Everything here takes the [Forecast] snapshot
 * plus "now", so it is testable with no system clock.
 */
object Outlook {

    /** Condition groups; drizzle, rain and showers merge into RAIN. */
    enum class Group(val noun: String) {
        DRY(""),
        RAIN("Rain"),
        SNOW("Snow"),
        MIXED("Freezing rain or sleet"),
        THUNDER("Thunderstorms"),
        UNKNOWN("")   // any code not listed in group()
    }

    /**
     * A null code falls to UNKNOWN.
     */
    fun group(code: Int?): Group = when (code) {
        0, 1, 2, 3, 45, 48 -> Group.DRY
        51, 53, 55, 61, 63, 65, 80, 81, 82 -> Group.RAIN
        71, 73, 75, 77, 85, 86 -> Group.SNOW
        56, 57, 66, 67 -> Group.MIXED
        95, 96, 99 -> Group.THUNDER
        else -> Group.UNKNOWN
    }

    /**
     * The in-card line: within the next 12 hours, the first non-DRY hour whose
     * group differs from the current one. When there is none and the current
     * hour is dry, a daytime high (or otherwise a low) is reported, but only
     * for at least 12 consecutive hourly rows that are all dry with a
     * temperature. Returns null when there is nothing to say.
     */
    fun nextChange(f: Forecast, now: Long, currentCode: Int?, units: Units): String? {
        // The window is (now, now + 12 h]; 43,200,000 ms is 12 hours, and the current hour is
        // excluded.
        val window = f.hours.filter { it.time > now && it.time <= now + 43_200_000L }
        if (window.isEmpty()) return null
        val curGroup = group(currentCode)
        // The return inside this lambda leaves nextChange itself, because firstNotNullOfOrNull is
        // inline, so an unknown code ends the whole call with null.
        val change = window.firstNotNullOfOrNull { h ->
            val g = group(h.code)
            // An unknown code anywhere before a change keeps the line silent.
            if (g == Group.UNKNOWN) return null
            // A move back to DRY is never reported; when the current code is unknown, any wet hour
            // counts as a change.
            if (g != Group.DRY && g != curGroup) Pair(g, h) else null
        }
        if (change != null) {
            val (grp, hour) = change
            val chance = hour.chance
            return "${grp.noun} forecast at ${Times.hour(hour.time, f.zone)}" +
                (if (chance != null) ", ${chance.roundToInt()}%" else "")
        }

        // Dry-to-dry: only over at least 12 rows spaced exactly one hour apart.
        if (window.size < 12) return null
        // A single gap, such as two rows 2 hours apart, drops the high/low line.
        if (!window.zipWithNext().all { (a, b) -> b.time - a.time == Forecast.HOUR_MS }) return null
        if (curGroup != Group.DRY) return null
        if (!window.all { group(it.code) == Group.DRY && it.temp != null }) return null
        val day = window.filter { it.isDay == true }
        return if (day.isNotEmpty()) {
            val high = day.maxOf { units.degrees(it.temp)!! }
            val at = day.first { units.degrees(it.temp) == high }.time
            "High of $high° at ${Times.hour(at, f.zone)}"
        } else {
            // No daytime rows: low over the whole window.
            val low = window.minOf { units.degrees(it.temp)!! }
            val at = window.first { units.degrees(it.temp) == low }.time
            "Low of $low° at ${Times.hour(at, f.zone)}"
        }
    }

    /**
     * Chance panel content: the max datum plus a "some unavailable" caveat,
     * or a single line when every hour reads under 10%.
     */
    sealed class Chance {
        data class Plot(val partial: Boolean, val max: Int, val maxAt: Long) : Chance()
        data class Low(val max: Int) : Chance()        // every hour under 10%
        data object Unavailable : Chance()             // every hour null
    }

    fun chance(hours: List<Hour>): Chance {
        val present = hours.filter { it.chance != null }
        if (present.isEmpty()) return Chance.Unavailable
        // Ties keep the earliest hour.
        val max = present.maxByOrNull { it.chance!! }!!
        val maxVal = max.chance!!.roundToInt()
        // Low needs every hour present; a missing hour gives a partial Plot even when all values
        // are under 10%.
        return if (present.size == hours.size && max.chance!! < 10.0) {
            Chance.Low(maxVal)
        } else {
            Chance.Plot(present.size < hours.size, maxVal, max.time)
        }
    }

    /** Spoken chance summary, max datum leading. */
    fun chanceWords(c: Chance, zone: ZoneId): String = when (c) {
        is Chance.Unavailable -> "Chance unavailable"
        is Chance.Low -> if (c.max == 0) "Chance of rain or snow 0% throughout"
        else "Highest chance of rain or snow ${c.max}%"
        is Chance.Plot -> "Highest chance of rain or snow ${c.max}% at ${Times.hour(c.maxAt, zone)}" +
            if (c.partial) ". Some hours unavailable" else ""
    }

    /**
     * Y-axis ticks: the smallest 1-2-5×10ⁿ step that covers [lo]..[hi] with
     * at most 5 ticks. Ranges narrower than 4° are widened to 4° around
     * their centre.
     */
    fun ticks(lo: Int, hi: Int): List<Int> {
        var min = minOf(lo, hi).toDouble()
        var max = maxOf(lo, hi).toDouble()
        if (max - min < 4.0) {
            // Example: lo=3, hi=5 gives min=2, max=6, so step 1 yields [2,3,4,5,6].
            min = floor((min + max) / 2 - 2)
            max = min + 4
        }
        var magnitude = 1
        while (true) {
            for (m in intArrayOf(1, 2, 5)) {
                val step = m * magnitude
                val start = (floor(min / step) * step).toInt()
                val end = (ceil(max / step) * step).toInt()
                // Example: 0..23 rejects steps 1, 2 and 5 (6 ticks for 0..25), then step 10 gives
                // [0,10,20,30].
                if ((end - start) / step + 1 <= 5) return (start..end step step).toList()
            }
            magnitude *= 10
        }
    }

    /** Night-hour runs (start, end) for the overlay. */
    fun nights(hours: List<Hour>): List<Pair<Long, Long>> {
        val out = mutableListOf<Pair<Long, Long>>()
        var start: Long? = null
        var end = 0L
        for (h in hours) {
            // A null isDay ends a run just as a day hour does; consecutive night rows merge
            // regardless of their spacing.
            if (h.isDay == false) {
                if (start == null) start = h.time
                // A run ends one hour after its last night row starts.
                end = h.time + Forecast.HOUR_MS
            } else if (start != null) {
                out.add(Pair(start, end))
                start = null
            }
        }
        // This closes a run that reaches the last hour.
        if (start != null) out.add(Pair(start, end))
        return out
    }

    /**
     * Extremes (hottest, then coldest) with their degrees. Null-temp hours
     * are never the extremes. Returns null when no hour has a temperature.
     */
    fun extremes(hours: List<Hour>, units: Units): Pair<Pair<Hour, Int>, Pair<Hour, Int>>? {
        fun deg(h: Hour) = units.degrees(h.temp)
        val present = hours.filter { it.temp != null }
        if (present.isEmpty()) return null
        val tHigh = present.maxOf { deg(it)!! }
        val tLow = present.minOf { deg(it)!! }
        // On ties, the earliest hour wins.
        val hot = present.first { deg(it) == tHigh }
        val cold = present.first { deg(it) == tLow }
        return Pair(Pair(hot, tHigh), Pair(cold, tLow))
    }
}
