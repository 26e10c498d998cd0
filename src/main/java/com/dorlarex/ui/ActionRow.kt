package com.dorlarex.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout

/** The row of buttons at the bottom, sharing its width; with no actions it takes no room. */
class ActionRow(ctx: Context) : LinearLayout(ctx) {
    class Action(val label: String, val primary: Boolean = false, val enabled: Boolean = true, val onTap: () -> Unit)

    init {
        orientation = HORIZONTAL
        visibility = View.GONE
        setPadding(Ui.dp(ctx, 20f), Ui.dp(ctx, 8f), Ui.dp(ctx, 20f), Ui.dp(ctx, 8f))
    }

    /** Replaces the buttons with [actions]. */
    fun set(vararg actions: Action) {
        removeAllViews()
        actions.forEachIndexed { i, a ->
            addView(Ui.button(context, a.label, a.primary, null, 52f, 16f, a.enabled, a.onTap),
                LayoutParams(0, Ui.dpText(context, 52f), 1f).apply { if (i > 0) marginStart = Ui.dp(context, 12f) })
        }
        visibility = if (actions.isEmpty()) View.GONE else View.VISIBLE
    }
}
