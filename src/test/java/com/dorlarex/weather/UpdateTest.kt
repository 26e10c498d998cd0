package com.dorlarex.weather

import com.dorlarex.weather.core.OpenMeteo
import com.dorlarex.weather.core.Place
import com.dorlarex.weather.stubs.Servers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Updates when due on opening, the header's Update with its cooldown, and waiting for a network. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val boulder = Place.of(OpenMeteo.Found("Boulder", "Colorado", "United States", "US", 40.01499, -105.27055, "America/Denver"))
    /**
     * Incremented by the countForecasts wrapper for each forecast URL fetched.
     */
    private var forecasts = 0

    @Before fun setUp() {
        Drive.fresh()
        Weather.add(boulder)
    }

    /** Counts the forecast fetches that reach the servers (until StandIns.use puts Servers back). */
    private fun countForecasts() {
        Weather.net = object : Fetcher {
            override fun get(url: String, accept: String): String =
                Servers.get(url, accept).also { if ("api.open-meteo.com/v1/forecast" in url) forecasts++ }
        }
    }

    private fun forecastAt() = Weather.snapshot(boulder.id)?.forecastAt

    @After fun tearDown() { Weather.net = Servers }

    /**
     * Replaces the clock with one fixed ms after Drive.NOW; calls do not add up.
     */
    private fun later(ms: Long) { Weather.clock = { Drive.NOW + ms } }

    @Test fun updatesWhenDueAndOnUpdateWithACooldown() {
        countForecasts()
        val a = Drive.start().get()
        assertEquals(1, forecasts)
        assertEquals(Drive.NOW, forecastAt())
        Drive.sees(a, "72°", "As of 8:00 PM")
        later(60_000)
        // Two taps a minute in give a single fetch, because the second falls inside the cooldown.
        Drive.tap(a, "Update")
        Drive.tap(a, "Update")
        assertEquals(2, forecasts)
        Drive.sees(a, "As of 8:01 PM")
        // At 121 s, 61 s after the last update, a third tap fetches again.
        later(121_000)
        Drive.tap(a, "Update")
        assertEquals(3, forecasts)
        Drive.sees(a, "As of 8:02 PM")
    }

    @Test fun opensUpdateOnlyWhenTheForecastIsOlderThanHalfAnHour() {
        countForecasts()
        Drive.start()
        // At exactly 30 minutes the forecast is not stale yet; at 31 minutes opening fetches it.
        later(30 * 60_000L)
        Drive.start()
        assertEquals(1, forecasts)
        later(31 * 60_000L)
        val a = Drive.start().get()
        assertEquals(2, forecasts)
        Drive.sees(a, "As of 8:31 PM")
    }

    @Test fun offlineWaitsAndUpdatesWhenTheNetworkComesBack() {
        StandIns.offline(Drive.app)
        val a = Drive.start().get()
        Drive.sees(a, "Waiting for Wi-Fi", "Tap the Update button at the top right to get it.")
        Drive.tap(a, "Hours")
        Drive.sees(a, "No forecast saved yet.", "Waiting for Wi-Fi")
        assertNull(forecastAt())
        // Restoring a validated network and idling the looper delivers the callback that runs the
        // waiting update.
        StandIns.use(Drive.app)
        Drive.idle()
        assertEquals(Drive.NOW, forecastAt())
        Drive.sees(a, "Next 24 hours", "As of 8:00 PM")
    }

    @Test fun failedUpdatesSayWhy() {
        StandIns.offline(Drive.app)
        val a = Drive.start().get()
        Drive.tap(a, "Update")
        Drive.sees(a, "No internet. No forecast saved yet.")
        // The update that failed offline runs again once a validated network is back.
        assertNull(forecastAt())
        StandIns.use(Drive.app)
        Drive.idle()
        assertEquals(Drive.NOW, forecastAt())
        Drive.sees(a, "As of 8:00 PM")
        // While an update runs the status says so.
        val queued = ArrayList<Runnable>()
        // Updates are queued rather than run, holding the status at Updating until they are run by
        // hand.
        Weather.runner = { queued.add(it) }
        later(120_000)
        Drive.tap(a, "Update")
        Drive.sees(a, "Updating")
        Weather.net = object : Fetcher {
            override fun get(url: String, accept: String): String = throw NetError(500, "HTTP 500")
        }
        queued.forEach { it.run() }
        Drive.idle()
        Drive.sees(a, "Update failed. Showing the forecast from 8:00 PM.")
        // The failed pass keeps the 8:00 forecast, and a 500 error does not mark it offline.
        assertEquals(Drive.NOW, forecastAt())
        assertEquals(false, Weather.snapshot(boulder.id)?.offline)
    }
}
