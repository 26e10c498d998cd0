package com.dorlarex.weather

import android.content.Context
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dorlarex.ui.Icon
import com.dorlarex.ui.IconDrawable
import com.dorlarex.ui.Palette
import com.dorlarex.ui.Ui
import kotlin.math.max

/**
 * Vertical layout: [area] holds the blocks of the current page and [bar] sits below it. Blocks are
 * packed into pages by their measured heights.
 */
public class Pager(ctx: Context) : LinearLayout(ctx) {

    /** Builds a paging arrow that turns the pager by [turnBy] when tapped. */
    private companion object {
        private fun arrow(
            ctx: Context,
            pager: Pager,
            icon: Icon,
            desc: String,
            turnBy: Int,
        ): ImageView = ImageView(ctx).apply {
            setImageDrawable(IconDrawable(icon, Ui.dp(ctx, 22f), Palette.INK))
            scaleType = ImageView.ScaleType.CENTER
            layoutParams = LinearLayout.LayoutParams(Ui.dp(ctx, 72f), Ui.dp(ctx, 48f))
            isClickable = true
            isFocusable = true
            contentDescription = desc
            setOnClickListener { pager.turn(turnBy) }
        }
    }

    /**
     * A packed block. When [whole], it is the ONLY block on its page and is
     * stretched (weight 1) to fill the remaining height.
     * [keepWithNext] makes packing treat this block and the very next as one
     * unit, so a page break never lands between them. Ignored when the next
     * block is [whole].
     *
     * [key] identifies the block for [showKey] and [firstKey]. Null = nothing
     * to pin by.
     */
    public class Block(
        val view: View,
        val whole: Boolean = false,
        val keepWithNext: Boolean = false,
        val key: Any? = null,
    )

    private val area = Ui.vertical(ctx).apply { layoutParams = Ui.fill() }
    private val count = Ui.digits(ctx, "", 15f, 500).apply {
        gravity = Gravity.CENTER
    }
    /** Paging arrows at the bar's ends, the page count between them. */
    private val prev = arrow(ctx, this, Icon.PREVIOUS, "Previous page", -1)
    private val next = arrow(ctx, this, Icon.NEXT, "Next page", 1)

    /**
     * Page navigation anchored at the bottom edge. Shown only when the
     * content needs more than one page; otherwise GONE.
     */
    private val bar = Ui.horizontal(ctx).apply {
        gravity = Gravity.CENTER
        val h = Ui.dp(ctx, 2f)
        setPadding(Ui.dp(ctx, 20f), h, Ui.dp(ctx, 20f), h)
        layoutParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, Ui.dpText(ctx, 56f),
        )
        count.layoutParams = LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
        addView(prev)
        addView(count)
        addView(next)
        visibility = GONE
    }

    init {
        orientation = VERTICAL
        addView(area)
        addView(bar)
    }

    // ── Input ────────────────────────────────────────────────────────────────

    /**
     * Page keys: PAGE_UP turns back, PAGE_DOWN forward. Returns true when the
     * key was handled.
     */
    public fun onPageKey(keyCode: Int): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_PAGE_UP -> { turn(-1); true }
        KeyEvent.KEYCODE_PAGE_DOWN -> { turn(1); true }
        else -> false
    }

    // ── State ────────────────────────────────────────────────────────────────

    private var blocks: List<Block> = emptyList()

    /** Indices into [blocks], per page. Empty only before the first measure. */
    private var pages: List<List<Int>> = emptyList()

    var page = 0
        private set

    /** Width × height the current [pages] were packed for. */
    private var packedFor = -1 to -1

    /** Page number requested before it could be applied; -1 = none. */
    private var wantPage = -1

    /**
     * Content key (a Block's [Block.key]) whose page should be shown. Resolved
     * at apply time via an exact key match, else for Long keys the first
     * keyed block at-or-after it.
     */
    private var wantKey: Any? = null

    /**
     * Never below 1, even with no pages, so the clamps in turn() and pack() always have a range of
     * at least 0..0.
     */
    public val pageCount: Int get() = max(1, pages.size)

    /**
     * Content key of the first keyed block on [page], or null when the page
     * has none.
     */
    public fun firstKey(): Any? = pages.getOrNull(page)?.firstNotNullOfOrNull { blocks.getOrNull(it)?.key }

    /** Move to page [p]. */
    public fun showPage(p: Int) {
        // Stored even when applied at once. applyWant() clears it either way.
        wantPage = p
        // No geometry yet means no pages yet; the want applies at first pack.
        if (pages.isEmpty() || width <= 0) return
        applyWant()
        render()
    }

    /** Move to the page that contains the block keyed [key]. */
    public fun showKey(key: Any?) {
        wantKey = key
        if (pages.isEmpty() || width <= 0) return
        applyWant()
        render()
    }

    // ── Paging ───────────────────────────────────────────────────────────────

    public fun turn(by: Int) {
        // Clamped, so turning past either end is a no-op and nothing is rendered.
        val target = (page + by).coerceIn(0, pageCount - 1)
        if (target == page) return
        page = target
        render()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Repacking mid-layout is not allowed, so defer to the next message.
        if (w > 0 && h > 0 && packedFor != w to h) post { pack(w, h); render() }
    }

    private fun heightOf(b: Block, w: Int): Int {
        // Detach before measuring: the view may still be parented elsewhere.
        (b.view.parent as? ViewGroup)?.removeView(b.view)
        val lp = b.view.layoutParams
        // A fixed declared height is measured exactly; otherwise unbounded.
        val h = if (lp != null && lp.height > 0) {
            MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
        } else MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        b.view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), h)
        val mlp = lp as? MarginLayoutParams
        return b.view.measuredHeight + (mlp?.topMargin ?: 0) + (mlp?.bottomMargin ?: 0)
    }

    private fun headerHeight(first: Int, w: Int): Int =
        pageHeader?.invoke(first)?.let { heightOf(Block(it), w) } ?: 0

    /** Greedy fill; split only at block boundaries. */
    private fun packInto(avail: Int, w: Int): List<List<Int>> {
        // A page always takes its first block, even one taller than [avail]. An oversized block
        // gets a page of its own rather than being dropped.
        val out = mutableListOf<List<Int>>()
        var cur = mutableListOf<Int>()
        var used = 0
        blocks.forEachIndexed { i, b ->
            if (b.whole) {
                // A whole block gets a page of its own.
                if (cur.isNotEmpty()) { out += cur; cur = mutableListOf<Int>(); used = 0 }
                out += listOf(i)
                return@forEachIndexed
            }
            val h = heightOf(b, w)
            // A keep-together block travels with the one that follows: it may
            // not close a page on its own.
            val b2 = blocks.getOrNull(i + 1)?.takeIf { b.keepWithNext && !it.whole }
            // The next block's height is only reserved here, not added to [used]. It is measured
            // again on its own turn. Example: avail 500, used 400, h 60, h2 80 gives 540 > 500, so
            // the page breaks and both start the next one.
            val h2 = if (b2 != null) heightOf(b2, w) else 0
            if (cur.isNotEmpty() && used + h + h2 > avail) {
                out += cur
                cur = mutableListOf<Int>()
                used = 0
            }
            // Each new page starts with its header's height, measured for the page's first block.
            // Whole-block pages skip this.
            if (cur.isEmpty()) used = headerHeight(i, w)
            cur += i
            used += h
        }
        if (cur.isNotEmpty()) out += cur
        return out
    }

    private fun pack(w: Int, h: Int) {
        packedFor = w to h
        val barH = (bar.layoutParams as LinearLayout.LayoutParams).height
        // Pass one uses the full height. If that needs more than one page, the bar will show, so
        // pass two repacks with its row removed.
        pages = packInto(h - paddingTop - paddingBottom, w)
        // Once paging is needed, the bar takes its row from the available height.
        if (pages.size > 1)
            pages = packInto(h - paddingTop - paddingBottom - barH, w)
        // Content may have shrunk under a kept page, so pull [page] back into range.
        page = page.coerceIn(0, pageCount - 1)
        applyWant()
        onPacked(pageCount)
    }

    /** Honor a pending want: a content key first, then an explicit page. */
    private fun applyWant() {
        // An explicit page is applied after the key, so it wins when both are pending. Both are
        // cleared even when the key matches nothing, so an unmatched key is dropped.
        val wk = wantKey
        if (wk != null) {
            // A key resolves exactly, else (for Long keys) to the first keyed
            // block at-or-after it.
            val wi = blocks.indexOfFirst { it.key == wk }.takeIf { it >= 0 }
                ?: (wk as? Long)?.let { lk -> blocks.indexOfFirst { (it.key as? Long)?.let { k -> k >= lk } == true }.takeIf { it >= 0 } }
            if (wi != null) {
                page = pages.indexOfFirst { wi in it }.coerceAtLeast(0)
            }
        }
        val pw = wantPage
        if (pw >= 0) page = pw.coerceIn(0, pageCount - 1)
        wantKey = null
        wantPage = -1
    }

    // ── Content ──────────────────────────────────────────────────────────────

    /**
     * Replace the packed content. [keep] keeps the current page instead of
     * returning to page one.
     */
    public fun setBlocks(list: List<Block>, keep: Boolean = false) {
        blocks = list
        if (!keep) page = 0
        // Forces a repack even when the size is unchanged. When not yet sized, the next
        // onSizeChanged will not match and packs then.
        packedFor = -1 to -1
        if (width > 0 && height > 0) {
            pack(width, height)
            render()
        }
    }

    /** Optional view rendered at the top of every page. */
    public var pageHeader: ((Int) -> View?)? = null

    /** Fired after every page renders. */
    public var onPageShown: (Int) -> Unit = {}

    /** Fired from the pack pass with the current page count. */
    public var onPacked: (Int) -> Unit = {}

    // ── Rendering ────────────────────────────────────────────────────────────

    private fun render() {
        // Every block and the header are detached and re-added on each render, since pages share
        // one container.
        area.removeAllViews()
        val indices = pages.getOrNull(page) ?: emptyList()
        // The header is built again on every render for the page's first block index.
        indices.firstOrNull()?.let { pageHeader?.invoke(it) }?.let { t ->
            (t.parent as? ViewGroup)?.removeView(t)
            area.addView(t, t.layoutParams as? LinearLayout.LayoutParams ?: Ui.matchWrap())
        }
        indices.forEach { i ->
            val b = blocks[i]
            (b.view.parent as? ViewGroup)?.removeView(b.view)
            val lp = b.view.layoutParams as? LinearLayout.LayoutParams ?: Ui.matchWrap()
            if (b.whole) {
                // Stretch to fill all remaining height.
                lp.width = LayoutParams.MATCH_PARENT
                lp.height = 0
                lp.weight = 1f
            }
            area.addView(b.view, lp)
        }

        bar.visibility = if (pageCount > 1) VISIBLE else GONE
        // [page] is zero-based; the label is one-based.
        count.text = "${page + 1} of $pageCount"
        count.contentDescription = "Page ${page + 1} of $pageCount"
        enable(prev, page > 0)
        enable(next, page < pageCount - 1)
        onPageShown(page)
    }

    private fun enable(b: ImageView, on: Boolean) {
        b.isEnabled = on
        b.isClickable = on
        // Tint and outline: INK when enabled, DISABLED otherwise.
        val ink = if (on) Palette.INK else Palette.DISABLED
        b.background = Ui.rounded(context, Palette.PAPER, ink, 12f)
        (b.drawable as? IconDrawable)?.recolor(ink)
    }
}
