/*
 * Tests core's JSON reader and writer. Values come back as Long, Double, String, Boolean, null,
 * List or key-ordered Map, broken text throws JsonError, and writing then reading round-trips.
 * Snapshot encoding, saved settings and Snapshot.alertState are then checked, where alertState
 * picks Active, None, NotChecked or Unavailable from the saved alert text and its check and
 * failure times.
 */
package com.dorlarex.weather.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonTest {
    @Test fun parsesValuesInKeyOrder() {
        val o = Json.obj(""" {"z":1,"a":[0,-2.5,1E2,12345678901234567890,[true,false,null]],
            "s":"q\"\\\/\b\f\n\r\t\u00e9\u0041","m":{}} """)
        // Keys keep the order of the text.
        assertEquals(listOf("z", "a", "s", "m"), o.keys.toList())
        assertEquals(1L, o["z"])
        // Integers that fit in a Long stay Long; a fraction, an exponent such as 1E2, or an
        // integer too large for a Long becomes a Double.
        assertEquals(listOf(0L, -2.5, 100.0, 12345678901234567890.0, listOf(true, false, null)), o["a"])
        assertEquals("q\"\\/\b\u000c\n\r\téA", o["s"])
        assertEquals(emptyMap<String, Any?>(), o["m"])
    }

    @Test fun brokenTextThrows() {
        val bad = listOf(
            "{} x", "\"abc", "\"a\\", "01", "1.", "-", "1e", """{"a" 1}""", """{"a":1,}""", "[1,]", "[1 2]",
            "", "tru", "\"\\x\"", "\"\\u12\"", "\"\\u+041\"", "\"a\nb\"", "{a:1}",
        )
        // Each text must throw: trailing data, unfinished strings or numbers, a leading zero,
        // trailing commas, missing separators, bare keys, bad escapes, a raw newline in a string,
        // and empty input.
        for (t in bad) assertThrows(t, Json.JsonError::class.java) { Json.parse(t) }
        // obj also rejects valid JSON whose top level is not an object.
        assertThrows(Json.JsonError::class.java) { Json.obj("[1]") }
    }

    @Test fun writeThenParseKeepsAWholeBodyAsAString() {
        val body = "{\"hourly\":{\"time\":[1,2]},\"s\":\"a\\\"b\"}\n\tline\r\\ \u0001\u001f\u007f é"
        val back = Json.obj(Json.write(linkedMapOf("body" to body, "n" to 3L, "d" to 1.5, "l" to listOf(null, true),
            "nan" to Double.NaN)))
        assertEquals(listOf("body", "n", "d", "l", "nan"), back.keys.toList())
        // Quotes, backslashes and control characters survive the round trip, and NaN reads back as
        // null.
        assertEquals(mapOf("body" to body, "n" to 3L, "d" to 1.5, "l" to listOf(null, true), "nan" to null), back)
    }

    @Test fun snapshotRoundTripAndDamagedText() {
        val s = Snapshot(
            forecast = "{\"a\":\"x\\ny\"}\n", forecastAt = 1_717_200_000_123, air = "{}", airAt = 2,
            alerts = """{"features":[]}""", alertsAt = 3, covered = false, coveredAt = 4, failedAt = 5,
            offline = true, alertsFailedAt = 6,
        )
        assertEquals(s, Snapshot.decode(s.encode()))
        // Fields of the wrong type fall back to defaults, while cut-off or blank text gives null.
        assertEquals(Snapshot(), Snapshot.decode("""{"covered":"yes","offline":1,"forecast":7}"""))
        assertNull(Snapshot.decode("""{"forecast":"""))
        assertNull(Snapshot.decode(" "))
    }

    @Test fun settingsReadAsWeatherLoadsThem() {
        fun read(text: String): Pair<Units, WidgetUpdates> {
            val s = runCatching { Json.obj(text) }.getOrNull()
            return Units.decode(s?.get("units") as? String) to WidgetUpdates.of(s?.get("widgets") as? String)
        }
        val saved = Json.write(mapOf("units" to Units.METRIC.encode(), "widgets" to WidgetUpdates.EVERY_3_HOURS.name))
        assertEquals(Units.METRIC to WidgetUpdates.EVERY_3_HOURS, read(saved))
        // An unknown widgets value falls back to HOURLY and a two-field units string to US, while
        // a field past the fourth is ignored.
        assertEquals(Units.US to WidgetUpdates.HOURLY, read("""{"units":"C,KMH","widgets":"WEEKLY"}"""))
        assertEquals(Units.METRIC to WidgetUpdates.OFF, read("""{"units":"C,KMH,MM,HPA,X","widgets":"OFF"}"""))
    }

    @Test fun alertState() {
        val now = 1_717_200_000_000L
        val us = Place("p:1,2", "Casper", "", "", "US", 1.0, 2.0)
        val none = """{"features":[]}"""
        val one = """{"features":[{"properties":{"id":"a","event":"Flood Watch",""" +
            """"ends":"2024-06-01T12:00:00Z"}}]}""" // ends 12 h after now
        val hour = Forecast.HOUR_MS
        // Outside the US, or where coverage was found lacking, alerts are Unavailable whatever the
        // text.
        assertEquals(AlertState.Unavailable, Snapshot(alerts = none, alertsAt = now).alertState(us.copy(countryCode = "CA"), now))
        assertEquals(AlertState.Unavailable, Snapshot(alerts = none, alertsAt = now, covered = false).alertState(us, now))
        fun state(text: String?, at: Long?, failed: Long? = null, n: Long = now) =
            Snapshot(alerts = text, alertsAt = at, alertsFailedAt = failed).alertState(us, n)
        assertEquals(AlertState.NotChecked(null), state(null, now))
        assertEquals(AlertState.NotChecked(null), state("{bad", now))
        // Active however old the check, and despite a later failure.
        val active = state(one, now - 5 * 24 * hour, failed = now)
        assertTrue(active is AlertState.Active && active.alerts.single().id == "a" && active.checkedAt == now - 5 * 24 * hour)
        // An alert that has ended by the asked time is no longer active, so the state is None as
        // of the check.
        assertEquals(AlertState.None(now + 11 * hour), state(one, now + 11 * hour, n = now + 12 * hour)) // ended by then
        assertEquals(AlertState.None(now - hour), state(none, now - hour))
        // An empty check holds for one hour: at exactly one hour it is None, one ms older it is
        // NotChecked, and a check stamped after now is also NotChecked.
        assertEquals(AlertState.NotChecked(now - hour - 1), state(none, now - hour - 1))
        assertEquals(AlertState.NotChecked(now + 1), state(none, now + 1))
        // A failure at the check's own time leaves None standing, while one a ms later turns it
        // into NotChecked.
        assertEquals(AlertState.None(now - 10), state(none, now - 10, failed = now - 10))
        assertEquals(AlertState.NotChecked(now - 10), state(none, now - 10, failed = now - 9))
    }
}
