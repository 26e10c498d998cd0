package com.dorlarex.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup

/**
 * Asks for parts of the activity's window to be drawn afresh, so a screen updated in place leaves
 * nothing of the old content behind. It only asks while [shown] says the activity is on screen.
 */
public class RefreshRegion(private val activity: Activity, private val shown: () -> Boolean) {

    private var decor: View? = null

    public fun attach() {
        decor = activity.window.decorView
    }

    /** Redraws the whole area of [view], when it is in this window and the window is shown. */
    public fun region(view: View) {
        val d = decor ?: return
        if (!shown() || view.rootView !== d) return
        redraw(view)
    }

    private fun redraw(v: View) {
        v.invalidate()
        if (v is ViewGroup) for (i in 0 until v.childCount) redraw(v.getChildAt(i))
    }
}
