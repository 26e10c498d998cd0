package com.dorlarex.weather

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.dorlarex.weather.core.Place
import java.time.Instant
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Drives the app under Robolectric for the tests: a clean start on the stand-ins, and what a person sees and taps. */
object Drive {
    /** A fixed "now" (a Monday afternoon in Colorado's summer), which the stand-ins answer for too. */
    val NOW: Long = Instant.parse("2026-06-15T20:00:00Z").toEpochMilli()

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Nothing saved, the clock at [now], the stand-ins as the servers and a validated network. */
    fun fresh(now: Long = NOW) {
        Weather.resetForTest(app)
        Weather.clock = { now }
        StandIns.use(app)
    }

    fun start(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The shown views, depth first. */
    fun shown(root: View): List<View> {
        if (!root.isShown) return emptyList()
        val out = arrayListOf(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) out += shown(root.getChildAt(i))
        return out
    }

    /** Every word on screen: shown texts, and descriptions of views that have no text. */
    fun words(a: Activity): List<String> = shown(a.window.decorView).mapNotNull {
        ((it as? TextView)?.text?.toString()?.takeIf(String::isNotEmpty) ?: it.contentDescription?.toString())
    }

    /** The shown view whose text or description is [text] (or starts with it, when [prefix]). */
    fun view(a: Activity, text: String, prefix: Boolean = false): View =
        shown(a.window.decorView).lastOrNull {
            val s = listOfNotNull((it as? TextView)?.text?.toString(), it.contentDescription?.toString())
            s.any { w -> w == text || prefix && w.startsWith(text) }
        } ?: throw AssertionError("\"$text\" not on screen: ${words(a)}")

    /** Taps [text] (the view itself or the nearest clickable view holding it). */
    fun tap(a: Activity, text: String, prefix: Boolean = false) {
        var v: View? = view(a, text, prefix)
        while (v != null && !v.isClickable) v = v.parent as? View
        (v ?: throw AssertionError("\"$text\" is not tappable")).performClick()
        idle()
    }

    /** Finds each of [names] through the search and saves its first result. */
    fun saved(vararg names: String): List<Place> = names.map { Place.of(Weather.search(it).first()).also(Weather::add) }

    /** Asserts that each of [texts] is on screen. */
    fun sees(a: Activity, vararg texts: String) =
        texts.forEach { assertTrue("\"$it\" not in ${words(a)}", it in words(a)) }

    /** Types [text] into the search field and taps Search. */
    fun search(a: Activity, text: String) {
        shown(a.window.decorView).filterIsInstance<EditText>().single().setText(text)
        tap(a, "Search")
    }
}
