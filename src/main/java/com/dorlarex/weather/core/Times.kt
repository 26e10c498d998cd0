package com.dorlarex.weather.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs

/**
 * Everything the app says about a time goes through here, always with an
 * explicit zone.
 */
object Times {
    /**
     * Formats are pinned to US English, so AM/PM and month names don't follow the device locale.
     */
    private val CLOCK = DateTimeFormatter.ofPattern("h:mm a", Locale.US)
    private val MONTH_DAY = DateTimeFormatter.ofPattern("MMM d", Locale.US)

    fun date(t: Long, zone: ZoneId): LocalDate = Instant.ofEpochMilli(t).atZone(zone).toLocalDate()

    /** "8:00 AM" */
    fun clock(t: Long, zone: ZoneId): String = Instant.ofEpochMilli(t).atZone(zone).format(CLOCK)

    /** "8 AM", or "8:30 AM" when not on the hour. */
    fun hour(t: Long, zone: ZoneId): String {
        val z = Instant.ofEpochMilli(t).atZone(zone)
        val h = z.hour % 12
        // Hour 0 becomes 12 AM and hour 12 stays 12, with the suffix taken from the 24-hour value;
        // 13:30 gives "1:30 PM".
        val twelve = if (h == 0) 12 else h
        val suffix = if (z.hour < 12) "AM" else "PM"
        val minute = if (z.minute == 0) "" else ":" + "%02d".format(z.minute)
        return "$twelve$minute $suffix"
    }

    fun weekday(d: LocalDate): String = d.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.US)

    /** Day label: "Today", "Tomorrow", "Sun 13". */
    fun dayLabel(d: LocalDate, today: LocalDate): String = when (d) {
        today -> "Today"
        today.plusDays(1) -> "Tomorrow"
        else -> "${weekday(d)} ${d.dayOfMonth}"
    }

    /** "Friday, June 12" */
    fun dayLong(d: LocalDate): String =
        "${d.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.US)}, " +
        "${d.month.getDisplayName(TextStyle.FULL, Locale.US)} ${d.dayOfMonth}"

    /**
     * A stamp with enough context to know when something happened.
     *   "8:12 AM"         today
     *   "Sun 8:12 AM"     within the week
     *   "Jun 12, 8:12 AM" older
     */
    fun stamp(t: Long, zone: ZoneId, now: Long): String {
        val day = date(t, zone)
        val today = date(now, zone)
        if (day == today) return clock(t, zone)
        // Days apart are counted in either direction, so past and future days up to 5 apart get
        // the weekday. A Sunday stamp seen on Friday is 5 days back and reads "Sun 8:12 AM"; 6
        // days or more shows month and day.
        if (abs(ChronoUnit.DAYS.between(day, today)) < 6) return "${weekday(day)} ${clock(t, zone)}"
        return "${Instant.ofEpochMilli(t).atZone(zone).format(MONTH_DAY)}, ${clock(t, zone)}"
    }

    /** "9 AM" today, otherwise "Sun 9 AM". */
    fun until(t: Long, zone: ZoneId, now: Long): String {
        val day = date(t, zone)
        val today = date(now, zone)
        return if (day == today) hour(t, zone) else "${weekday(day)} ${hour(t, zone)}"
    }
}
