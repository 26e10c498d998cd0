package com.dorlarex.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

/**
 * Holds the screen's content and stacks [Sheet]s over it, each above a scrim that swallows taps.
 * Only the top layer is offered to screen readers.
 */
public class SheetHost(ctx: Context) : FrameLayout(ctx) {

    private var content: View? = null
    /** Open sheets with their scrims, bottom first. */
    private val stack = ArrayList<Pair<View, Sheet>>()
    private var onTopChanged: () -> Unit = {}

    public val isOpen: Boolean get() = stack.isNotEmpty()

    public fun top(): Sheet? = stack.lastOrNull()?.second

    public fun setContent(view: View) {
        content?.let { removeView(it) }
        content = view
        addView(view, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Called after every open and close. */
    public fun setOnTopChanged(callback: () -> Unit) { onTopChanged = callback }

    public fun open(sheet: Sheet) {
        val scrim = View(context).apply {
            setBackgroundColor((Palette.INK and 0x00FFFFFF) or 0x66000000)
            isClickable = true
        }
        addView(scrim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val lp = if (sheet.wrap) LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
            .also { it.topMargin = Ui.dp(context, 48f) }
        else LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(sheet, lp)
        stack += scrim to sheet
        changed()
    }

    /** Removes the top sheet, if any. */
    public fun close() {
        val (scrim, sheet) = stack.removeLastOrNull() ?: return
        removeView(sheet)
        removeView(scrim)
        changed()
    }

    /** Closes the top sheet through its own onClose; false when none is open. */
    public fun onBack(): Boolean {
        val sheet = top() ?: return false
        sheet.onClose()
        return true
    }

    /** Asks before [onConfirm] runs; the sheet closes first. */
    public fun confirm(title: String, message: String, actionLabel: String, onConfirm: () -> Unit) {
        val sheet = Sheet(context, title) { close() }
        sheet.body.addView(Ui.text(context, message, 17f).apply {
            val m = Ui.dp(context, 20f)
            setPadding(m, Ui.dp(context, 16f), m, 0)
            setLineSpacing(0f, 1.15f)
            layoutParams = Ui.matchWrap()
        })
        sheet.footer(actionLabel, "Cancel") { close(); onConfirm() }
        open(sheet)
    }

    private fun changed() {
        // Everything under the top child is hidden from screen readers.
        for (i in 0 until childCount) getChildAt(i).importantForAccessibility =
            if (i == childCount - 1) IMPORTANT_FOR_ACCESSIBILITY_AUTO
            else IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        onTopChanged()
    }
}
