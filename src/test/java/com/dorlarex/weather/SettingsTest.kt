/*
 * Drives the Settings pages through the Drive helpers, tapping labelled views and reading the
 * visible words, then checks Weather's state after each choice. It covers units on the Now page,
 * the widget job's interval, the add-widget prompts and deleting all data. Every test starts with
 * Drive.fresh and a saved place, and settings() reaches Settings from Places.
 */
package com.dorlarex.weather

import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import com.dorlarex.weather.core.Place
import com.dorlarex.weather.core.Present
import com.dorlarex.weather.core.Times
import com.dorlarex.weather.core.Units
import com.dorlarex.weather.core.WidgetBinding
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Settings and the pages under it, on a screen tall enough for each on one page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsTest {
    /**
     * A getter, so each use reads the shadow of the current application's widget manager.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(Drive.app))

    /** The app opened on the shown place, then Places, then Settings. */
    private fun settings(): MainActivity = Drive.start().get().also { Drive.tap(it, "Places"); Drive.tap(it, "Settings") }

    @Test fun unitsChangeTheNowPage() {
        Drive.fresh()
        val (p) = Drive.saved("Boulder")
        val a = settings()
        // The current temperature, taken with Present.of from the saved forecast, its fetch time
        // and the fixed clock, so the expected text can be formatted in each unit system below.
        val c = Present.of(Weather.forecast(p.id), Weather.snapshot(p.id)?.forecastAt, Drive.NOW).temp
        Drive.tap(a, "Units")
        Drive.tap(a, "Metric")
        Drive.tap(a, "Close")
        assertTrue("Metric" in Drive.words(a))
        Drive.tap(a, "Back")
        Drive.tap(a, "Now")
        assertTrue(Units.METRIC.t(c) in Drive.words(a))
        assertTrue(Drive.words(a).any { it.endsWith(" km/h") })

        // Fahrenheit with the rest metric.
        Drive.tap(a, "Places"); Drive.tap(a, "Settings"); Drive.tap(a, "Units")
        Drive.tap(a, "°F")
        // Tapping °F after choosing Metric changes only the temperature field.
        assertEquals(Units.METRIC.copy(temp = Units.Temp.F), Weather.units)
        Drive.tap(a, "Close")
        // A mix that matches neither preset is labelled Custom.
        assertTrue("Custom" in Drive.words(a))
        Drive.tap(a, "Back"); Drive.tap(a, "Now")
        // The temperature now formats as in US units, while wind stays in km/h.
        assertTrue(Units.US.t(c) in Drive.words(a))
        assertTrue(Drive.words(a).any { it.endsWith(" km/h") })
    }

    @Test fun widgetUpdatesRescheduleOrStopTheJob() {
        Drive.fresh()
        Drive.saved("Boulder")
        widgets.createWidget(SmallWidget::class.java, R.layout.widget_small)
        val jobs = Drive.app.getSystemService(JobScheduler::class.java)
        // Creating a widget alone schedules the periodic job every 3 600 000 ms, one hour.
        assertEquals(3_600_000L, jobs.getPendingJob(WidgetJob.PERIODIC)?.intervalMillis)
        val a = settings()
        Drive.tap(a, "Widget updates")
        Drive.tap(a, "Every 3 hours")
        assertEquals(3 * 3_600_000L, jobs.getPendingJob(WidgetJob.PERIODIC)?.intervalMillis)
        assertTrue("Every 3 hours" in Drive.words(a))

        // A one-off job is queued as well, so Off must cancel both jobs and leave none pending.
        WidgetJob.soon(Drive.app)
        Drive.tap(a, "Widget updates")
        Drive.tap(a, "Off")
        assertEquals(emptyList<Any>(), jobs.allPendingJobs)
    }

    @Test fun addAWidgetAsksToPinOrSaysWhere() {
        Drive.fresh()
        Drive.saved("Boulder")
        val a = settings()
        Drive.tap(a, "Add a widget")
        assertTrue(Drive.words(a).containsAll(Widgets.Kind.entries.map { "${it.label}, ${it.size}" }))
        // Pinning starts out unsupported here, so the first tap says where to add the widget; once
        // support is switched on, the message changes to placing the widget.
        Drive.tap(a, "Add Small")
        assertTrue("Add it from the home screen's widget list." in Drive.words(a))
        widgets.setRequestPinAppWidgetSupported(true)
        Drive.tap(a, "Add Full")
        assertTrue("Place the Full widget on the home screen." in Drive.words(a))
    }

    @Test fun dataAndPrivacyNamesSourcesAndDeletesEverything() {
        Drive.fresh()
        val (p) = Drive.saved("Boulder")
        val id = widgets.createWidget(SmallWidget::class.java, R.layout.widget_small)
        Weather.bind(id, p.id)
        Weather.setUnits(Units.METRIC)
        val a = settings()
        Drive.tap(a, "Data & privacy")
        // Every layer was fetched at Drive.NOW, so each last-update line carries the same stamp.
        val stamp = Times.stamp(Drive.NOW, ZoneId.systemDefault(), Drive.NOW)
        assertTrue(Drive.words(a).containsAll(listOf("Forecast and air quality: Open-Meteo (open-meteo.com).",
            "Last updates for Boulder", "Forecast: $stamp")))
        Drive.tap(a, "Next page")
        assertTrue(Drive.words(a).containsAll(listOf("Air quality: $stamp", "Alerts: $stamp")))

        // After confirming, places, snapshots and units are reset. The widget keeps its binding
        // but with no place, and the app returns to the Add screen.
        Drive.tap(a, "Delete all weather data")
        Drive.tap(a, "Delete")
        assertTrue(Weather.places.isEmpty())
        assertNull(Weather.snapshot(p.id))
        assertEquals(Units.US, Weather.units)
        assertEquals(WidgetBinding(id, null), Weather.binding(id))
        assertEquals(MainActivity.Screen.ADD, a.screen)
        assertTrue(Drive.words(a).containsAll(listOf("Add a place", "City or ZIP code")))
    }
}
