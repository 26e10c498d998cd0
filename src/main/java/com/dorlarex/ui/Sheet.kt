package com.dorlarex.ui

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout

/**
 * A panel opened over the screen by [SheetHost]: a header with the title and a Close control, then
 * [body], then an optional [footer]. A [wrap] sheet sits at the bottom and wraps its content; any
 * other takes the host's full height and gives [body] the rest of it, for a pager or paged list.
 * Every close control runs [onClose].
 */
public class Sheet(
    ctx: Context,
    title: String,
    public val wrap: Boolean = true,
    public val onClose: () -> Unit,
) : LinearLayout(ctx) {

    /** The sheet's content column. */
    public val body: LinearLayout = Ui.vertical(ctx).apply {
        layoutParams = if (wrap) Ui.matchWrap() else Ui.fill()
    }

    private val m = Ui.dp(ctx, 20f)

    init {
        orientation = VERTICAL
        if (wrap) {
            background = Ui.rounded(ctx, Palette.PAPER, Palette.INK, 16f)
            setPadding(0, 0, 0, Ui.dp(ctx, 16f))
        } else setBackgroundColor(Palette.PAPER)
        addView(Ui.horizontal(ctx).apply {
            layoutParams = Ui.matchWrap()
            gravity = Gravity.CENTER_VERTICAL
            setPadding(m, Ui.dp(ctx, 8f), Ui.dp(ctx, 12f), Ui.dp(ctx, 8f))
            addView(Ui.text(ctx, title, 20f, 700).apply {
                layoutParams = Ui.weighted().also { it.rightMargin = Ui.dp(ctx, 8f) }
                isAccessibilityHeading = true
            })
            addView(Ui.button(ctx, "Close", false, null, 48f, 15f) { onClose() })
        })
        addView(Ui.hairline(ctx))
        addView(body)
    }

    /** Adds the bottom row: the close button and the [primaryLabel] button, which runs [onPrimary]. */
    public fun footer(primaryLabel: String, closeLabel: String, onPrimary: () -> Unit) {
        addView(Ui.horizontal(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, Ui.dpText(context, 52f))
                .also { it.setMargins(m, Ui.dp(context, 20f), m, if (wrap) 0 else Ui.dp(context, 16f)) }
            addView(Ui.button(context, closeLabel, false, null, 52f) { onClose() }.apply {
                layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
            })
            addView(Ui.button(context, primaryLabel, true, null, 52f) { onPrimary() }.apply {
                layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    .also { it.leftMargin = Ui.dp(context, 12f) }
            })
        })
    }
}
