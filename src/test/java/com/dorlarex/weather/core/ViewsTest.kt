/*
 * Checks the helpers that turn a saved Forecast into what the screens show. Freshness covers age,
 * current conditions and hour and day windows. Outlook covers the next-change line, precipitation
 * chance, chart ticks, night runs and extremes. Present covers headline kinds, status lines and
 * alert lines, and Wake covers retrying when a usable network appears. Forecasts come from small
 * builders: hour(n) puts an hour n hours after t0 with fixed filler fields, and fc wraps hours, an
 * optional Current and days. Wake keeps state, so its test is one ordered script whose later steps
 * rely on earlier calls.
 */
package com.dorlarex.weather.core

import com.dorlarex.weather.core.Outlook.Chance
import com.dorlarex.weather.core.Present.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset

class ViewsTest {
    private val utc = ZoneOffset.UTC
    private val t0 = 1_717_200_000_000L // 2024-06-01T00:00Z
    private val h = Forecast.HOUR_MS

    /**
     * Feels-like is two below temp. The filler humidity 50.0 and the 4.0 that the freshness test
     * reads as uv are what the current-condition fallbacks take from the hours.
     */
    private fun hour(n: Int, temp: Double? = 10.0, code: Int? = 0, chance: Double? = null, day: Boolean? = true) =
        Hour(t0 + n * h, temp, temp?.minus(2), code, 50.0, 3.0, 1000.0, 9000.0, chance, null, null, 5.0, 90.0, null, 4.0, day)

    private fun fc(hours: List<Hour>, current: Current? = null, zone: ZoneId = utc, days: List<Day> = emptyList()) =
        Forecast(1.0, 2.0, zone, current, hours, days)

    /**
     * Maps hours back to their offsets from t0 so assertions can list small integers.
     */
    private fun List<Hour>.n() = map { ((it.time - t0) / h).toInt() }

    /**
     * A Current with only time, temp and code 1 set; every fallback field is null.
     */
    private fun cur(t: Long, temp: Double? = 20.0) = Current(t, temp, null, 1, null, null, null, null, null, null)

    @Test fun freshnessAgeAndCurrent() {
        // A negative age, saved in the future, is fresh. Up to 6 hours is FRESH, up to 24 hours
        // OLDER, and beyond that STALE.
        val age = listOf(-1L, 6 * h, 6 * h + 1, 24 * h, 24 * h + 1).map { Freshness.age(t0 - it, t0) }
        assertEquals(listOf("FRESH", "FRESH", "OLDER", "OLDER", "STALE"), age.map { it.name })
        val hours = (0..3).map { hour(it, day = false) }
        val now = t0 + 90 * 60_000
        // now is t0 + 1.5 h and the current reading is one hour old. The missing feels, uv,
        // humidity and day flag come from hour 1, which gives 8.0, 4.0, 50.0 and false.
        val c = Freshness.current(fc(hours, cur(now - h)), now)!!
        assertEquals(listOf(now - h, 20.0, 1, 8.0, 4.0, 50.0, false), listOf(c.validAt, c.temp, c.code, c.feels, c.uv, c.humidity, c.isDay))
        // A reading over an hour old is rejected. One up to 15 minutes ahead is accepted, but one
        // millisecond more is not. A null temperature or no current at all also gives null.
        assertEquals(listOf(null, now + 900_000, null, null, null), listOf(cur(now - h - 1), cur(now + 900_000), cur(now + 900_001),
            cur(now, temp = null), null).map { Freshness.current(fc(hours, it), now)?.validAt })
        // Past the hours: fallbacks stay null and the day flag defaults to day.
        val bare = Freshness.current(fc(hours, cur(t0 + 10 * h)), t0 + 10 * h)!!
        assertEquals(listOf(null, null, true), listOf(bare.feels, bare.uv, bare.isDay))
    }

    @Test fun freshnessLists() {
        val f = fc((13..16).map { hour(it) })
        val now = t0 + 12 * h + 30 * 60_000
        // At 12:30 the list starts with hour 13. With step 2 it takes 13 and 15 and stops where
        // the data ends, short of the count of 5. Step 0 behaves like step 1.
        assertEquals(listOf(13, 15), Freshness.nextHours(f, now, 5, step = 2).n())
        assertEquals(listOf(13, 14, 15), Freshness.nextHours(f, now, 3, step = 0).n())
        // At exactly 13:00, hour 13 is excluded and the list starts at 14.
        assertEquals(listOf(14, 15, 16), Freshness.nextHours(f, t0 + 13 * h, 9).n())
        // hoursFrom includes the hour containing the given time, so 13:00 plus 1 ms starts at 13.
        assertEquals(listOf(13, 14), Freshness.hoursFrom(f, t0 + 13 * h + 1, 2).n())
        val denver = ZoneId.of("America/Denver")
        val days = (0L..2L).map { Day(LocalDate.of(2024, 5, 31).plusDays(it), null, null, null, null, null, null, null, null, null, null, null, null) }
        val at = t0 + 3 * h // 2024-05-31 21:00 in Denver, June 1 in UTC
        // In Denver, t0 + 3 h is still May 31, so all three days remain. In UTC it is June 1, so
        // May 31 is dropped.
        assertEquals(days, Freshness.days(fc(emptyList(), zone = denver, days = days), at))
        assertEquals(days.drop(1), Freshness.days(fc(emptyList(), days = days), at))
    }

    @Test fun nextChange() {
        val now = t0 + 30 * 60_000
        val metric = Units.METRIC
        // now falls inside hour 0 (code 95); the cur argument supplies the present code.
        fun line(cur: Int?, vararg hours: Hour) = Outlook.nextChange(fc(listOf(hour(0, code = 95)) + hours), now, cur, metric)
        // From clear weather, rain at hour 2 is reported with its chance, 70.4 rounded to 70%.
        assertEquals("Rain forecast at 2 AM, 70%", line(0, hour(1), hour(2, code = 61, chance = 70.4)))
        // While raining, code 53 at hour 2 is not reported, and snow at hour 3 is.
        assertEquals("Snow forecast at 3 AM", line(61, hour(1), hour(2, code = 53), hour(3, code = 71)))
        // The unknown code 200 at hour 1 stops the search, so rain at hour 2 is never reached.
        assertNull(line(0, hour(1, code = 200), hour(2, code = 61)))
        assertNull(line(0, hour(13, code = 61)))            // beyond 12 hours
        assertNull(line(0))
        val dry = (1..12).map { hour(it, temp = 10.0 + it % 5, day = it in 3..9) }
        // With no precipitation, the line gives a temperature extreme over exactly 12 following
        // hours. Temps are 10 plus the hour mod 5, so the first 14 is at hour 4. When every hour
        // is night it reports the first 10, at hour 5, as a low.
        assertEquals("High of 14° at 4 AM", line(0, *dry.toTypedArray()))
        assertEquals("Low of 10° at 5 AM", line(0, *dry.map { it.copy(isDay = false) }.toTypedArray()))
        // Eleven hours, an hour half an hour off the grid, a null temperature, or rain now each
        // give no line.
        assertNull(line(0, *dry.drop(1).toTypedArray()))
        assertNull(line(0, *(dry.dropLast(1) + hour(11).copy(time = t0 + 11 * h + 1_800_000)).toTypedArray())) // uneven
        assertNull(line(0, *(dry.dropLast(1) + hour(12, temp = null)).toTypedArray()))
        assertNull(line(61, *dry.toTypedArray()))
    }

    @Test fun chance() {
        // No chance values at all is Unavailable. All values known with a top of 9.4 is Low(9).
        assertEquals(Chance.Unavailable, Outlook.chance(listOf(hour(0), hour(1))))
        assertEquals(Chance.Low(9), Outlook.chance(listOf(hour(0, chance = 0.0), hour(1, chance = 9.4))))
        // A missing value turns the result into a Plot marked partial, with the peak 9 at hour 1.
        assertEquals(Chance.Plot(true, 9, t0 + h), Outlook.chance(listOf(hour(0), hour(1, chance = 9.4))))
        val plot = Outlook.chance(listOf(hour(0, chance = 20.0), hour(1, chance = 40.0), hour(2, chance = 40.0)))
        // The peak of 40 is reported at its first hour, hour 1.
        assertEquals(Chance.Plot(false, 40, t0 + h), plot)
        assertEquals("Highest chance of rain or snow 9% at 1 AM. Some hours unavailable",
            Outlook.chanceWords(Chance.Plot(true, 9, t0 + h), utc))
        assertEquals("Chance of rain or snow 0% throughout", Outlook.chanceWords(Chance.Low(0), utc))
    }

    @Test fun ticksNightsExtremes() {
        // 0 to 23 gives steps of 10 up to 30, -7 to 12 gives -10 to 20, and 0 to 75 gives steps of
        // 20 up to 80.
        assertEquals(
            listOf(listOf(2, 3, 4, 5, 6), listOf(0, 10, 20, 30), listOf(-10, 0, 10, 20), listOf(0, 20, 40, 60, 80)),
            listOf(5 to 3, 0 to 23, -7 to 12, 0 to 75).map { (lo, hi) -> Outlook.ticks(lo, hi) },
        )
        // Night hours 1 and 3 join into one run across the missing hour 2. The null flag at hour 4
        // ends the run, and each run ends one hour after its last night hour.
        val runs = Outlook.nights(listOf(hour(0), hour(1, day = false), hour(3, day = false), hour(4, day = null), hour(5, day = false)))
        assertEquals(listOf(t0 + h to t0 + 4 * h, t0 + 5 * h to t0 + 6 * h), runs)
        val temps = listOf(5.0, null, 9.0, 9.2, 2.0, 1.8)
        // 9.0 and 9.2 both round to 9, and the earlier hour 2 wins. Likewise 2.0 and 1.8 both give
        // 2, so hour 4 is the cold one.
        val (hot, cold) = Outlook.extremes(temps.mapIndexed { i, t -> hour(i, temp = t) }, Units.METRIC)!!
        assertEquals(t0 + 2 * h to 9, hot.first.time to hot.second)
        assertEquals(t0 + 4 * h to 2, cold.first.time to cold.second)
        assertNull(Outlook.extremes(listOf(hour(0, temp = null)), Units.US))
    }

    @Test fun presentOf() {
        // Hour n has temperature n, except hour 30, which has none. now is 24.5 hours after t0.
        val hours = (0..47).map { hour(it, temp = if (it == 30) null else it.toDouble()) }
        val now = t0 + 24 * h + 30 * 60_000
        val withCur = fc(hours, cur(now - 60_000))
        val noCur = fc(hours)
        fun of(f: Forecast?, savedAt: Long?, at: Long = now) = Present.of(f, savedAt, at)
        // A missing forecast or save time is NONE. The end of the hours is ENDED, and more than
        // three days old is TOO_OLD. Hour 30 without a current gives NO_HOUR, while a current one
        // minute old saved six hours ago gives CURRENT.
        assertEquals(
            listOf(Kind.NONE, Kind.NONE, Kind.ENDED, Kind.TOO_OLD, Kind.NO_HOUR, Kind.CURRENT, Kind.NO_HOUR),
            listOf(of(null, now), of(noCur, null), of(noCur, t0 + 48 * h, t0 + 48 * h), of(noCur, now - 3 * 24 * h - 1),
                of(noCur, now - 2 * 24 * h, t0 + 30 * h), of(withCur, now - 6 * h), of(noCur, now, t0 + 30 * h)).map { it.kind },
        )
        // At exactly three days old, the current reading is ignored and hour 24 supplies 24.0 as
        // an ESTIMATE.
        val est = of(withCur, now - 3 * 24 * h)
        assertEquals(listOf(Kind.ESTIMATE, true, 24.0), listOf(est.kind, est.fromHour, est.temp))
        // Just over six hours old is OLDER, and it still uses the current reading's 20.0.
        val older = of(withCur, now - 6 * h - 1)
        assertEquals(listOf(Kind.OLDER, false, 20.0), listOf(older.kind, older.fromHour, older.temp))
        val fromHour = of(noCur, now + h)                      // saved "in the future": just saved
        assertEquals(listOf(Kind.CURRENT, true, 24.0), listOf(fromHour.kind, fromHour.fromHour, fromHour.temp))
        // Only a value taken from an hour gets a label; hour 24 is midnight UTC.
        assertEquals("Forecast for 12 AM", Present.forLabel(fromHour, utc)); assertNull(Present.forLabel(older, utc))
    }

    @Test fun presentLines() {
        val now = t0 + 12 * h
        // The forecast was saved an hour ago, and a later offline failure happened a minute ago.
        val f = Snapshot(forecastAt = now - h, failedAt = now - 60_000, offline = true)
        // By default the last attempt was two minutes ago and no flag is set.
        fun st(s: Snapshot?, attempt: Long? = now - 120_000, waiting: Boolean = false, shown: Boolean = false, updating: Boolean = false) =
            Present.status(s, now, utc, updating, waiting, shown, attempt)
        // Updating wins over everything. With shown set, only the short reason is given, and with
        // no attempt nothing at all. A forecast seven hours old is called older.
        for ((want, got) in listOf(
            "Updating" to st(f, updating = true),
            "No internet. No forecast saved yet." to st(f.copy(forecastAt = null)),
            "Update failed. No forecast saved yet." to st(f.copy(forecastAt = null, offline = false)),
            "Waiting for Wi-Fi" to st(null, waiting = true),
            "No forecast saved yet." to st(f.copy(forecastAt = null), attempt = now),
            "No internet" to st(f, shown = true),
            "" to st(f, attempt = null, shown = true),
            "No internet. Showing the forecast from 11:00 AM." to st(f),
            "Update failed. Showing the forecast from 11:00 AM." to st(f.copy(offline = false)),
            "Waiting for Wi-Fi. Showing the forecast from 11:00 AM." to st(f, attempt = now, waiting = true),
            "As of 11:00 AM" to st(f.copy(failedAt = now - h)), // failure not newer than the forecast
            "Older forecast, from 5:00 AM." to st(f.copy(forecastAt = now - 7 * h), attempt = now),
        )) assertEquals(want, got)

        // An alert check two hours old is mentioned but one an hour old is not. None and
        // Unavailable give no line.
        assertEquals(
            listOf("Alerts last checked 10:00 AM", null, "Alerts not checked yet", "Alerts not checked since 10:00 AM", null, null),
            listOf(AlertState.Active(emptyList(), now - 2 * h), AlertState.Active(emptyList(), now - h), AlertState.NotChecked(null),
                AlertState.NotChecked(now - 2 * h), AlertState.None(now), AlertState.Unavailable).map { Present.alertLine(it, utc, now) },
        )

        fun head(k: Kind, saved: Long?) = Present.Headline(k, null, saved, false)
        // 4.9 days is shown as 4 days.
        val old = now - (4.9 * 24 * h).toLong()
        // A CURRENT headline with no save time reads "Now". An estimate saved 25 hours ago names
        // the weekday.
        assertEquals(
            listOf("Forecast ended", "Saved 4 days ago", "No temperature now", "No saved forecast", "As of 11:00 AM", "Now",
                "Saved Fri 11:00 AM"),
            listOf(head(Kind.ENDED, now), head(Kind.TOO_OLD, old), head(Kind.NO_HOUR, now), head(Kind.NONE, null),
                head(Kind.CURRENT, now - h), head(Kind.CURRENT, null), head(Kind.ESTIMATE, now - 25 * h)).map { Present.rowState(it, utc, now) },
        )
        // With no save time, the age is given as 3 days.
        assertEquals(listOf("Saved forecast is 4 days old", "Saved forecast is 3 days old"),
            listOf(old, null).map { Present.noNumber(head(Kind.TOO_OLD, it), now) })
    }

    @Test fun wake() {
        val w = Wake()
        // When the place is due and the network is usable, it is returned to refresh at once; when
        // not due, nothing is returned.
        assertEquals("a", w.shown("a", due = true, network = 1, usable = true))
        assertFalse(w.waiting)
        assertNull(w.shown("a", due = false, network = 1, usable = true))

        // Offline: it waits for the next usable network, once.
        assertNull(w.shown("a", due = true, network = null, usable = false))
        assertEquals("a", w.network(1, true) { true })
        assertFalse(w.waiting)
        assertNull(w.network(1, true) { true })

        // Dropped when no longer due; replaced by a newly shown place.
        w.shown("b", due = true, network = 2, usable = false)
        w.network(null, false) { true }
        // The due check now says false, so the waiting place is dropped instead of returned.
        assertNull(w.network(2, true) { false })
        assertFalse(w.waiting)
        w.shown("c", due = true, network = null, usable = false)
        // Showing d, which is not due, replaces the wait for c, so nothing is waiting.
        w.shown("d", due = false, network = null, usable = false)
        assertFalse(w.waiting)

        // After failedOffline: retried without asking due, but not on a repeat report.
        assertEquals("e", w.shown("e", due = true, network = 3, usable = true))
        w.failedOffline("e")
        // The same network reported again returns nothing but keeps waiting.
        assertNull(w.network(3, true) { false })
        assertTrue(w.waiting)
        w.network(3, false) { false }     // the same network turned unusable: forgotten
        // After the network was unusable, its return brings e back even though due says false.
        assertEquals("e", w.network(3, true) { false })
        // clear drops the pending wait.
        w.failedOffline("e"); w.clear()
        assertFalse(w.waiting)
    }
}
