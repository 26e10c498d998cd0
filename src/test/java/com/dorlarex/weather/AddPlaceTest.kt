package com.dorlarex.weather

import android.view.MotionEvent
import android.view.View
import com.dorlarex.weather.core.OpenMeteo
import com.dorlarex.weather.core.Place
import com.dorlarex.weather.core.Policy
import com.dorlarex.weather.core.Units
import com.dorlarex.weather.stubs.Servers
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** First run and Add a place, the map of the first result, and Find my town. */
@RunWith(RobolectricTestRunner::class)
class AddPlaceTest {
    @Before fun setUp() = Drive.fresh()

    @After fun tearDown() {
        Servers.town = null
        Weather.net = Servers
    }

    @Test fun firstRunSearchesByNameAndZipAndSavesTheChoice() {
        val a = Drive.start().get()
        Drive.sees(a, "Weather", "Add a place", "City or ZIP code", "Find my town")
        assertFalse("Now" in Drive.words(a))
        Drive.search(a, " S ")
        Drive.sees(a, "Type a city or a ZIP code.")
        Drive.search(a, "Springfield")
        Drive.sees(a, "Missouri, United States", "Massachusetts, United States", "Illinois, United States")
        Drive.search(a, "80302")
        val w = Drive.words(a)
        assertEquals("Boulder, Colorado, United States", w.first { it.startsWith("Boulder") })
        Drive.sees(a, "Eldorado Springs, CO, 6 mi from ZIP 80302")
        Drive.tap(a, "Eldorado Springs")
        val p = Weather.places.places.single()
        assertEquals(listOf("Eldorado Springs", "CO", "America/Denver"), listOf(p.name, p.region, p.zone))
        assertEquals(39.9324, p.lat, 1e-6)
        assertEquals(MainActivity.Tab.NOW, a.tab)
        Drive.sees(a, "Eldorado Springs", "Now", "As of 8:00 PM")
    }

    @Test fun searchSaysWhyNothingCameAndKeepsToTenPlaces() {
        var calls = 0
        Weather.net = object : Fetcher {
            override fun get(url: String, accept: String) = Servers.get(url, accept).also { calls++ }
        }
        val a = Drive.start().get()
        Drive.search(a, "a")
        assertEquals(0, calls)
        Drive.search(a, "Zzyzx")
        Drive.sees(a, "No places found. Try a city and country.")
        StandIns.offline(Drive.app)
        Drive.search(a, "Boulder")
        Drive.sees(a, "Connect to Wi-Fi to find a place.")
        StandIns.use(Drive.app)
        Weather.net = object : Fetcher {
            override fun get(url: String, accept: String): String = throw NetError(503, "HTTP 503")
        }
        Drive.search(a, "Boulder")
        Drive.sees(a, "Search unavailable. Try again when connected.")
        Weather.net = Servers
        // Nearby towns follow the units: kilometres when wind is in km/h.
        Weather.setUnits(Units.METRIC)
        Drive.search(a, "80302")
        Drive.sees(a, "Eldorado Springs, CO, 9 km from ZIP 80302")
        // A full list keeps the reader on Add and says so.
        for (i in 0 until Policy.MAX_PLACES) Weather.add(Place.of(OpenMeteo.Found("Town $i", "", "Iceland", "IS", 60.0 + i, -20.0, null)))
        Drive.search(a, "Boulder")
        Drive.tap(a, "Boulder")
        Drive.sees(a, "You have 10 places. Remove one to add another.")
        assertEquals(MainActivity.Screen.ADD, a.screen)
        assertNull(Weather.places.places.find { it.name == "Boulder" })
    }

    /** Drags the map by (dx, dy) pixels, one finger. */
    private fun drag(map: View, dx: Float, dy: Float, t: Long) {
        val x = map.width / 2f - dx / 2
        val y = map.height / 2f - dy / 2
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + dx, y + dy, 0))
    }

    private fun tapMap(map: View, x: Float, y: Float, t: Long) {
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        Drive.idle()
    }

    // Web Mercator, 0..1 across and down the world.
    private fun u(lon: Double) = (lon + 180) / 360
    private fun v(lat: Double) = Math.toRadians(lat).let { (1 - ln(tan(it) + 1 / cos(it)) / PI) / 2 }

    @Test fun mapTapsATownOrDropsAPinToUse() {
        val a = Drive.start().get()
        Drive.search(a, "Boulder")
        Drive.tap(a, "View map")
        Drive.sees(a, "Boulder", "Tap a town to use it, or tap a spot to drop a pin.")
        var map = Drive.view(a, "Map")
        // The map opens on the result at zoom 11, 512 dp a tile; Louisville lies east and a little south.
        val world = 512.0 * a.resources.displayMetrics.density * 2048
        val dx = ((u(-105.13193) - u(-105.27055)) * world).toFloat()
        val dy = ((v(39.97776) - v(40.01499)) * world).toFloat()
        drag(map, -dx / 2, -dy / 2, 1_000)
        drag(map, -dx / 2, -dy / 2, 3_000)
        var tries = 0
        while (MapTiles.get(a, 11, floor(u(-105.13193) * 2048).toInt(), floor(v(39.97776) * 2048).toInt()) {} == null) {
            assertTrue("tile never landed", ++tries < 200)
            Drive.idle(); Thread.sleep(50)
        }
        tapMap(map, map.width / 2f, map.height / 2f, 5_000)
        val town = Weather.places.places.single()
        assertEquals(listOf("Louisville", "Colorado"), listOf(town.name, town.region))
        assertEquals(39.97776, town.lat, 0.001)
        Drive.sees(a, "Louisville", "Now")

        // A tap away from any town drops a pin about 1.7 km north of Boulder.
        a.openScreen(MainActivity.Screen.ADD)
        Drive.search(a, "Boulder")
        Drive.tap(a, "View map")
        map = Drive.view(a, "Map")
        tapMap(map, map.width / 2f, map.height / 2f - 60 * a.resources.displayMetrics.density, 7_000)
        Drive.sees(a, "Pin: 1 mi N of Boulder")
        Drive.tap(a, "Use this spot")
        val pin = Weather.places.places.last()
        assertEquals("1 mi N of Boulder", pin.name)
        assertEquals(40.0307, pin.lat, 0.001)
        assertEquals(MainActivity.Screen.MAIN, a.screen)
        Drive.sees(a, "1 mi N of Boulder")
    }

    @Test fun findMyTownSavesTheHerePlace() {
        Servers.town = "Boulder"
        val a = Drive.start().get()
        Drive.tap(a, "Find my town")
        Drive.sees(a, "Boulder, Colorado, US", "Found from where your internet connection is.")
        assertEquals("Boulder", Weather.places[Place.HERE_ID]?.name)
        Drive.tap(a, "Done")
        Drive.sees(a, "Boulder", "As of 8:00 PM")
        // A second guess moves the one here place.
        Servers.town = "Springfield, Illinois"
        a.openScreen(MainActivity.Screen.ADD)
        Drive.tap(a, "Find my town")
        assertEquals(listOf("Springfield"), Weather.places.places.map { it.name })
        assertEquals(39.80172, Weather.places[Place.HERE_ID]!!.lat, 1e-6)
    }

    @Test fun findMyTownSaysWhyNot() {
        val a = Drive.start().get()
        Drive.tap(a, "Find my town")
        Drive.sees(a, "Could not find your town. Search for a city or ZIP code.")
        Drive.tap(a, "Close")
        StandIns.offline(Drive.app)
        Drive.tap(a, "Find my town")
        Drive.sees(a, "Connect to Wi-Fi to find your town.")
        Drive.tap(a, "Search")
        assertFalse(a.host.isOpen)
        StandIns.use(Drive.app)
        // A guess that comes back after its sheet was closed is dropped.
        Servers.town = "Boulder"
        val queued = ArrayList<Runnable>()
        Weather.runner = { queued.add(it) }
        Drive.tap(a, "Find my town")
        Drive.sees(a, "Finding your town")
        a.navigateBack()
        queued.forEach { it.run() }
        Drive.idle()
        assertTrue(Weather.places.isEmpty())
        assertFalse(a.host.isOpen)
    }
}
