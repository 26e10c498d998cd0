package com.dorlarex.weather

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.KeyEvent
import com.dorlarex.weather.MainActivity.Screen
import com.dorlarex.weather.MainActivity.Tab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Tabs, Back, page keys, recreation and widget taps, on Robolectric's small screen. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    /** The page count of the last pager or list on screen: a sheet's when one is open. */
    private fun page(a: MainActivity) = Drive.words(a).last { Regex("\\d+ of \\d+").matches(it) }

    private fun key(a: MainActivity, code: Int) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        Drive.idle()
    }

    @Test fun tabsAndBackGoOneStepAtATime() {
        Drive.fresh()
        Drive.saved("Boulder")
        val a = Drive.start().get()
        Drive.tap(a, "Hours")
        assertEquals(Tab.HOURS, a.tab)
        Drive.view(a, "Chart, shown")
        Drive.tap(a, "Days")
        assertEquals(Tab.DAYS, a.tab)
        Drive.tap(a, "Places")
        Drive.tap(a, "Settings")
        Drive.tap(a, "Data & privacy")

        // The system's Back key.
        key(a, KeyEvent.KEYCODE_BACK)
        assertEquals(Screen.SETTINGS, a.screen)
        Drive.tap(a, "Units")
        key(a, KeyEvent.KEYCODE_BACK)
        assertFalse("°F, mph, in, inHg" in Drive.words(a))
        assertEquals(Screen.SETTINGS, a.screen)
        key(a, KeyEvent.KEYCODE_BACK)
        assertEquals(Screen.MAIN, a.screen)
        assertEquals(Tab.PLACES, a.tab)
        key(a, KeyEvent.KEYCODE_BACK)
        assertTrue(a.isFinishing)
    }

    @Test fun pageKeysTurnThePagerTheListAndAnOpenSheet() {
        Drive.fresh()
        Drive.saved("Boulder", "Longmont", "Louisville", "Lyons", "Nederland", "Chatham")
        val a = Drive.start().get()
        assertEquals("1 of", page(a).substringBeforeLast(" "))
        key(a, KeyEvent.KEYCODE_PAGE_DOWN)
        assertEquals("2 of", page(a).substringBeforeLast(" "))
        key(a, KeyEvent.KEYCODE_PAGE_UP)
        assertEquals("1 of", page(a).substringBeforeLast(" "))

        // The switcher's list takes the keys while it is open; the page under it stays.
        Drive.tap(a, "Boulder. Switch place")
        key(a, KeyEvent.KEYCODE_PAGE_DOWN)
        assertEquals("2 of", page(a).substringBeforeLast(" "))
        a.navigateBack()
        assertEquals("1 of", page(a).substringBeforeLast(" "))

        Drive.tap(a, "Places")
        key(a, KeyEvent.KEYCODE_PAGE_DOWN)
        assertEquals("2 of", page(a).substringBeforeLast(" "))
    }

    @Test fun recreationKeepsTabPlaceAndView() {
        Drive.fresh()
        val (_, london) = Drive.saved("Boulder", "London")
        val c = Drive.start()
        var a = c.get()
        Drive.tap(a, "Boulder. Switch place")
        Drive.tap(a, "London")
        Drive.tap(a, "Hours")
        Drive.tap(a, "Table")
        key(a, KeyEvent.KEYCODE_PAGE_DOWN)
        val shown = page(a)
        c.recreate()
        Drive.idle()
        a = c.get()
        assertEquals(Tab.HOURS, a.tab)
        assertEquals(london.id, a.shownId)
        assertEquals(MainActivity.HoursView.TABLE, a.hoursView)
        assertEquals(shown, page(a))
    }

    @Test fun aWidgetTapOpensItsPageAndPlace() {
        Drive.fresh()
        val (boulder, london) = Drive.saved("Boulder", "London")
        val widgets = shadowOf(AppWidgetManager.getInstance(Drive.app))
        val today = widgets.createWidget(TodayWidget::class.java, R.layout.widget_today)
        Weather.bind(today, london.id)
        Widgets.refresh(Drive.app)
        widgets.getViewFor(today).findViewById<android.view.View>(android.R.id.background).performClick()
        val tap = shadowOf(Drive.app).nextStartedActivity

        // On a fresh start.
        val c = Drive.start(tap)
        val a = c.get()
        assertEquals(Tab.DAYS, a.tab)
        assertEquals(london.id, a.shownId)

        // With the app running, on another screen.
        Drive.tap(a, "Places")
        Drive.tap(a, "Settings")
        c.newIntent(Intent(Drive.app, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_PAGE, Tab.HOURS.name).putExtra(MainActivity.EXTRA_PLACE, boulder.id))
        Drive.idle()
        assertEquals(Screen.MAIN, a.screen)
        assertEquals(Tab.HOURS, a.tab)
        Drive.view(a, "Boulder. Switch place")

        // Recreated, it stays where the reader went, not on the launching widget's page and place.
        Drive.tap(a, "Places")
        c.recreate()
        Drive.idle()
        assertEquals(Tab.PLACES, c.get().tab)
        assertEquals(boulder.id, c.get().shownId)
    }
}
