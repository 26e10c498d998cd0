package com.dorlarex.ui

import android.content.Context
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.math.max
import kotlin.math.min

/**
 * A list that pages instead of scrolling: each page holds as many rows of the fixed row height as
 * fit, and a page bar below turns the pages. Rows are built with [bind] for the shown page only.
 */
public class PagedListView<T>(
    ctx: Context,
    rowHeightDp: Float,
    private val bind: (T, Int) -> View,
) : LinearLayout(ctx) {

    /** Where [setItems] leaves the reader: page one, or the same page. */
    public enum class Place { FIRST, KEEP }

    /** The item indices of each page, for a list of [size] items with [perPage] rows a page. */
    public class Paging(private val size: Int, private val perPage: Int) {
        public fun range(page: Int): IntRange = page * perPage until min(size, (page + 1) * perPage)
    }

    private companion object {
        /** Rows a page last fitted, per row height in pixels: the guess before a list is measured. */
        private val fitted = HashMap<Int, Int>()
    }

    private val rowH = Ui.dpText(ctx, rowHeightDp)
    private val area = Ui.vertical(ctx).apply { layoutParams = Ui.fill() }
    private val count = Ui.digits(ctx, "", 15f, 500).apply {
        gravity = Gravity.CENTER
        layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
    }
    private val prev = arrow(Icon.PREVIOUS, "Previous page", -1)
    private val next = arrow(Icon.NEXT, "Next page", 1)
    private val bar = Ui.horizontal(ctx).apply {
        gravity = Gravity.CENTER
        val h = Ui.dp(ctx, 2f)
        setPadding(Ui.dp(ctx, 20f), h, Ui.dp(ctx, 20f), h)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, Ui.dpText(ctx, 56f))
        addView(prev)
        addView(count)
        addView(next)
    }

    private var items: List<T> = emptyList()
    private var perPage = fitted[rowH] ?: 5
    /** The height [perPage] was fitted to; 0 before the first measure. */
    private var fittedFor = 0
    /** Item index to show once measured; -1 = none. */
    private var wantIndex = -1

    public var page: Int = 0
        private set

    private val pageCount: Int get() = max(1, (items.size + perPage - 1) / perPage)

    /** When true the bar is gone while one page holds every row. */
    public var hideSinglePage: Boolean = false
        set(value) { field = value; fit(); render() }

    init {
        orientation = VERTICAL
        addView(area)
        addView(bar)
    }

    private fun arrow(icon: Icon, desc: String, by: Int): ImageView = ImageView(context).apply {
        setImageDrawable(IconDrawable(icon, Ui.dp(context, 22f), Palette.INK))
        scaleType = ImageView.ScaleType.CENTER
        layoutParams = LayoutParams(Ui.dp(context, 72f), Ui.dp(context, 48f))
        isClickable = true
        isFocusable = true
        contentDescription = desc
        setOnClickListener { turn(by) }
    }

    /** A shorter page bar, for lists under other controls. */
    public fun compactBar() {
        bar.setPadding(Ui.dp(context, 20f), 0, Ui.dp(context, 20f), 0)
        bar.layoutParams.height = Ui.dpText(context, 48f)
        bar.requestLayout()
        fit()
        render()
    }

    public fun setItems(items: List<T>, place: Place = Place.KEEP) {
        this.items = items
        if (place == Place.FIRST) { page = 0; wantIndex = -1 }
        fit()
        render()
    }

    /** Turns to the page holding item [i]; before the first measure, again once measured. */
    public fun showIndex(i: Int) {
        wantIndex = i
        fit()
        render()
    }

    public fun paging(): Paging = Paging(items.size, perPage)

    /** PAGE_UP turns back, PAGE_DOWN forward; true when the key was one of them. */
    public fun onPageKey(keyCode: Int): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_PAGE_UP -> { turn(-1); true }
        KeyEvent.KEYCODE_PAGE_DOWN -> { turn(1); true }
        else -> false
    }

    private fun turn(by: Int) {
        val target = (page + by).coerceIn(0, pageCount - 1)
        if (target == page) return
        page = target
        render()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Changing children mid-layout is not allowed, so refit on the next message.
        if (h > 0 && h != fittedFor) post { fittedFor = h; fit(); render() }
    }

    /**
     * Works out [perPage] for the measured height, reserving the bar's row when it shows, and
     * moves [page] to keep its first row (or the wanted index) in view.
     */
    private fun fit() {
        val anchor = if (wantIndex >= 0) wantIndex else page * perPage
        if (fittedFor > 0) {
            val avail = fittedFor - paddingTop - paddingBottom
            perPage = max(1, avail / rowH)
            if (items.size > perPage || !hideSinglePage) perPage = max(1, (avail - bar.layoutParams.height) / rowH)
            fitted[rowH] = perPage
            wantIndex = -1
        }
        page = (anchor / perPage).coerceIn(0, pageCount - 1)
    }

    private fun render() {
        area.removeAllViews()
        for (i in paging().range(page)) area.addView(bind(items[i], i), LayoutParams(LayoutParams.MATCH_PARENT, rowH))
        bar.visibility = if (pageCount > 1 || !hideSinglePage) VISIBLE else GONE
        count.text = "${page + 1} of $pageCount"
        count.contentDescription = "Page ${page + 1} of $pageCount"
        enable(prev, page > 0)
        enable(next, page < pageCount - 1)
    }

    private fun enable(b: ImageView, on: Boolean) {
        b.isEnabled = on
        b.isClickable = on
        val ink = if (on) Palette.INK else Palette.DISABLED
        b.background = Ui.rounded(context, Palette.PAPER, ink, 12f)
        (b.drawable as? IconDrawable)?.recolor(ink)
    }
}
