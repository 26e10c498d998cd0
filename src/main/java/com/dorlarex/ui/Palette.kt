package com.dorlarex.ui

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.WindowInsetsController

/** The app's colours: near-black ink on a light paper. */
object Palette {
    const val INK: Int = 0xFF141414.toInt()
    const val PAPER: Int = 0xFFF8F6F0.toInt()
    /** A mid grey for what cannot be used now; it still reads on paper. */
    const val DISABLED: Int = 0xFF737373.toInt()

    /** Paper behind everything, and the system bars in paper with dark icons. Call before any view is built. */
    @Suppress("DEPRECATION")
    fun apply(activity: Activity) {
        val w = activity.window
        w.setBackgroundDrawable(ColorDrawable(PAPER))
        w.statusBarColor = PAPER
        w.navigationBarColor = PAPER
        val light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        w.decorView.windowInsetsController?.setSystemBarsAppearance(light, light)
    }
}
