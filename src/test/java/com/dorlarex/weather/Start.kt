package com.dorlarex.weather

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric against the stand-ins, prints the screen's visible words and
 * saves it as target/start.png. Not a test: run it with
 * `mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        StandIns.use(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the work posted to the main thread, so the screen is settled before it is read or
        // drawn.
        shadowOf(Looper.getMainLooper()).idle()
        val screen = activity.window.decorView
        words(screen)
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun words(v: View) {
        // A hidden view and everything under it are skipped.
        if (!v.isShown) return
        // An empty field prints its hint instead, and blank text is left out.
        if (v is TextView) v.text.ifEmpty { v.hint }?.let { if (it.isNotBlank()) println(it) }
        if (v is ViewGroup) for (i in 0 until v.childCount) words(v.getChildAt(i))
    }
}
