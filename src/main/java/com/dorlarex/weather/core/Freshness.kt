package com.dorlarex.weather.core

import java.time.LocalDate

/**
 * Age classification of a fetched forecast and derived views of a [Forecast]:
 * current conditions, upcoming hours and remaining days.
 */
public object Freshness {
    /**
     * FRESH up to [OLDER_MS] old, OLDER up to [STALE_MS] old, STALE beyond that.
     */
    public enum class Age { FRESH, OLDER, STALE }

    /** Conditions at a point in time, from forecast fields. */
    public data class Conditions(
        val validAt: Long,
        val temp: Double?,
        val feels: Double?,
        val code: Int?,
        val isDay: Boolean,
        val humidity: Double?,
        val windSpeed: Double?,
        val windDir: Double?,
        val gusts: Double?,
        val pressure: Double?,
        val uv: Double?,
        val visibility: Double?,
        val dewPoint: Double?,
    )

    /**
     * 6 h in milliseconds (6 × 3_600_000).
     */
    public const val OLDER_MS: Long = 21_600_000L
    /**
     * 24 h in milliseconds (24 × 3_600_000).
     */
    public const val STALE_MS: Long = 86_400_000L

    public fun age(fetchedAt: Long, now: Long): Age {
        val d = now - fetchedAt
        return when {
            // Comparisons are strict, so exactly 6 h old is still FRESH. A fetch time after [now]
            // gives a negative age and is FRESH.
            d > STALE_MS -> Age.STALE
            d > OLDER_MS -> Age.OLDER
            else -> Age.FRESH
        }
    }

    /**
     * Current conditions: `current` if it has a temperature and is near [now] (from 15 min ahead
     * to 1 h behind), else null. Missing fields fall back from current to the hour covering [now].
     */
    public fun current(f: Forecast, now: Long): Conditions? {
        val cur = f.current
        // Inclusive window: `current` may be up to 15 min in the future or up to 1 h in the past
        // relative to [now].
        if (cur != null && (now - cur.time) in -900_000L..Forecast.HOUR_MS) {
            // Null when [now] falls in a gap, and then fallback fields stay null.
            val h = f.hourAt(now)
            // A missing current temperature rejects the whole result rather than borrowing the
            // hour's. UV, visibility and dew point come only from the hour.
            return Conditions(
                validAt = cur.time, temp = cur.temp ?: return null,
                feels = cur.feels ?: h?.feels,
                code = cur.code ?: h?.code,
                isDay = cur.isDay ?: h?.isDay ?: true,
                humidity = cur.humidity ?: h?.humidity,
                windSpeed = cur.windSpeed ?: h?.windSpeed,
                windDir = cur.windDir ?: h?.windDir,
                gusts = cur.gusts ?: h?.gusts,
                pressure = cur.pressure ?: h?.pressure,
                uv = h?.uv, visibility = h?.visibility, dewPoint = h?.dewPoint,
            )
        }
        return null
    }

    /** Conditions taken from a single hour; a missing day flag counts as day. */
    public fun ofHour(h: Hour): Conditions = Conditions(
        validAt = h.time, temp = h.temp, feels = h.feels, code = h.code, isDay = h.isDay ?: true,
        humidity = h.humidity, windSpeed = h.windSpeed, windDir = h.windDir, gusts = h.gusts,
        pressure = h.pressure, uv = h.uv, visibility = h.visibility, dewPoint = h.dewPoint,
    )

    /** Hours to show going forward: starting after [now], optionally thinned to every [step]th hour. */
    public fun nextHours(f: Forecast, now: Long, count: Int, step: Int = 1): List<Hour> {
        // A step of zero or less acts as 1, which keeps the modulo below from dividing by zero.
        val stride = maxOf(1, step)
        // Thinning counts list entries, not clock hours, and the first future hour is always kept.
        // With hours at 13, 14, 15 and 16, now 12:30 and step 2, the result is 13 and 15.
        return f.hours.filter { it.time > now }
            .filterIndexed { i, _ -> i % stride == 0 }
            .take(count)
    }

    /**
     * The hour bucket covering [now] and everything after — what a "from HH:00" timeline should
     * show (includes the current hour's earlier-but-containing slice, unlike [nextHours]).
     */
    public fun hoursFrom(f: Forecast, now: Long, count: Int): List<Hour> =
        f.hours.filter { it.time + Forecast.HOUR_MS > now }.take(count)

    /** The zone-local "today". */
    public fun today(f: Forecast, now: Long): LocalDate = Times.date(now, f.zone)

    /** Daily rows from today onward. */
    public fun days(f: Forecast, now: Long): List<Day> {
        // "Today" is taken in the forecast's zone, so past rows are dropped by local date.
        val today = today(f, now)
        return f.days.filter { !it.date.isBefore(today) }
    }
}
