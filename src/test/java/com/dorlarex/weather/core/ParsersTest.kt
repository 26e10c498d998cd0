/*
 * Feeds hand-built JSON bodies to the OpenMeteo, Nws and IpApi parsers and checks the typed values
 * they return. The bodies cover forecasts in Unix seconds or local time, air quality, place
 * search, weather alerts, points lookups and IP location guesses. Bodies are built as maps and
 * serialized with Json.write. The forecast helper lets each case edit a valid default before
 * writing. Failures are checked by exception type and message: ForecastError for provider errors
 * and missing blocks, and Json.JsonError where a parser meets non-JSON text.
 */
package com.dorlarex.weather.core

import com.dorlarex.weather.core.OpenMeteo.Air
import com.dorlarex.weather.core.OpenMeteo.Found
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset

class ParsersTest {
    private val t0 = 1_717_200_000L // 2024-06-01T00:00Z, in seconds

    /**
     * The default body is already imperfect: temperature has two values for three times, one code
     * is null and one is_day is "x". The change lambda edits the map before it is serialized.
     */
    private fun forecast(change: MutableMap<String, Any?>.() -> Unit = {}) = Json.write(
        linkedMapOf<String, Any?>(
            "latitude" to 42.87, "longitude" to -106.31, "timezone" to "America/Denver", "utc_offset_seconds" to -21600,
            "current" to mapOf("time" to t0 + 900, "temperature_2m" to 20.5, "weather_code" to 3, "is_day" to 1),
            "hourly" to mapOf(
                "time" to listOf(t0, t0 + 3600, t0 + 7200), "temperature_2m" to listOf(1, 2.5),
                "weather_code" to listOf(3, 61, null), "is_day" to listOf(0, 1, "x"),
            ),
            // 2024-05-31 00:00 in Denver
            "daily" to mapOf("time" to listOf(t0 - 64800), "temperature_2m_max" to listOf(25.0), "sunrise" to listOf(t0 + 43200)),
        ).apply(change),
    )

    /**
     * Turns an ISO-8601 instant into epoch milliseconds for comparison with parsed times.
     */
    private fun ms(iso: String) = Instant.parse(iso).toEpochMilli()

    @Test fun forecastInUnixSecondsWithShortColumns() {
        // Seconds become milliseconds. Columns shorter than time are padded with null, a
        // wrong-typed is_day becomes null, and 0 and 1 map to false and true.
        val f = OpenMeteo.parseForecast(forecast())
        assertEquals(ZoneId.of("America/Denver"), f.zone)
        assertEquals(listOf(t0, t0 + 3600, t0 + 7200).map { it * 1000 }, f.hours.map { it.time })
        assertEquals(
            listOf(listOf(1.0, 3, false, null), listOf(2.5, 61, true, null), listOf(null, null, null, null)),
            f.hours.map { listOf(it.temp, it.code, it.isDay, it.uv) },
        )
        // t0 - 64800 is May 31 06:00Z, which is midnight in Denver at UTC-6, so the day's date is
        // May 31. The absent temperature_2m_min column leaves low null.
        val d = f.days.single()
        assertEquals(listOf(LocalDate.of(2024, 5, 31), (t0 + 43200) * 1000, 25.0, null), listOf(d.date, d.sunrise, d.high, d.low))
        val c = f.current!!
        assertEquals(listOf((t0 + 900) * 1000, 20.5, 3, true, null), listOf(c.time, c.temp, c.code, c.isDay, c.feels))
    }

    /**
     * Local times are resolved in America/Denver on the fall-back day. The first 01:00 maps to
     * 07:00Z and the repeated 01:00 to 08:00Z. The "bad" row is dropped together with its
     * temperature 4.
     */
    @Test fun forecastInLocalTimeAcrossTheFallBack() {
        val f = OpenMeteo.parseForecast(forecast {
            this["hourly"] = mapOf(
                "time" to listOf("2024-11-03T00:00", "2024-11-03T01:00", "2024-11-03T01:00", "bad", "2024-11-03T02:00"),
                "temperature_2m" to listOf(1, 2, 3, 4, 5),
            )
            // The "junk" date drops that row and its high of 11. A sunrise of 06:30 local becomes
            // 13:30Z at UTC-7, and the unparsable "x" becomes null.
            this["daily"] = mapOf(
                "time" to listOf("2024-11-03", "junk", "2024-11-04"), "temperature_2m_max" to listOf(10, 11, 12),
                "sunrise" to listOf("2024-11-03T06:30", null, "x"),
            )
            this["current"] = mapOf("time" to "2024-11-03T00:15", "temperature_2m" to 1)
        })
        assertEquals(
            listOf("06:00", "07:00", "08:00", "09:00").map { ms("2024-11-03T$it:00Z") },
            f.hours.map { it.time },
        )
        assertEquals(listOf(1.0, 2.0, 3.0, 5.0), f.hours.map { it.temp })
        assertEquals(
            listOf(listOf(LocalDate.of(2024, 11, 3), 10.0, ms("2024-11-03T13:30:00Z")), listOf(LocalDate.of(2024, 11, 4), 12.0, null)),
            f.days.map { listOf(it.date, it.high, it.sunrise) },
        )
        assertEquals(ms("2024-11-03T06:15:00Z"), f.current!!.time)
    }

    @Test fun brokenForecasts() {
        // Returns the message of the ForecastError thrown for the body, so the cases below compare
        // messages in order.
        fun err(body: String) = assertThrows(ForecastError::class.java) { OpenMeteo.parseForecast(body) }.message
        // A time column holding only unparsable entries gives "no hours" or "no days". error:true
        // passes its reason through, and an error value that is not true gives the generic
        // "provider error".
        assertEquals(
            listOf("no hourly", "no daily", "no time zone", "no hours", "no days", "Cannot initialize", "provider error"),
            listOf(
                forecast { remove("hourly") }, forecast { remove("daily") },
                forecast { remove("timezone"); remove("utc_offset_seconds") },
                forecast { this["hourly"] = mapOf("time" to listOf("x")) }, forecast { this["daily"] = mapOf("time" to listOf("x")) },
                """{"error":true,"reason":"Cannot initialize"}""", """{"error":"boom"}""",
            ).map { err(it) },
        )
        // A non-JSON body is reported as a ForecastError whose message starts with "not a
        // forecast", not as a JSON error.
        assertTrue(err("<html>502 Bad Gateway</html>")!!.startsWith("not a forecast"))
        // An unknown zone name falls back to the fixed offset; a missing current block is no error.
        val f = OpenMeteo.parseForecast(forecast { this["timezone"] = "Mars/Base"; remove("current") })
        // -21600 seconds is the fixed offset UTC-6, used in place of the unknown zone name.
        assertEquals(ZoneOffset.ofHours(-6), f.zone)
        assertNull(f.current)
    }

    @Test fun air() {
        // A null cur makes "current" null in the body; the hourly us_aqi column has a null second
        // value.
        fun body(cur: Long?) = Json.write(mapOf(
            "timezone" to "UTC", "current" to cur?.let { mapOf("time" to it, "us_aqi" to 40) },
            "hourly" to mapOf("time" to listOf(t0, t0 + 3600), "us_aqi" to listOf(55, null)),
        ))
        // now is t0 plus 30 minutes.
        val now = t0 * 1000 + 1_800_000
        // A current reading exactly two hours before now, at t0 - 5400 s, is still used.
        assertEquals(Air((t0 - 5400) * 1000, 40), OpenMeteo.parseAir(body(t0 - 5400), now))
        // One second older than that, the current reading is skipped and the hourly value 55 at t0
        // is used instead.
        assertEquals(Air(t0 * 1000, 55), OpenMeteo.parseAir(body(t0 - 5401), now))
        // Later times reach the t0 + 1 h entry, whose value is null, and yield null rather than
        // the earlier 55.
        assertNull(OpenMeteo.parseAir(body(null), now + 3_600_000))
        assertNull(OpenMeteo.parseAir(body(null), now + 7_200_000))
        // A body with no blocks at all gives null, not an error.
        assertNull(OpenMeteo.parseAir("{}", now))
        assertEquals("down", assertThrows(ForecastError::class.java) {
            OpenMeteo.parseAir("""{"error":true,"reason":"down"}""", now)
        }.message)
    }

    @Test fun geocode() {
        val casper = mapOf("name" to "Casper", "admin1" to "Wyoming", "country" to "United States", "country_code" to "US")
        // Besides the two kept results, the input holds a second Casper near the first, an entry
        // without a name, a longitude outside ±180 and a non-object entry.
        val found = OpenMeteo.parseGeocode(Json.write(mapOf("results" to listOf(
            casper + mapOf("latitude" to 42.86666, "longitude" to -106.31308, "timezone" to "America/Denver"),
            casper + mapOf("latitude" to 42.8695, "longitude" to -106.3149),
            mapOf("admin1" to "Nameless", "latitude" to 1.0, "longitude" to 1.0),
            mapOf("name" to "Far", "latitude" to 0.0, "longitude" to -180.5),
            mapOf("name" to "Paris", "country" to "France", "latitude" to 48.85341, "longitude" to 2.3488),
            "junk",
        ))))
        // The repeat Casper, the nameless entry, the out-of-range longitude and "junk" are gone. A
        // missing admin1 or country_code becomes "", and a missing timezone becomes null.
        assertEquals(listOf(
            Found("Casper", "Wyoming", "United States", "US", 42.86666, -106.31308, "America/Denver"),
            Found("Paris", "", "France", "", 48.85341, 2.3488, null),
        ), found)
        // A body without a results key is an empty list, not an error.
        assertEquals(emptyList<Found>(), OpenMeteo.parseGeocode("""{"generationtime_ms":0.4}"""))
        assertEquals("Too short", assertThrows(ForecastError::class.java) {
            OpenMeteo.parseGeocode("""{"error":true,"reason":"Too short"}""")
        }.message)
        // Unlike parseForecast, plain text here raises Json.JsonError.
        assertThrows(Json.JsonError::class.java) { OpenMeteo.parseGeocode("Bad Gateway") }
    }

    @Test fun alerts() {
        // Wraps the given pairs as the properties object of one alert feature.
        fun f(vararg p: Pair<String, String>) = mapOf("properties" to mapOf(*p))
        // Among these, c is a cancellation and d has Test status. e has no event, the two Heat
        // Advisories share no id, a is repeated, and the last two entries lack properties.
        val list = Nws.parseAlerts(Json.write(mapOf("features" to listOf(
            f("id" to "a", "event" to "Flood Watch", "severity" to "Moderate", "status" to "Actual",
                "onset" to "2024-06-01T10:00:00-06:00", "expires" to "2024-06-01T20:00:00-06:00"),
            f("id" to "b", "event" to "Tornado Warning", "severity" to "Extreme", "headline" to "Take cover", "ends" to "soon"),
            f("id" to "c", "event" to "Flood Watch", "messageType" to "Cancel"),
            f("id" to "d", "event" to "Test Message", "status" to "Test"),
            f("id" to "e", "headline" to "no event"),
            f("event" to "Heat Advisory", "severity" to "Odd"),
            f("event" to "Heat Advisory", "severity" to "Extreme"),
            f("id" to "a", "event" to "Later copy", "severity" to "Extreme"),
            "junk", mapOf("id" to "no properties"),
        ))))
        // Only three alerts survive: b (Extreme), then a (Moderate), then one Heat Advisory, which
        // uses its event name as its id.
        assertEquals(listOf("b", "a", "Heat Advisory"), list.map { it.id })
        val (b, a) = list
        // a's headline is its event name, so the first copy of a was kept and not "Later copy".
        assertEquals("Take cover" to "Flood Watch", b.headline to a.headline)
        // Onset 10:00 at -06:00 is 16:00Z, and expires 20:00 at -06:00 is 02:00Z the next day.
        assertEquals(ms("2024-06-01T16:00:00Z"), a.effective)
        assertEquals(ms("2024-06-02T02:00:00Z"), a.until)
        // The end time itself is no longer active.
        assertTrue(a.activeAt(ms("2024-06-02T01:59:59Z"))); assertFalse(a.activeAt(ms("2024-06-02T02:00:00Z")))
        // b's unreadable "ends" leaves until null, and such an alert stays active at any time.
        assertNull(b.until); assertTrue(b.activeAt(Long.MAX_VALUE))
        assertEquals(emptyList<Nws.Alert>(), Nws.parseAlerts("""{"features":[]}"""))
        // A body without a features array is a ForecastError.
        assertThrows(ForecastError::class.java) { Nws.parseAlerts("""{"title":"x"}""") }
    }

    @Test fun points() {
        // A points body counts as usable when its properties hold either gridId or forecast.
        assertTrue(Nws.parsePoints("""{"properties":{"gridId":"RIW"}}"""))
        assertTrue(Nws.parsePoints("""{"properties":{"forecast":"https://x/f"}}"""))
        assertFalse(Nws.parsePoints("""{"properties":{}}"""))
        assertThrows(Json.JsonError::class.java) { Nws.parsePoints("<html>") }
    }

    @Test fun ipGuess() {
        // The question uses city, region and country_code, and ignores the differing country
        // field.
        val g = IpApi.parse("""{"city":"Hialeah","region":"Florida","country_code":"US","country":"XX",""" +
            """"country_name":"United States","latitude":25.86,"longitude":-80.28,"timezone":"America/New_York"}""")!!
        assertEquals("Hialeah, Florida, US. Use it?", g.question)
        val fallback = IpApi.parse("""{"city":"Lonely","country":"DE","latitude":0,"longitude":5}""")!!
        // With no country_code, the two-letter country value serves as the code, and the question
        // skips the missing region.
        assertEquals("DE" to "Lonely, DE. Use it?", fallback.countryCode to fallback.question)
        // Each body yields null rather than an exception: an error flag, coordinates 0,0, latitude
        // 91, a missing city, or non-JSON text.
        for (bad in listOf(
            """{"error":true,"city":"X","latitude":1,"longitude":1}""",
            """{"city":"X","latitude":0,"longitude":0}""",
            """{"city":"X","latitude":91,"longitude":1}""",
            """{"latitude":1,"longitude":1}""",
            "Too many requests",
        )) assertNull(bad, IpApi.parse(bad))
    }
}
