package com.dorlarex.weather

import android.view.KeyEvent
import com.dorlarex.weather.core.Forecast
import com.dorlarex.weather.core.OpenMeteo
import com.dorlarex.weather.core.Place
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Now, Hours and Days tabs of a saved place. */
@RunWith(RobolectricTestRunner::class)
class ForecastTest {
    private val boulder = Place.of(OpenMeteo.Found("Boulder", "Colorado", "United States", "US", 40.01499, -105.27055, "America/Denver"))
    private val london = Place.of(OpenMeteo.Found("London", "England", "United Kingdom", "GB", 51.50853, -0.12574, "Europe/London"))

    /** Saves [p] and opens the app on it; opening updates it. */
    private fun open(p: Place, now: Long = Drive.NOW): MainActivity {
        Drive.fresh(now)
        Weather.add(p)
        return Drive.start().get()
    }

    /** Turns pages with PAGE_DOWN until [text] shows, as a reader pages down. */
    private fun pageTo(a: MainActivity, text: String) {
        repeat(60) {
            if (Drive.words(a).any { it.startsWith(text) }) return
            a.onKeyDown(KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN))
            Drive.idle()
        }
        throw AssertionError("\"$text\" never shown")
    }

    @Test fun nowShowsTheWeatherAndOpensTomorrow() {
        val a = open(boulder)
        Drive.sees(a, "Boulder", "72°", "Cloudy", "Feels like 68°", "High 73°  Low 64°", "As of 8:00 PM", "High of 73° at 3 PM")
        pageTo(a, "Next 12 hours")
        val hours = Drive.words(a).filter { Regex("\\d+ [AP]M, \\w.*°.*").matches(it) }
        assertEquals(listOf("3 PM", "5 PM", "7 PM", "9 PM", "11 PM", "1 AM"), hours.map { it.substringBefore(",") })
        Drive.sees(a, "3 PM, Cloudy, 73°, chance 87%")
        listOf("Wind, W 22 mph, Gusts 36 mph", "Humidity, 92%", "UV, 5 Moderate", "Air quality, 49 Good",
            "Sunrise, 5:31 AM", "Sunset, 8:31 PM", "Pressure, 29.62 inHg", "Visibility, 10 mi")
            .forEach { pageTo(a, it); Drive.sees(a, it) }
        pageTo(a, "Tomorrow")
        Drive.tap(a, "Tomorrow, Cloudy, low 63°, high 72°, chance 89%, Open the day")
        Drive.sees(a, "Tuesday, June 16", "Cloudy. High 72°, low 63°.")
        assertTrue(Drive.shown(a.host.top()!!).any { it is ChartView })
    }

    @Test fun alertBarOpensTheAlertForUsPlacesOnly() {
        // A day earlier Boulder's gusts pass 60 km/h, so weather.gov has a Wind Advisory.
        val a = open(boulder, Drive.NOW - 86_400_000L)
        Drive.tap(a, "Wind Advisory until Mon 1 AM. Open the alert")
        Drive.sees(a, "Wind Advisory", "Moderate. From 2:00 PM until Mon 1:00 AM.", "Boulder and surrounding area, Colorado")
        pageTo(a, "What to do")
        Drive.sees(a, "From NWS Denver CO. Checked 8:00 PM.")
        a.navigateBack()
        Weather.add(london)
        Drive.tap(a, "Boulder. Switch place")
        Drive.tap(a, "London")
        Drive.sees(a, "London", "Thunderstorms", "As of 8:00 PM")
        assertFalse(Drive.words(a).any { it.contains("Advisory") || it.startsWith("Alerts") })
    }

    @Test fun alertTimesThatAreMissingAreLeftOut() {
        val a = open(boulder, Drive.NOW - 86_400_000L)
        // weather.gov leaves out the start, then the end as well.
        for ((keys, shown) in listOf("effective|onset" to "Moderate. Until Mon 1:00 AM.", "expires|ends" to "Moderate.")) {
            val s = Weather.snapshot(boulder.id)!!
            Weather.putForTest(boulder.id, s.copy(alerts = s.alerts!!.replace(Regex("\"($keys)\":\"[^\"]*\""), "\"$1\":\"\"")))
            a.render(); Drive.idle()
            Drive.tap(a, "Wind Advisory", prefix = true)
            Drive.sees(a, shown)
            a.navigateBack()
        }
    }

    @Test fun oldForecastsSayHowOld() {
        val a = open(london)
        val end = Weather.forecast(london.id)!!.end
        // Offline, so opening later cannot update.
        StandIns.offline(Drive.app)
        Weather.clock = { Drive.NOW + 36 * Forecast.HOUR_MS }
        Drive.tap(a, "Hours"); Drive.tap(a, "Now")
        Drive.sees(a, "Forecast for 9 AM", "62°", "Saved Mon 8:00 PM", "Waiting for Wi-Fi")
        Weather.clock = { Drive.NOW + 4 * 86_400_000L }
        Drive.tap(a, "Hours"); Drive.tap(a, "Now")
        Drive.sees(a, "Saved forecast is 4 days old")
        assertFalse(Drive.words(a).any { it.startsWith("Forecast for") })
        Weather.clock = { end - 9 * Forecast.HOUR_MS }
        Drive.tap(a, "Hours")
        Drive.sees(a, "The next 9 hours")
        Weather.clock = { end }
        Drive.tap(a, "Now")
        Drive.sees(a, "Forecast has ended")
        StandIns.use(Drive.app)
    }

    @Test fun hoursShowsAChartAndAPagedTable() {
        val a = open(boulder)
        Drive.tap(a, "Hours")
        Drive.sees(a, "Next 24 hours", "High 73° at 3 PM. Low 63° at 3 AM.", "Highest chance of rain or snow 89% at 11 AM.")
        assertTrue(Drive.shown(a.body).any { it is ChartView })
        Drive.tap(a, "Table")
        Drive.sees(a, "Today, Monday, June 15", "Time", "Conditions", "Temp", "Chance", "Wind",
            "2 PM, Cloudy, 72°, chance 83%, wind W 22 mph")
        pageTo(a, "Tomorrow, Tuesday, June 16")
        assertFalse("Today, Monday, June 15" in Drive.words(a))
        assertTrue(Drive.words(a).any { it.startsWith("12 AM, ") })
        assertFalse(Drive.words(a).any { it.startsWith("2 PM, ") })
    }

    @Test fun daysListsPagedRowsAndOpensADay() {
        val a = open(boulder)
        Drive.tap(a, "Days")
        Drive.sees(a, "Today, Cloudy, low 64°, high 73°, chance 88%", "Tomorrow, Cloudy, low 63°, high 72°, chance 89%")
        pageTo(a, "Sat 20")
        assertFalse(Drive.words(a).any { it.startsWith("Today") })
        Drive.tap(a, "Sat 20, Thunderstorms, low 68°, high 77°, chance 100%, 0.33 in")
        Drive.sees(a, "Saturday, June 20", "Thunderstorms. High 77°, low 68°.",
            "High 77° at 3 PM. Low 68° at 3 AM. Highest chance of rain or snow 100% at 8 AM.")
        assertTrue(Drive.shown(a.host.top()!!).any { it is ChartView })
        pageTo(a, "Rain and melted snow")
        Drive.sees(a, "Wind", "W 33 mph, gusts 61 mph", "Chance of rain or snow", "100%", "0.33 in", "Snowfall", "None")
    }

    @Test @Config(qualifiers = "w640dp-h480dp")
    fun daysOnAWideScreenDrawRangeBars() {
        val a = open(boulder)
        Drive.tap(a, "Days")
        Drive.sees(a, "Day", "Conditions", "Mon", "Today", "Wed", "Jun 17")
        val rows = Drive.words(a).count { Regex("[^,]+, [^,]+, low .*").matches(it) }
        assertTrue(rows > 1)
        assertEquals(rows, Drive.shown(a.body).count { it is RangeBar })
    }
}
