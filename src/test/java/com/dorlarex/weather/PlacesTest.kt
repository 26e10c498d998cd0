package com.dorlarex.weather

import android.appwidget.AppWidgetManager
import com.dorlarex.weather.core.Place
import com.dorlarex.weather.stubs.Servers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The place switcher and the Places tab, on a screen tall enough for a few places a page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlacesTest {
    private fun order() = Weather.places.places.map { it.name }

    @After fun restore() { Servers.town = null }

    @Test fun switcherShowsTheChosenPlace() {
        Drive.fresh()
        val (_, london) = Drive.saved("Boulder", "London")
        val a = Drive.start().get()
        Drive.tap(a, "Boulder. Switch place")
        assertTrue(Drive.words(a).containsAll(listOf("Show the weather for", "Boulder", "London")))
        Drive.tap(a, "London")
        assertEquals(london.id, a.shownId)
        Drive.view(a, "London. Switch place")
        assertFalse("Show the weather for" in Drive.words(a))
    }

    @Test fun editMovesMakesDefaultAndRemovesNamingTheWidgets() {
        Drive.fresh()
        val (_, london) = Drive.saved("Boulder", "London", "Tokyo")
        val widgets = shadowOf(AppWidgetManager.getInstance(Drive.app))
        Weather.bind(widgets.createWidget(SmallWidget::class.java, R.layout.widget_small), london.id)
        Weather.bind(widgets.createWidget(FullWidget::class.java, R.layout.widget_full), null)
        val a = Drive.start().get()
        Drive.tap(a, "Places")
        Drive.tap(a, "Edit London")
        Drive.tap(a, "Move up")
        assertEquals(listOf("London", "Boulder", "Tokyo"), order())
        Drive.tap(a, "Edit London")
        assertFalse(Drive.view(a, "Move up").isEnabled)
        Drive.tap(a, "Move down")
        assertEquals(listOf("Boulder", "London", "Tokyo"), order())
        Drive.tap(a, "Edit London")
        Drive.tap(a, "Make default")
        assertEquals(london, Weather.places.default)
        assertTrue("London is the default." in Drive.words(a))

        // The Full widget follows the default, which moves on to Boulder; only Small loses its place.
        Drive.tap(a, "Edit London")
        assertFalse(Drive.view(a, "The default place").isEnabled)
        Drive.tap(a, "Remove")
        assertTrue(Drive.words(a).containsAll(listOf("Remove London?",
            "Its saved forecast goes too. Boulder becomes the default. Widgets showing it: Small. They will say Choose a place.")))
        Drive.tap(a, "Remove")
        assertEquals(listOf("Boulder", "Tokyo"), order())
        assertEquals("Boulder", Weather.places.default?.name)
        assertTrue("London removed." in Drive.words(a))
    }

    @Test fun updateSavedPlacesSaysHowManyAreDue() {
        Drive.fresh()
        val (_, _, tokyo) = Drive.saved("Boulder", "London", "Tokyo")
        // Opening updates the shown place, Boulder.
        val a = Drive.start().get()
        Drive.tap(a, "Places")
        Drive.tap(a, "Update saved places")
        assertTrue("Updating 2 places." in Drive.words(a))
        assertEquals(Drive.NOW, Weather.snapshot(tokyo.id)?.forecastAt)
        Drive.tap(a, "Update saved places")
        assertTrue("Every saved place is up to date." in Drive.words(a))
    }

    @Test fun tenPlacesTurnAddOffAndFindMyTownCountsOnlyTheOthers() {
        Drive.fresh()
        val ten = Drive.saved("Boulder", "Longmont", "Louisville", "Lyons", "Nederland", "Chatham", "Rochester", "Burlington", "Miami", "Seattle")
        Servers.town = "Springfield, Illinois"
        val a = Drive.start().get()
        Drive.tap(a, "Places")
        assertFalse(Drive.view(a, "Add a place").isEnabled)
        Drive.tap(a, "Add a place")
        assertEquals(MainActivity.Screen.MAIN, a.screen)
        Drive.tap(a, "Find my town")
        assertTrue("You have 10 places. Remove one to add another." in Drive.words(a))
        assertFalse(a.host.isOpen)
        assertEquals(10, Weather.places.places.size)

        // With nine others the town found is saved first and shown.
        Weather.remove(ten.last().id)
        a.navigateBack()
        a.openTab(MainActivity.Tab.PLACES)
        Drive.tap(a, "Find my town")
        assertEquals("Springfield", Weather.places.places.first().name)
        assertEquals(Place.HERE_ID, a.shownId)
        assertTrue("Found from where your internet connection is." in Drive.words(a))
    }
}
