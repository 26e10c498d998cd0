/*
 * Runs single passes with Weather.updateNow and checks what each writes to a place's snapshot.
 * Failed layers keep their last good data, a host that asked to wait is skipped until its retry
 * time, and weather.gov is asked only for covered US places. A pass whose place changed while it
 * ran writes nothing. Net records every URL and may answer or throw first, at() pins the clock,
 * and restore() puts Servers back.
 */
package com.dorlarex.weather

import com.dorlarex.weather.core.Forecast
import com.dorlarex.weather.core.OpenMeteo
import com.dorlarex.weather.core.Place
import com.dorlarex.weather.stubs.Servers
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of Weather's update pass, run through Weather.updateNow against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class WeatherPassTest {
    /** The stand-in servers, noting every URL asked; [over] may answer or fail a URL first. */
    private class Net(val over: (String) -> String? = { null }) : Fetcher {
        val asked = ArrayList<String>()
        override fun get(url: String, accept: String): String {
            asked += url
            return over(url) ?: Servers.get(url, accept)
        }
        // Compares whole host names, so air-quality-api.open-meteo.com does not count as
        // api.open-meteo.com.
        fun asked(host: String) = asked.any { URI(it).host == host }
    }

    private val hour = Forecast.HOUR_MS
    private val forecast = "api.open-meteo.com/v1/forecast"

    private fun use(n: Net) = n.also { Weather.net = it }
    private fun at(t: Long) { Weather.clock = { t } }

    @After fun restore() { Weather.net = Servers }

    @Test fun failuresKeepTheLastGoodLayers() {
        Drive.fresh()
        val (p) = Drive.saved("Boulder")
        Weather.updateNow(p)
        val good = Weather.snapshot(p.id)!!
        assertNotNull(good.forecast)

        // Cut off: the forecast stays, and the failure is recorded as offline.
        at(Drive.NOW + hour)
        // An offline NetError on the forecast keeps forecast and forecastAt from the first pass
        // and stamps failedAt with this pass's time.
        use(Net { if (forecast in it) throw NetError(0, "no route", offline = true) else null })
        Weather.updateNow(p)
        Weather.snapshot(p.id)!!.let {
            assertEquals(good.forecast, it.forecast); assertEquals(Drive.NOW, it.forecastAt)
            assertEquals(Drive.NOW + hour, it.failedAt); assertTrue(it.offline)
        }
        // An error body where the forecast should be: a failure, not an outage.
        at(Drive.NOW + 2 * hour)
        use(Net { if (forecast in it) """{"error":true,"reason":"Cannot initialize"}""" else null })
        Weather.updateNow(p)
        Weather.snapshot(p.id)!!.let {
            assertEquals(good.forecast, it.forecast); assertEquals(Drive.NOW + 2 * hour, it.failedAt); assertFalse(it.offline)
        }
        // The air quality failing keeps the new forecast and the last air.
        val air = Weather.snapshot(p.id)!!
        at(Drive.NOW + 3 * hour)
        use(Net { if ("air-quality" in it) throw NetError(503, "HTTP 503") else null })
        Weather.updateNow(p)
        Weather.snapshot(p.id)!!.let {
            // The forecast succeeds, so failedAt clears, while air and airAt stay from the pass
            // two hours in.
            assertEquals(Drive.NOW + 3 * hour, it.forecastAt); assertNull(it.failedAt)
            assertEquals(air.air, it.air); assertEquals(Drive.NOW + 2 * hour, it.airAt)
        }
    }

    @Test fun aPassQueuedBeforeHereMovesWritesNothing() {
        Drive.fresh()
        Weather.add(Place.of(Weather.search("Boulder").first()).copy(here = true))
        val queued = ArrayList<Runnable>()
        // With passes queued, here moves to London before the Boulder pass runs, so that pass
        // saves no forecastAt.
        Weather.runner = { queued.add(it) }
        Weather.update(Weather.places[Place.HERE_ID]!!)
        Weather.add(Place.of(Weather.search("London").first()).copy(here = true))
        queued.forEach { it.run() }
        assertNull(Weather.snapshot(Place.HERE_ID)?.forecastAt)
    }

    @Test fun aBusyHostIsLeftAloneUntilItsRetryTime() {
        Drive.fresh()
        val (p) = Drive.saved("London")
        val retry = Drive.NOW + hour / 2
        use(Net { if (forecast in it) throw NetError(429, "HTTP 429", retryAt = retry) else null })
        Weather.updateNow(p)

        at(Drive.NOW + hour / 6)
        var n = use(Net())
        // Ten minutes in, the forecast host is skipped while air quality is still asked, and the
        // skip is stamped as a failure.
        Weather.updateNow(p)
        assertFalse(n.asked("api.open-meteo.com"))
        assertTrue(n.asked("air-quality-api.open-meteo.com"))
        Weather.snapshot(p.id)!!.let { assertEquals(Drive.NOW + hour / 6, it.failedAt); assertNull(it.forecast) }

        at(retry)
        n = use(Net())
        // At the retry time the forecast host is asked again and the forecast is saved.
        Weather.updateNow(p)
        assertTrue(n.asked("api.open-meteo.com"))
        assertEquals(retry, Weather.snapshot(p.id)!!.forecastAt)
    }

    @Test fun alertsAreAskedOnlyForCoveredUsPlaces() {
        Drive.fresh()
        val (london) = Drive.saved("London")
        // A US place far from any forecast office the stand-in knows: its point answers 404.
        val remote = Place.of(OpenMeteo.Found("Anchorage", "Alaska", "United States", "US", 61.22, -149.9, "America/Anchorage"))
        Weather.add(remote)
        val n = use(Net())
        Weather.updateNow(london)
        assertFalse(n.asked("api.weather.gov"))

        n.asked.clear()
        Weather.updateNow(remote)
        // One points lookup answers 404 and no alerts request follows. The place is saved as not
        // covered without an alerts failure, and the forecast still arrives.
        assertEquals(1, n.asked.count { "api.weather.gov/points/" in it })
        assertTrue(n.asked.none { "/alerts" in it })
        Weather.snapshot(remote.id)!!.let {
            assertEquals(false, it.covered); assertNull(it.alertsFailedAt); assertNotNull(it.forecast)
        }
        // The answer holds: the next pass leaves weather.gov alone.
        at(Drive.NOW + 2 * hour)
        n.asked.clear()
        Weather.updateNow(remote)
        assertFalse(n.asked("api.weather.gov"))
    }

    @Test fun aPassWhosePlaceWentMeanwhileWritesNothing() {
        Drive.fresh()
        val (p) = Drive.saved("Boulder")
        // Removed and added back while its forecast is on the way.
        use(Net { if (forecast in it) { Weather.remove(p.id); Weather.add(p) }; null })
        Weather.updateNow(p)
        assertNull(Weather.snapshot(p.id)?.forecastAt)

        val here = Place(Place.HERE_ID, "Boulder", "Colorado", "United States", "US", 40.01, -105.27, "America/Denver", here = true)
        val moved = here.copy(name = "Springfield", region = "Illinois", lat = 39.8, lon = -89.64, zone = "America/Chicago")
        Weather.add(here)
        // Moving here mid-pass drops the pass for the old coordinates, just as removal does.
        use(Net { if (forecast in it) Weather.add(moved); null })
        Weather.updateNow(here)
        assertNull(Weather.snapshot(Place.HERE_ID)?.forecastAt)
        // A pass for where it is now is written.
        use(Net())
        Weather.updateNow(Weather.places.here!!)
        // The saved forecast is for the new coordinates, latitude 39.8 within 0.01.
        assertEquals(39.8, Weather.forecast(Place.HERE_ID)!!.lat, 0.01)
    }
}
