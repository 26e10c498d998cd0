/*
 * Checks pure rule helpers. Policy covers coordinate text, refresh timing, Retry-After parsing,
 * widget places, daily request counts and a tap cooldown. Units and Times cover formatting, and
 * Towns and Search cover local lookup and query building. PlaceList covers the saved places: its
 * pinned "here" entry, the cap of ten, ordering, removal, default choice and persistence. Most
 * cases are tables, a list of inputs mapped through one call and compared with the expected list.
 * PlaceList operations return a new list, often paired with an Added result, so chained calls pass
 * on .first.
 */
package com.dorlarex.weather.core

import com.dorlarex.weather.core.PlaceList.Added
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

class RulesTest {
    /**
     * Epoch milliseconds; min is one minute in milliseconds.
     */
    private val now = 1_717_200_000_000L
    private val min = 60_000L

    /**
     * The test place carries a zone; here is built without one and has an empty country.
     */
    private fun p(id: String, cc: String = "US") = Place(id, "Town $id", "Region", "Country", cc, 42.87, -106.31, "America/Denver")
    private val here = Place("x", "Hialeah", "Florida", "", "US", 25.86, -80.28)

    @Test fun coordRounding() {
        // Two decimals. -0.004 and -0.005 both print 0.00 with no minus sign, while -0.006 prints
        // -0.01.
        assertEquals(listOf("42.87", "-106.31", "0.00", "0.00", "-0.01", "12.00"),
            listOf(42.866, -106.313, -0.004, -0.005, -0.006, 12.0).map { Policy.coord(it) })
    }

    @Test fun dueChecks() {
        // Refresh on open is due when nothing was saved or the save is more than 30 minutes old,
        // exactly 30 is not. A save more than 5 minutes in the future is also due.
        assertTrue(Policy.dueOnOpen(null, now))
        assertFalse(Policy.dueOnOpen(now - 30 * min, now))
        assertTrue(Policy.dueOnOpen(now - 30 * min - 1, now))
        assertFalse(Policy.dueOnOpen(now + 5 * min, now))      // clock slightly behind: tolerated
        assertTrue(Policy.dueOnOpen(now + 5 * min + 1, now))
        val month = Policy.POINTS_TTL_MS
        // The points TTL boundary itself is not due, one millisecond past is. Any future stamp is
        // due at once.
        assertTrue(Policy.pointsDue(null, now))
        assertFalse(Policy.pointsDue(now - month, now))
        assertTrue(Policy.pointsDue(now - month - 1, now))
        assertTrue(Policy.pointsDue(now + 1, now))
    }

    @Test fun retryAfter() {
        // Whitespace is trimmed from the seconds. A negative value clamps to now, and 999999
        // seconds clamps to one day, 86,400,000 ms.
        assertEquals(now + 120_000, Policy.retryAfter(" 120 ", now))
        assertEquals(now, Policy.retryAfter("-5", now))
        assertEquals(now + 86_400_000, Policy.retryAfter("999999", now))
        val date = Instant.parse("2015-10-21T07:28:00Z").toEpochMilli()
        val header = "Wed, 21 Oct 2015 07:28:00 GMT"
        assertEquals(date, Policy.retryAfter(header, date - 60_000))
        assertEquals(date, Policy.retryAfter(header, date + 3_600_000))        // past date kept as is
        // now is 25 hours before the date, so the date is clamped to now plus one day, which is
        // the date minus one hour.
        assertEquals(date - 3_600_000, Policy.retryAfter(header, date - 86_400_000 - 3_600_000))
        // Null, blank, words and fractional seconds give null, not now.
        for (bad in listOf(null, "", "  ", "soon", "1.5")) assertNull(bad, Policy.retryAfter(bad, now))
    }

    @Test fun widgetPlacesAndDailyRequests() {
        val list = PlaceList(listOf(p("a"), p("b", "FR")), "a")
        val bindings = listOf(
            WidgetBinding(1, null), WidgetBinding(2, "b"), WidgetBinding(3, "a"), WidgetBinding(4, "gone"),
        )
        // A null binding follows the default a. The unknown "gone" adds nothing, and a place bound
        // twice appears once.
        assertEquals(listOf("a", "b"), Policy.widgetPlaces(bindings, list).map { it.id })
        // With two places and 3 as the second argument, the count is 8 × (3 + 2) = 40. An argument
        // of 0 gives 0 even though places exist.
        assertEquals(8 * (3 + 2), Policy.dailyRequests(list.places, 3))
        assertEquals(0, Policy.dailyRequests(list.places, 0))
    }

    @Test fun cooldown() {
        // Each key has its own 60-second window. 59,999 ms after a tap is refused, and 60,000 is
        // allowed.
        val c = Policy.Cooldown()
        assertTrue(c.tap("a", 0))
        assertFalse(c.tap("a", 59_999))
        assertTrue(c.tap("b", 59_999))
        assertTrue(c.tap("a", 60_000))
        // A time earlier than the last tap passes and restarts the window from 30,000, so 89,999
        // is refused.
        assertTrue(c.tap("a", 30_000))       // clock set back: let through, window restarts
        assertFalse(c.tap("a", 89_999))
        c.clear()
        assertTrue(c.tap("a", 89_999))
    }

    @Test fun unitsConvertAndFormat() {
        val saved = Locale.getDefault()
        // The default locale is forced to US so decimal points are predictable. finally restores
        // it for later tests.
        Locale.setDefault(Locale.US)
        try {
            val us = Units.US
            val m = Units.METRIC
            // Inputs are Celsius: 20 becomes 68°F, and -17.8 becomes about 0.04°F, printed as 0°.
            // -0.4°C prints 0°C without a minus sign.
            assertEquals(listOf("68°F", "0°", "--", "0°C"), listOf(us.tFull(20.0), us.t(-17.8), us.t(null), m.tFull(-0.4)))
            // Speeds are km/h: 16 km/h is about 9.9 mph, shown as 10, with compass N for 350°. A
            // missing direction leaves only the speed. 0.8 is Calm, and a missing speed is Not
            // available.
            assertEquals(listOf("N 10 mph", "10 mph", "Calm", "Not available"),
                listOf(us.wind(16.0, 350.0), us.wind(16.0, null), us.wind(0.8, 90.0), us.wind(null, 90.0)))
            // A gust shows only when it is at least 5 above the wind: 15 over 10 shows, 14 does
            // not. With no wind value the gust always shows.
            assertEquals(listOf("", "Gusts 15 km/h", "Gusts 5 km/h", ""),
                listOf(m.gusts(14.0, 10.0), m.gusts(15.0, 10.0), m.gusts(5.0, null), m.gusts(null, 1.0)))
            // Rain is in mm, so 12.7 mm is 0.50 in. Metric keeps one decimal below 3 mm and rounds
            // from 3 up. Snow is in cm, so 2.54 cm is 1.0 in. Pressure is in hPa.
            assertEquals(listOf("0.50 in", "2.5 mm", "3 mm", "12 mm", "1.0 in", "2.0 cm", "29.92 inHg", "1013 hPa"),
                listOf(us.rain(12.7), m.rain(2.5), m.rain(3.0), m.rain(12.4), us.snow(2.54), m.snow(2.0),
                    us.pressure(1013.25), m.pressure(1013.25)))
            // Any amount above zero but under 0.254 mm reads as less than 0.01 in.
            assertEquals(listOf("None", "Less than 0.01 in", "0.01 in", "Less than 0.1 mm", "Not available"),
                listOf(us.rainAmount(0.0), us.rainAmount(0.25), us.rainAmount(0.254), m.rainAmount(0.05), us.rainAmount(null)))
            assertEquals(listOf("None", "Less than 0.1 in", "Less than 0.1 cm"),
                listOf(m.snowAmount(-1.0), us.snowAmount(0.2), m.snowAmount(0.05)))
            // Input is metres: 4000 m is 2.5 mi, 8000 m rounds to 5 mi, and 16,093.44 m, ten
            // miles, reads 10+. Metric caps at 20+ km.
            assertEquals(listOf("2.5 mi", "5 mi", "10+ mi", "4.0 km", "8 km", "20+ km"),
                listOf(4000.0, 8000.0, 16_093.44).map { us.visibility(it) } + listOf(4000.0, 8000.0, 20_000.0).map { m.visibility(it) })
            // A default Units is the US preset, and a decoded metric encoding is Metric again.
            // Changing one field from the US preset gives Custom.
            assertEquals(listOf("US", "Metric", "Custom"), listOf(Units(), Units.decode(m.encode()), Units(Units.Temp.C)).map { it.preset })
            // Eight 45° sectors: 22.5° already counts as NE and 22.4° as N. -90° wraps to W, and
            // null gives null.
            assertEquals(listOf("N", "W", "NE", "N", null), listOf(350.0, -90.0, 22.5, 22.4, null).map { Units.compass(it) })
            // UV 2.5 rounds up to 3. AQI 50 is still Good and 51 is Moderate. 49.5% rounds to 50%,
            // and null is --.
            assertEquals(listOf("3 Moderate", "11 Extreme", "50 Good", "51 Moderate", "301 Hazardous", "50%", "--"),
                listOf(Units.uv(2.5), Units.uv(11.0), Units.aqi(50), Units.aqi(51), Units.aqi(301), Units.percent(49.5), Units.percent(null)))
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test fun times() {
        val ny = ZoneId.of("America/New_York")
        fun at(d: String) = Instant.parse("2024-06-$d:00Z").toEpochMilli()
        // 2024-06-14 is a Friday, and 16:00Z is noon in New York at UTC-4.
        val friday = at("14T16:00") // noon in New York
        assertEquals(listOf("12 AM", "12 PM", "1:30 PM"), listOf("14T04:00", "14T16:00", "14T17:30").map { Times.hour(at(it), ny) })
        // Friday morning shows only the time. Thursday night and the Sunday five days back show a
        // weekday. Saturday six days back shows month and day. The Tuesday after shows a weekday.
        assertEquals(listOf("8:12 AM", "Thu 10:00 PM", "Sun 8:12 AM", "Jun 8, 8:12 AM", "Tue 8:12 AM"),
            listOf("14T12:12", "14T02:00", "09T12:12", "08T12:12", "18T12:12").map { Times.stamp(at(it), ny, friday) })
        // The same day shows only the time; the next day adds the weekday.
        assertEquals(listOf("9 AM", "Sat 9 AM"), listOf("14T13:00", "15T13:00").map { Times.until(at(it), ny, friday) })
        val today = LocalDate.of(2024, 6, 14)
        // Yesterday shows weekday and day number; only today and tomorrow get words.
        assertEquals(listOf("Thu 13", "Today", "Tomorrow", "Sun 16"),
            (-1L..2L).map { Times.dayLabel(today.plusDays(it), today) })
    }

    @Test fun towns() {
        // Comment and blank lines are skipped. A non-numeric population is kept as 0, and a bad
        // latitude or fewer than five columns drops the row.
        val all = Towns.parse(
            "# name\tstate\tlat\tlon\tpop\n\n" +
                "Casper\tWY\t42.8666\t-106.3131\t59000\t1\t1\n" +
                "Mills\tWY\t42.8405\t-106.3653\tmany\n" +
                "Evansville\tWY\t42.8608\t-106.2684\t2800\n" +
                "Broken\tWY\tnorth\t-106.3\t10\n" +
                "Short\tWY\t42.8\t-106.3\n" +
                "Douglas\tWY\t42.7597\t-105.3822\t6400\t0\t0",
        )
        assertEquals(listOf("Casper", "Mills", "Evansville", "Douglas"), all.map { it.name })
        val (casper, mills) = all
        // Casper's extra columns give kind 1 with post and known set; Mills has neither extra
        // column and is not known.
        assertEquals(1, casper.kind); assertTrue(casper.post && casper.known)
        assertEquals(0L, mills.population); assertFalse(mills.known)
        // The query name is excluded regardless of case, and results run nearest first. Evansville
        // is about 3.7 km away, Mills about 5.2 km, and Douglas lies far outside the default
        // radius.
        assertEquals(listOf("Evansville", "Mills"), Towns.near(all, 42.8666, -106.3131, "CASPER").map { it.first.name })
        assertEquals(listOf("Evansville"), Towns.near(all, 42.8666, -106.3131, "Casper", limit = 1).map { it.first.name })
        // An empty name excludes nothing, so Casper at 0 km stays. The 4 km radius keeps
        // Evansville and drops Mills.
        assertEquals(listOf("Casper", "Evansville"), Towns.near(all, 42.8666, -106.3131, "", radiusKm = 4.0).map { it.first.name })
    }

    @Test fun search() {
        // Five digits, optionally followed by four more joined by a dash, a space or nothing, are
        // reduced to the five-digit ZIP after trimming.
        for (q in listOf("82601", "82601-1234", " 82601 1234 ", "826011234")) assertEquals(q, "82601", Search.zip5(q))
        for (q in listOf("8260", "82601-123", "826012", "Casper 82601")) assertNull(q, Search.zip5(q))
        // A ZIP query gives two URLs, the first limited to the US and the second unrestricted.
        val (first, second) = Search.urls("82601")
        assertTrue(first.contains("name=82601&") && first.endsWith("&countryCode=US"))
        assertTrue(second.contains("name=82601&") && !second.contains("countryCode"))
        // Plain text gives one URL, trimmed, with the inner space encoded as +.
        assertTrue(Search.urls(" New York ").single().contains("name=New+York&"))
        // Two non-space characters are the minimum.
        assertFalse(Search.usable(" a ")); assertTrue(Search.usable("ab"))
    }

    @Test fun addAndSetHere() {
        // The first added place becomes the default.
        val (one, added) = PlaceList().add(p("a"))
        assertEquals(Added.ADDED to "a", added to one.defaultId)
        // Adding an existing id returns the same list unchanged.
        assertEquals(one to Added.ALREADY_THERE, one.add(p("a")))
        val ten = (1..9).fold(one) { l, i -> l.add(p("$i")).first }
        // Ten places fill the list. A new id is refused as FULL, a known id reports ALREADY_THERE
        // first, and setHere is refused too.
        assertEquals(listOf(Added.FULL, Added.ALREADY_THERE, Added.FULL),
            listOf(ten.add(p("k")), ten.add(p("3")), ten.setHere(here)).map { it.second })
        // Here goes first, stamped; it counts against add's ten but not its own.
        val nine = PlaceList().setHere(here).first.let { (1..9).fold(it) { l, i -> l.add(p("$i")).first } }
        assertEquals(Place.HERE_ID, nine.defaultId)
        assertEquals(Added.FULL, nine.add(p("k")).second)
        // Replacing here succeeds at the cap and keeps it at index 0; only one entry stays marked
        // as here.
        val (moved, r) = nine.setHere(here.copy(name = "Miami"))
        assertEquals(Added.ADDED, r)
        assertEquals(listOf("Miami"), moved.places.filter { it.here }.map { it.name })
        assertEquals(Place.HERE_ID, moved.places[0].id)
        // Setting here on a list that already has a default leaves that default in place.
        assertEquals("a", PlaceList(listOf(p("a")), "a").setHere(here).first.defaultId)
    }

    @Test fun defaultFallback() {
        val l = PlaceList(listOf(p("a"), p("b")), "gone")
        // A default id that matches no place falls back to the first place.
        assertEquals("a", l.default?.id)
        // Making an unknown id the default returns the same instance.
        assertSame(l, l.makeDefault("nope"))
        assertNull(PlaceList().default)
    }

    @Test fun moveWithHerePinned() {
        // The list is here, a, b, c, with here pinned at the top.
        val l = PlaceList().setHere(here).first.add(p("a")).first.add(p("b")).first.add(p("c")).first
        fun ids(x: PlaceList) = x.places.map { it.id }
        // a cannot pass here, so moveUp returns the list itself. Here cannot move down, and the
        // last place cannot either.
        assertSame(l, l.moveUp("a")); assertFalse(l.canMoveUp("a"))
        assertFalse(l.canMoveDown(Place.HERE_ID))
        assertFalse(l.canMoveDown("c")); assertTrue(l.canMoveDown("a"))
        assertEquals(listOf("here", "b", "a", "c"), ids(l.moveDown("a")))
        assertEquals(listOf("here", "a", "c", "b"), ids(l.moveUp("c")))
    }

    @Test fun removeAndAffected() {
        val l = PlaceList(listOf(p("a"), p("b"), p("c")), "b")
        // Removing the default b passes the default to the first place left, a.
        assertEquals(PlaceList(listOf(p("a"), p("c")), "a"), l.remove("b"))
        assertEquals(PlaceList(listOf(p("b"), p("c")), "b"), l.remove("a"))
        // Removing the only place leaves no default.
        assertEquals(PlaceList(emptyList(), null), PlaceList(listOf(p("a")), "a").remove("a"))
        val bindings = listOf(WidgetBinding(1, "a"), WidgetBinding(2, null), WidgetBinding(3, "b"))
        val ab = PlaceList(listOf(p("a"), p("b")), "a")
        // Binding 2, which has no place, is affected only in the one-place list left after
        // removing b.
        assertEquals(listOf(listOf(1), listOf(3), listOf(1, 2)),
            listOf(ab.affected("a", bindings), ab.affected("b", bindings), ab.remove("b").affected("a", bindings))
                .map { l -> l.map { it.widgetId } })
    }

    @Test fun persistence() {
        // here has no zone and an empty region, and the default is not the first place; all of it
        // must survive a round trip.
        val l = PlaceList().setHere(here.copy(zone = null, region = "")).first.add(p("a")).first.add(p("b")).first.makeDefault("b")
        assertEquals(l, PlaceList.decode(l.encode()))
        // Truncated JSON and null both decode to an empty list rather than throwing.
        assertEquals(PlaceList(), PlaceList.decode("""{"places":[{"id":"""))
        assertEquals(PlaceList(), PlaceList.decode(null))
        fun m(id: String, here: Boolean = false) = p(id).copy(here = here).toMap()
        // Besides valid places, the input holds a number, an entry with no name, a duplicate a,
        // two here entries and ten further places.
        val damaged = Json.write(mapOf("default" to "gone", "places" to listOf(
            1, mapOf("id" to "noname", "lat" to 1, "lon" to 2), m("a"), m("a") + ("name" to "Copy"),
            m("h1", here = true), m("h2", here = true),
        ) + (1..10).map { m("n$it") }))
        val d = PlaceList.decode(damaged)
        // The cap counts the dropped second here.
        assertEquals(listOf("h1", "a", "n1", "n2", "n3", "n4", "n5", "n6", "n7"), d.places.map { it.id })
        // The first a is kept, so the later "Copy" name is dropped.
        assertEquals("Town a", d["a"]?.name)
        // The unknown default falls back to the first place, which is the here entry.
        assertEquals("h1", d.defaultId)
        val b = listOf(WidgetBinding(7, "a"), WidgetBinding(8, null))
        assertEquals(b, PlaceList.decodeBindings(PlaceList.encodeBindings(b)))
        // Only the first entry survives. The others lack w, repeat widget 3, are not objects, or
        // give w as a string.
        assertEquals(listOf(WidgetBinding(3, null)),
            PlaceList.decodeBindings("""[{"w":3},{"p":"x"},{"w":3,"p":"y"},5,{"w":"4"}]"""))
        // A non-array body and broken JSON both decode to no bindings.
        assertEquals(emptyList<WidgetBinding>(), PlaceList.decodeBindings("""{"w":1}"""))
        assertEquals(emptyList<WidgetBinding>(), PlaceList.decodeBindings("[{"))
    }
}
