package com.dorlarex.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The bottom tabs under an ink rule. Each cell is a column of its icon (child 0) and label; the
 * selected cell is inverted, ink with paper glyph and label.
 */
class TabBarView(ctx: Context) : LinearLayout(ctx) {
    class Tab(val label: String, val icon: Icon)

    private var onSelect: ((Int) -> Unit)? = null
    private val rule = Paint().apply { color = Palette.INK }

    init {
        orientation = HORIZONTAL
        setBackgroundColor(Palette.PAPER)
        setWillNotDraw(false)
        val p = Ui.dp(ctx, 4f)
        setPadding(p, p + Ui.dp(ctx, 1f), p, p)
    }

    fun setTabs(tabs: List<Tab>, selected: Int) {
        removeAllViews()
        tabs.forEachIndexed { i, t ->
            val s = Ui.dp(context, 25f)
            addView(Ui.vertical(context).apply {
                gravity = Gravity.CENTER
                minimumHeight = Ui.dpText(context, 56f)
                isClickable = true
                isFocusable = true
                setOnClickListener { onSelect?.invoke(i) }
                addView(ImageView(context).apply {
                    setImageDrawable(IconDrawable(t.icon, s, Palette.INK))
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LayoutParams(s, s))
                addView(Ui.text(context, t.label, 14f, 600).apply { gravity = Gravity.CENTER; maxLines = 1 })
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                val m = Ui.dp(context, 2f)
                setMargins(m, 0, m, 0)
            })
        }
        select(selected)
    }

    /** [cb] gets the index of a tapped tab. */
    fun setOnSelect(cb: (Int) -> Unit) {
        onSelect = cb
    }

    /** Marks the cell at [index] as selected without calling the tap callback. */
    fun select(index: Int) {
        for (i in 0 until childCount) {
            val cell = getChildAt(i) as ViewGroup
            val on = i == index
            cell.isSelected = on
            cell.background = if (on) Ui.rounded(context, Palette.INK, null, 10f) else null
            val ink = if (on) Palette.PAPER else Palette.INK
            ((cell.getChildAt(0) as ImageView).drawable as? IconDrawable)?.recolor(ink)
            (cell.getChildAt(1) as TextView).setTextColor(ink)
        }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), Ui.dpf(context, 1f), rule)
    }
}
