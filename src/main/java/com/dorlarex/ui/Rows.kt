package com.dorlarex.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

/** List rows. */
object Rows {
    /**
     * [title] over [subtitle] (left out when empty), [trailing] at the end. Only a row with
     * [onTap] can be tapped or focused.
     */
    fun row(ctx: Context, title: String, subtitle: String, trailing: View?, onTap: (() -> Unit)? = null): View =
        Ui.horizontal(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = Ui.dpText(ctx, 48f)
            layoutParams = Ui.matchWrap()
            setPadding(Ui.dp(ctx, 20f), Ui.dp(ctx, 8f), Ui.dp(ctx, 20f), Ui.dp(ctx, 8f))
            addView(Ui.vertical(ctx).apply {
                layoutParams = Ui.weighted()
                addView(Ui.text(ctx, title, 17f, 500).apply { maxLines = 2 })
                if (subtitle.isNotEmpty()) addView(Ui.text(ctx, subtitle, 15f).apply {
                    maxLines = 2
                    setPadding(0, Ui.dp(ctx, 2f), 0, 0)
                })
            })
            if (trailing != null) addView(trailing, trailing.layoutParams as? LinearLayout.LayoutParams
                ?: LinearLayout.LayoutParams(-2, -2).apply { marginStart = Ui.dp(ctx, 12f) })
            if (onTap != null) {
                isClickable = true
                isFocusable = true
                contentDescription = listOf(title, subtitle).filter { it.isNotEmpty() }.joinToString(", ")
                setOnClickListener { onTap() }
            }
        }
}
