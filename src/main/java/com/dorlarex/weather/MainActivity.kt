/*
 * Builds every screen of the app in code inside one activity and keeps the navigation state in
 * fields. The root stacks a header, the body frame, an action row and a tab bar, and a sheet host
 * wraps the root so sheets can open over it. Every user action changes fields such as screen, tab,
 * shownId, results or said and then calls render(). render() works out a frame key, clears the
 * body, header and actions, and hands off to one page builder. That builder may set pager or
 * paged, so page keys work and the reader's position survives a redraw. Weather updates come in
 * through the listener and the network watcher, and background searches and town guesses post back
 * to the UI thread, where tokens throw away replies that are out of date.
 */
package com.dorlarex.weather

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import com.dorlarex.ui.ActionRow
import com.dorlarex.ui.RefreshRegion
import com.dorlarex.ui.HeaderView
import com.dorlarex.ui.Icon
import com.dorlarex.ui.IconDrawable
import com.dorlarex.ui.PagedListView
import com.dorlarex.ui.Palette
import com.dorlarex.ui.Rows
import com.dorlarex.ui.Sheet
import com.dorlarex.ui.SheetHost
import com.dorlarex.ui.TabBarView
import com.dorlarex.ui.Ui
import com.dorlarex.weather.core.Freshness
import com.dorlarex.weather.core.IpApi
import com.dorlarex.weather.core.OpenMeteo
import com.dorlarex.weather.core.Place
import com.dorlarex.weather.core.PlaceList
import com.dorlarex.weather.core.Policy
import com.dorlarex.weather.core.Present
import com.dorlarex.weather.core.Search
import com.dorlarex.weather.core.Times
import com.dorlarex.weather.core.Towns
import com.dorlarex.weather.core.Units
import com.dorlarex.weather.core.Wake
import com.dorlarex.weather.core.WidgetUpdates
import com.dorlarex.weather.core.Wmo
import java.time.ZoneId
import kotlin.math.max

/**
 * The app's one activity. Each screen and tab is rebuilt in code into [body];
 * sheets open on top of it through [host].
 */
class MainActivity : Activity() {

    /**
     * Its title is the child at index 1, which onCreate and title() reach by position, and its
     * actions are cleared on every render.
     */
    internal lateinit var header: HeaderView
    /**
     * Emptied on every render and then filled by exactly one page builder.
     */
    internal lateinit var body: FrameLayout
    /**
     * Reset to no actions on every render, so each page sets its own buttons again.
     */
    internal lateinit var actions: ActionRow
    /**
     * Shown only while the screen is MAIN, and its cell order matches Tab.entries.
     */
    private lateinit var tabs: TabBarView
    /** The screen's contents, with sheets opened on top of them. */
    internal lateinit var host: SheetHost
    /**
     * Attached in onCreate with a check that reads [shown], and handed the host by changed() after
     * a redraw.
     */
    private lateinit var region: RefreshRegion

    /**
     * title() falls back to this text when no title is given.
     */
    enum class Screen(val title: String) {
        MAIN(""), ADD("Add a place"), MAP("Map"), SETTINGS("Settings"),
        WIDGETS("Add a widget"), PRIVACY("Data & privacy")
    }

    /** Each tab's glyph is redrawn by patchTabs() for its selected state. */
    enum class Tab(val label: String, val glyph: WeatherIcons.Tab) {
        /**
         * The declaration order is the tab bar's index order, because openTab and patchTabs turn
         * indexes into tabs through Tab.entries.
         */
        NOW("Now", WeatherIcons.Tab.NOW), HOURS("Hours", WeatherIcons.Tab.HOURS),
        DAYS("Days", WeatherIcons.Tab.DAYS), PLACES("Places", WeatherIcons.Tab.PLACES)
    }

    /** How the Hours tab shows its forecast. */
    enum class HoursView { CHART, TABLE }

    /**
     * Saved and restored by name, and an intent naming a tab overrides it.
     */
    var tab: Tab = Tab.NOW; private set
    var screen: Screen = Screen.MAIN; private set
    /**
     * Null means the default place. render() clears an id that is no longer saved.
     */
    var shownId: String? = null; private set
    /**
     * Part of render()'s frame key, so switching between chart and table starts the page at the
     * top.
     */
    var hoursView: HoursView = HoursView.CHART
        internal set
    /**
     * Latitude, longitude and zoom last reported by the map. It is cleared by a new search or by
     * opening the map from a result, so the map recentres.
     */
    private var mapView: Triple<Double, Double, Int>? = null
    /**
     * Kept in step with the search field, so a rebuilt Add page shows the same text again.
     */
    private var query = ""
    /**
     * A search result. A non-null note replaces the usual region-and-country subtitle.
     */
    data class Hit(val found: OpenMeteo.Found, val note: String? = null)
    private var results: List<Hit> = emptyList()
    /**
     * The result the map is centred on. While it is set, openScreen(ADD) keeps the current
     * results.
     */
    private var mapFor: OpenMeteo.Found? = null
    /**
     * Each search takes a new value, and a reply is used only if the value has not moved since.
     * For example, search A takes 1 and search B takes 2, so when A's reply comes back 1 does not
     * equal 2 and the reply is dropped.
     */
    private var searchToken = 0
    /**
     * Raised both when a guess starts and when its sheet is dismissed, which makes any guess still
     * running stale.
     */
    private var townToken = 0
    /** What the body last drew, as screen/tab/place/hours; see render(). */
    private var drawn: String? = null
    /**
     * The pager's first key, carried across a redraw or a recreation. Only Long keys survive
     * saving.
     */
    private var keepKey: Any? = null
    /**
     * The page to go back to. -1 means none.
     */
    private var keepPage = -1
    /** The pager on the current page, if it has one, for the page keys. */
    internal var pager: Pager? = null
    /** The spot a tap on the map dropped a pin on, if any. */
    private var pinned: Pair<Double, Double>? = null
    /**
     * The message under the search row. Null shows nothing.
     */
    private var searchLine: String? = null
    /** A one-time notice shown at the top of the next page. */
    private var said: String? = null
    /** Set when a change came in under an open sheet; drawn when the sheet closes. */
    private var pending = false
    /**
     * Cleared on pause and when the shown place changes, so a waiting update never carries over to
     * another place.
     */
    internal val wake = Wake()
    /**
     * True between onResume and onPause. Listener and network callbacks do nothing while it is
     * false.
     */
    private var shown = false
    /** When an update was last started for each place id. */
    internal val attempts = HashMap<String, Long>()
    /**
     * Registered in onResume and removed in onPause.
     */
    private val listener = Weather.Listener { id, done -> changed(id, done) }
    /** Back goes through [navigateBack]. */
    private val back = OnBackInvokedCallback { navigateBack() }
    /**
     * Reset to 80 each time a tab is opened.
     */
    internal var nowTempSp = 80f

    /**
     * The side margin used across pages, computed again on every read.
     */
    internal val m get() = Ui.dp(this, 20f)
    internal val fs get() = Ui.fontScale(this)

    /** Loaded on first use; an unreadable asset gives no towns. */
    private val towns by lazy {
        // Parsed the first time it is read. runCatching turns a missing or broken asset into an
        // empty list, so searches still work, just without nearby towns.
        runCatching {
            assets.open("us_towns.tsv").bufferedReader()
                .use { Towns.parse(it.readText()) }
        }.getOrDefault(emptyList())
    }

    /**
     * The palette is applied and Weather set up before any view is built. Saved state is restored
     * after the views exist, and then the launching intent is applied on top of it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Palette.apply(this)
        Weather.init(this)

        // The title is the header's child at index 1. Its height becomes 48dp, scaled with the
        // text size.
        header = HeaderView(this)
        // The title's height follows the font scale.
        (header.getChildAt(1) as? TextView)
            ?.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Ui.dpText(this, 48f))
        // A zero-width spacer with weight 1 goes in at index 2 and takes up the spare width, which
        // pushes the children after it to the far end.
        header.addView(View(this),
            2, LinearLayout.LayoutParams(0, 1, 1f))
        body = FrameLayout(this).apply { layoutParams = Ui.fill() }
        actions = ActionRow(this)
        // The bottom tab bar; its glyphs are drawn by patchTabs().
        tabs = TabBarView(this).apply {
            // Every tab starts with a placeholder glyph. patchTabs swaps in the real ones once a
            // tab is selected.
            setTabs(Tab.entries.map { TabBarView.Tab(it.label, Icon.INFO) }, Tab.NOW.ordinal)
            // The tapped index becomes a Tab through the shared order.
            setOnSelect { openTab(Tab.entries[it]) }
        }
        // The vertical order is header, hairline, body, action row, tab bar. The body sits between
        // the fixed bars.
        val root = Ui.vertical(this).apply {
            setBackgroundColor(Palette.PAPER)
            addView(header); addView(Ui.hairline(this@MainActivity))
            addView(body); addView(actions); addView(tabs)
        }
        // The host holds the whole root, so a sheet covers the tab bar and actions too.
        host = SheetHost(this).apply {
            setContent(root)
            // When a sheet goes, a change that was heard under it is shown now.
            setOnTopChanged { if (pending) { pending = false; render() } }
        }
        // Padding for the system bars goes on the host, so both the content and the sheets stay
        // clear of them.
        Ui.insetForSystemBars(host)
        setContentView(host)
        Ui.holdKeyFocus(host)
        // The region reads [shown] each time it asks, not a copy made at creation.
        region = RefreshRegion(this) { shown }
        region.attach()
        // Removed again in onDestroy.
        onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, back)

        // Restores where the screen was; an open map comes back as its search.
        savedInstanceState?.let {
            // Names that match no entry are ignored and the default stays.
            it.getString("tab")?.let { n -> Tab.entries.find { t -> t.name == n }?.let { t -> tab = t } }
            // A saved map comes back as the Add screen, because the result it was centred on is
            // not saved.
            it.getString("screen")?.let { n -> Screen.entries.find { s -> s.name == n }?.let { s -> screen = if (s == Screen.MAP) Screen.ADD else s } }
            it.getString("hours")?.let { n -> HoursView.entries.find { v -> v.name == n }?.let { v -> hoursView = v } }
            shownId = it.getString("place")
            drawn = it.getString("drawn")
            // Together with the restored [drawn], these let the first render put the reader back
            // on the same page.
            keepPage = it.getInt("page", -1)
            if (it.containsKey("key")) keepKey = it.getLong("key")
        }
        // Only a fresh start takes the launch intent: a recreation gets the same intent back, and
        // later intents arrive through onNewIntent.
        if (savedInstanceState == null) takeIntent(intent)
    }

    /**
     * While paused, only the fields change, and onResume draws the result.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeIntent(intent)
        if (shown) { render(); checkDue() }
    }

    /**
     * A known tab name sends the screen back to MAIN on that tab. A place id is taken as given,
     * and render() drops it if it is not saved.
     */
    private fun takeIntent(i: Intent?) {
        i?.getStringExtra(EXTRA_PAGE)?.let { n ->
            Tab.entries.find { it.name == n }?.let { tab = it; screen = Screen.MAIN }
        }
        i?.getStringExtra(EXTRA_PLACE)?.let { shownId = it }
    }

    /**
     * [drawn] is saved so the first render after recreation builds the same key, keeps the
     * restored page, and does not reset it.
     */
    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putString("tab", tab.name)
        out.putString("screen", screen.name)
        out.putString("place", shownId)
        out.putString("hours", hoursView.name)
        out.putString("drawn", drawn)
        // Only a Long first key is kept, and other key types are dropped.
        pager?.let { pg -> (pg.firstKey() as? Long)?.let { out.putLong("key", it) }; out.putInt("page", pg.page) }
        // When a page has both a pager and a paged list, the list's page is the one saved.
        paged?.let { pl -> out.putInt("page", pl.page) }
    }

    /**
     * Listening starts before the first render, so a change that arrives during it is not missed.
     * The due check comes after the page exists so it can write the status line.
     */
    override fun onResume() {
        super.onResume()
        shown = true
        Weather.listen(listener)
        Weather.netWatch.start(this) { id, usable -> onNetwork(id, usable) }
        render()
        checkDue()
    }
    /**
     * Dropping the waiting update means nothing is started for a page nobody is looking at.
     */
    override fun onPause() {
        super.onPause(); shown = false
        Weather.unlisten(listener); Weather.netWatch.stop(); wake.clear()
    }
    override fun onDestroy() { onBackInvokedDispatcher.unregisterOnBackInvokedCallback(back); super.onDestroy() }
    /** The system's Back without the manifest's callback opt-in, which aapt here cannot write. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = navigateBack()

    /** Page keys turn the pager or list on the page, or the one in the open
     *  sheet when there is one. Other keys pass on. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // With no sheet open, the page's own pager gets the key first, then its paged list.
        if (!host.isOpen) {
            pager?.let { if (it.onPageKey(keyCode)) return true }
            paged?.let { if (it.onPageKey(keyCode)) return true }
        } else host.top()?.let { sheet ->
            findPager(sheet)?.let { if (it.onPageKey(keyCode)) return true }
            findPaged(sheet)?.let { if (it.onPageKey(keyCode)) return true }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Searches depth-first in child order and returns the first pager found.
     */
    private fun findPager(v: View): Pager? {
        if (v is Pager) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findPager(v.getChildAt(i))?.let { return it }
        return null
    }

    /**
     * The same depth-first search, for a paged list.
     */
    private fun findPaged(v: View): PagedListView<*>? {
        if (v is PagedListView<*>) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findPaged(v.getChildAt(i))?.let { return it }
        return null
    }

    /** The place on screen: the chosen one if it is still saved, else the default. */
    fun place(): Place? = Weather.places.get(shownId) ?: Weather.places.default

    /**
     * Every tab change drops the one-time notice and resets the big temperature size before the
     * redraw and the due check.
     */
    fun openTab(t: Tab) { screen = Screen.MAIN; tab = t; said = null; nowTempSp = 80f; render(); checkDue() }
    /** The paged list on the current page, if it has one, for the page keys. */
    internal var paged: PagedListView<*>? = null
    /** The forecast page's status line, rewritten in place by refreshStatus(). */
    internal var statusView: TextView? = null

    /**
     * Opening Add with no map in use clears old results and the message. Coming back from the map
     * keeps the list, because mapFor is still set then.
     */
    fun openScreen(s: Screen) {
        screen = s; said = null
        if (s == Screen.ADD && mapFor == null) { results = emptyList(); searchLine = null }
        render(); checkDue()
    }
    /**
     * The waiting update is dropped only when the place really changes, so showing the same place
     * again keeps it.
     */
    fun showPlace(id: String) { if (id != shownId) wake.clear(); shownId = id; openTab(Tab.NOW) }

    /** Back closes an open sheet first, then goes up one screen; from the main
     *  screen it leaves. */
    fun navigateBack() {
        if (host.onBack()) return
        when (screen) {
            Screen.MAIN -> finish()
            // With no places saved, MAIN would fall straight back to Add, so Back leaves the app
            // instead.
            Screen.ADD -> if (Weather.places.isEmpty()) finish() else { mapFor = null; openScreen(Screen.MAIN) }
            // Sets the screen directly instead of calling openScreen, because openScreen would
            // clear the search results now that mapFor is null.
            Screen.MAP -> { mapFor = null; pinned = null; screen = Screen.ADD; render() }
            // Settings is opened from the Places tab, so Back lands there. It does not run a due
            // check, since Places never updates.
            Screen.SETTINGS -> { screen = Screen.MAIN; tab = Tab.PLACES; said = null; render() }
            Screen.WIDGETS, Screen.PRIVACY -> openScreen(Screen.SETTINGS)
        }
    }

    /** Starts an update of the shown place when it is due on opening, else
     *  refreshes the status line. */
    private fun checkDue() {
        val p = place()
        // When no forecast tab is showing, a waiting update is dropped and the status line is
        // refreshed, so nothing is left saying it is waiting.
        if (p == null || screen != Screen.MAIN || tab == Tab.PLACES) { if (wake.waiting) { wake.clear(); refreshStatus() }; return }
        // The current network id and whether it is validated decide whether an update can start
        // now or has to wait.
        val (id, validated) = Weather.netWatch.state()
        val s = Weather.snapshot(p.id)
        // A non-null answer from wake.shown starts the update. Otherwise only the status text is
        // brought up to date.
        if (wake.shown(p.id, Policy.dueOnOpen(s?.forecastAt, Weather.clock()), id, validated) != null) start(p)
        else refreshStatus()
    }

    /** A network change may release a waiting update; only the shown place is
     *  updated. */
    private fun onNetwork(id: Long?, validated: Boolean) {
        if (!shown) return
        // Remembered so the status line is rewritten only when the waiting flag actually flips.
        val was = wake.waiting
        // The lambda gives wake a way to ask how due any place is, not only the shown one.
        val waking = wake.network(id, validated) { nid -> Policy.dueOnOpen(Weather.snapshot(nid)?.forecastAt, Weather.clock()) }
        // An update that wakes for a place that is not shown, or while a forecast tab is not open,
        // is not started.
        val p = waking?.let { Weather.places.get(it) }?.takeIf { it.id == place()?.id }
            ?.takeIf { screen == Screen.MAIN && tab != Tab.PLACES }
        if (p != null) start(p) else if (was != wake.waiting) refreshStatus()
    }

    /**
     * The attempt time is stored before the update starts. changed() compares failures against it,
     * and statusFor passes it to the status text.
     */
    private fun start(p: Place) { attempts[p.id] = Weather.clock(); Weather.update(p) }

    /** The header's Update, held back by the cooldown. */
    internal fun manualUpdate(p: Place) {
        val now = Weather.clock()
        if (!Weather.cooldown.tap(p.id, now)) return
        wake.clear(); start(p)
    }

    private fun changed(id: String?, done: Boolean) {
        if (!shown) return
        // A null id stands for a change to every place, so it always covers the visible one.
        val coversVisible = id == null || id == place()?.id
        // A progress report only rewrites the status line. A redraw waits until the work is done.
        if (!done) {
            if (coversVisible) refreshStatus()
            return
        }
        // A failure is treated as an offline failure only if it is at or after this activity's
        // last attempt and newer than the last forecast. For example, tried at 1000, failed at
        // 1005, forecast at 900 marks it. A forecast at 1010 does not.
        if (id != null && coversVisible && screen == Screen.MAIN && tab != Tab.PLACES) {
            Weather.snapshot(id)?.let { s ->
                val failedAt = s.failedAt
                val tried = attempts[id]
                val forecastAt = s.forecastAt
                if (s.offline && failedAt != null && tried != null && failedAt >= tried
                    && (forecastAt == null || failedAt > forecastAt)) wake.failedOffline(id)
            }
        }
        when {
            // Held until the sheet closes; see setOnTopChanged.
            host.isOpen -> pending = true
            // A change to one place does not rebuild the Add or Map screens, which would reset the
            // field or the map under the reader. A change to every place does.
            id == null || (screen != Screen.ADD && screen != Screen.MAP) -> { render(); region.region(host) }
        }
    }

    /** The status line's words for a place. */
    internal fun statusFor(p: Place): String {
        val s = Weather.snapshot(p.id); val now = Weather.clock()
        val stampShown = Present.of(Weather.forecast(p.id), s?.forecastAt, now).estimate
        return Present.status(s, now, ZoneId.systemDefault(), Weather.isUpdating(p.id), wake.pending == p.id, stampShown, attempts[p.id])
    }

    /** Rewrites the forecast page's status line where it stands. */
    private fun refreshStatus() {
        val tv = statusView ?: return
        val p = place() ?: return
        if (screen != Screen.MAIN || tab == Tab.PLACES) return
        val text = statusFor(p)
        // The view is touched only when the words change, and empty words hide it.
        if (tv.text.toString() != text) {
            tv.text = text
            tv.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    /**
     * Every screen goes through here. The order is fix the screen and place, decide whether to
     * keep the position, clear everything, build one page, then restore the position.
     */
    fun render() {
        // With no places, only Add, Map and the Settings family can show. Any other screen is sent
        // to Add.
        if (Weather.places.isEmpty() && screen != Screen.ADD && screen != Screen.MAP && screen != Screen.SETTINGS && screen != Screen.PRIVACY && screen != Screen.WIDGETS)
            screen = Screen.ADD
        // A place deleted out from under the app must not strand it on nothing.
        if (shownId != null && Weather.places.get(shownId) == null) shownId = null

        // Redrawing the same frame keeps the reader's page; a different frame
        // starts at the top.
        val key = "$screen/$tab/${place()?.id}/$hoursView"
        // On a redraw of the same frame, the position is read from the old pager or list before it
        // is thrown away.
        if (key == drawn) { pager?.let { keepKey = it.firstKey(); keepPage = it.page }
        // A new frame drops any saved position. On the first draw, [drawn] was restored or is
        // null, and any restored position is kept.
        paged?.let { keepPage = it.page; keepKey = null } } else if (drawn != null) { keepKey = null; keepPage = -1 }
        drawn = key

        // The old page's references are cleared so page keys and status updates never reach views
        // that are gone.
        body.removeAllViews(); pager = null; paged = null; statusView = null
        header.clearActions(); header.setNavigation(onTap = null); title(null)
        actions.set()
        // The tab bar shows only on the main screen. selection and glyphs are updated before the
        // page is built.
        tabs.visibility = if (screen == Screen.MAIN) View.VISIBLE else View.GONE
        if (screen == Screen.MAIN) {
            tabs.select(tab.ordinal)
            patchTabs()
        }
        when (screen) {
            Screen.MAIN -> when (tab) {
                Tab.NOW, Tab.HOURS, Tab.DAYS -> forecastFrame()
                Tab.PLACES -> placesPage()
            }
            Screen.ADD -> addPage()
            Screen.MAP -> mapPage()
            Screen.SETTINGS -> settingsPage()
            Screen.WIDGETS -> widgetsPage()
            Screen.PRIVACY -> privacyPage()
        }
        // A saved key is preferred over a page number, because the blocks on a page can move when
        // content changes.
        pager?.let { keepKey?.let { k -> it.showKey(k) } ?: keepPage.takeIf { p -> p >= 0 }?.let { p -> it.showPage(p) } }
        // The list is restored to the first item of the saved page, not by page number, and the
        // index never goes below 0.
        paged?.let { if (keepPage >= 0) it.showIndex(it.paging().range(keepPage).first.coerceAtLeast(0)) }
        // The saved position is used once and then cleared.
        keepKey = null; keepPage = -1
    }

    /** Redraws each tab glyph in the ink for its selected state. */
    private fun patchTabs() {
        // It relies on tabs.select having run first, since each cell's selected state picks its
        // ink. A selected cell gets the paper colour, and the icon must be each cell's first
        // child.
        for (i in 0 until tabs.childCount) {
            val cell = tabs.getChildAt(i) as? ViewGroup ?: continue
            val icon = cell.getChildAt(0) as? ImageView ?: continue
            val ink = if (cell.isSelected) Palette.PAPER else Palette.INK
            icon.setImageDrawable(WeatherIconDrawable(
                WeatherIcons.tab(Tab.entries[i].glyph), Ui.dp(this, 25f), ink, Ui.dpf(this, 1.8f)))
        }
    }

    /** Sets the header title. With [onTap] the title offers to switch the
     *  shown place and says so. */
    private fun title(s: String?, onTap: (() -> Unit)? = null) {
        // Without a title, the screen's own title is used.
        header.title = s ?: screen.title
        val t = header.getChildAt(1) as? TextView ?: return
        // Leaves room for the header's action icons.
        t.maxWidth = resources.displayMetrics.widthPixels - Ui.dp(this, 150f)
        // Only the forecast title can be tapped. It gets a down chevron at the end and a spoken
        // hint.
        if (onTap != null) {
            t.setCompoundDrawablesRelative(null, null, IconDrawable(Icon.CHEVRON_DOWN, Ui.dp(this, 22f), Palette.INK).apply { setBounds(0, 0, Ui.dp(this@MainActivity, 22f), Ui.dp(this@MainActivity, 22f)) }, null)
            t.compoundDrawablePadding = Ui.dp(this, 6f)
            t.isClickable = true; t.isFocusable = true
            t.contentDescription = "$s. Switch place"
            t.setOnClickListener { onTap() }
        } else {
            t.setCompoundDrawablesRelative(null, null, null, null)
            t.setOnClickListener(null); t.isClickable = false; t.isFocusable = false
            t.contentDescription = null
        }
    }

    /** Body text in the app's style. */
    internal fun txt(s: CharSequence, sp: Float = 17f, weight: Int = 400): TextView = Ui.text(this, s, sp, weight)

    /**
     * A full-width text line with side margins, an optional top gap in dp, and 1.15 line spacing.
     */
    internal fun line(s: CharSequence, sp: Float = 17f, weight: Int = 400, top: Float = 0f): TextView =
        txt(s, sp, weight).apply { setPadding(m, Ui.dp(context, top), m, 0); setLineSpacing(0f, 1.15f); layoutParams = Ui.matchWrap() }

    /** A weather glyph; it is decoration, so screen readers skip it. */
    internal fun icon(icon: Wmo.Icon, sizeDp: Float, strokeDp: Float = 2f): ImageView = ImageView(this).apply {
        setImageDrawable(WeatherIconDrawable(icon, Ui.dp(context, sizeDp), Palette.INK, Ui.dpf(context, strokeDp)))
        layoutParams = LinearLayout.LayoutParams(Ui.dp(context, sizeDp), Ui.dp(context, sizeDp))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /** The chevron that says a row opens something. */
    internal fun chevron(): View = ImageView(this).apply {
        setImageDrawable(IconDrawable(Icon.NEXT, Ui.dp(context, 22f), Palette.INK))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * Null or empty text gives null, so callers add the view only when there is something to say.
     */
    private fun notice(s: String?): View? = s?.takeIf { it.isNotEmpty() }?.let { text ->
        Ui.vertical(this).apply {
            setPadding(m, Ui.dp(context, 12f), m, 0); layoutParams = Ui.matchWrap()
            addView(txt(text, sp = 17f, weight = 500).apply {
                setPadding(Ui.dp(context, 14f), Ui.dp(context, 10f), Ui.dp(context, 14f), Ui.dp(context, 10f))
                background = Ui.rounded(context, Palette.PAPER, Palette.INK, 10f, 2f); setLineSpacing(0f, 1.15f)
                // It arrives below what already has focus, so it announces itself.
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }, Ui.matchWrap())
        }
    }

    /** A new pager, kept as [pager] for the page keys. */
    internal fun newPager(): Pager = Pager(this).also { pager = it }

    /**
     * With no place, the page shows only the header.
     */
    private fun forecastFrame() {
        val p = place() ?: return
        // The title opens the place switcher.
        title(p.name) { switchSheet() }
        // Update goes through the cooldown, not straight to the update.
        header.addIcon(Icon.REFRESH, "Update") { manualUpdate(p) }
        val f = Weather.forecast(p.id); val now = Weather.clock()
        when (tab) {
            Tab.NOW -> nowPage(p, f, now)
            Tab.HOURS -> hoursPage(p, f, now)
            Tab.DAYS -> daysPage(p, f, now)
            else -> {}
        }
    }

    /** The sheet the title opens, to show another saved place. */
    private fun switchSheet() {
        val sheet = Sheet(this, "Show the weather for", false) { host.close() }
        val shown = place()?.id
        // Tapping a row closes the sheet before switching, so the change is not held back as
        // pending.
        val list = PagedListView<Place>(this, 84f) { p, _ -> placeRow(p, update = true, selected = p.id == shown) { host.close(); showPlace(p.id) } }
        // A single page of places shows no page bar.
        list.layoutParams = Ui.fill(); list.hideSinglePage = true
        sheet.body.addView(list)
        list.setItems(Weather.places.places)
        // The footer's main action closes the sheet before opening Add, so Add is not drawn under
        // it.
        sheet.footer("Add a place", "Close") { host.close(); openScreen(Screen.ADD) }
        host.open(sheet)
    }

    /** A saved place as a row: in the switcher ([update]) with its glyph and
     *  today's range, on the Places page with its subtitle and an Edit button. */
    private fun placeRow(p: Place, update: Boolean, selected: Boolean = false, onTap: () -> Unit): View {
        val units = Weather.units
        val now = Weather.clock()
        val forecast = Weather.forecast(p.id)
        val snapshot = Weather.snapshot(p.id)
        // Everything shown in the row comes from one reading of the clock, so the text,
        // temperature and freshness agree.
        val present = Present.of(forecast, snapshot?.forecastAt, now)
        val day = forecast?.day(Freshness.today(forecast, now))
        val zone = ZoneId.systemDefault()
        val rowState = Present.rowState(present, zone, now)
        val high = units.t(day?.high); val low = units.t(day?.low)
        val defaulted = p.id == Weather.places.default?.id
        // The switcher shows, in order of preference, the conditions with today's range, then
        // today's range alone, then the place's subtitle. The last is "Here, approximate" for a
        // place found from the connection.
        val line = if (update) {
            if (present.hasNumber) "${Wmo.words(present.conditions?.code)}, High $high Low $low"
            else if (day != null) "Today High $high Low $low"
            else if (!p.here) p.subtitle else "Here, approximate"
        } else {
            // On the Places page, for example, a default place with the subtitle "Ohio, US" reads
            // "Default. Ohio, US". A place that is not the default and has an empty subtitle gives
            // an empty line, and no line is added.
            listOfNotNull(if (defaulted) "Default" else null, if (!p.here) p.subtitle.takeIf { it.isNotEmpty() } else "Here, approximate")
                .joinToString(". ")
        }

        return Ui.horizontal(this).apply {
            setPadding(m, 0, if (update) Ui.dp(context, 12f) else m, 0); gravity = Gravity.CENTER_VERTICAL
            isClickable = true; isFocusable = true
            if (selected) isSelected = true
            setOnClickListener { onTap() }
            // The whole row is read as one: name, summary, temperature, state.
            contentDescription = listOfNotNull(p.name, line, if (present.hasNumber) units.tFull(present.temp) else null, rowState, if (selected) "shown now" else null).joinToString(", ")
            if (update) {
                // With no reading, a 54dp spacer takes the place of the 40dp icon and its 14dp
                // margin, so names stay lined up.
                if (present.hasNumber) addView(icon(Wmo.icon(present.conditions?.code, present.conditions?.isDay ?: true), 40f, 2.2f)
                    .apply { (layoutParams as LinearLayout.LayoutParams).rightMargin = Ui.dp(context, 14f) })
                else addView(Space(context).apply { layoutParams = LinearLayout.LayoutParams(Ui.dp(context, 54f), 1) })
            }
            addView(Ui.vertical(context).apply {
                layoutParams = Ui.weighted()
                addView(txt(p.name, sp = 18f, weight = 700).apply { maxLines = 2 })
                if (line.isNotEmpty()) addView(txt(line, sp = 15f).apply { maxLines = 2; setPadding(0, Ui.dp(context, 3f), 0, 0) })
                (0 until childCount).forEach { getChildAt(it).importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }
            })
            addView(Ui.vertical(context).apply {
                gravity = Gravity.END
                setPadding(Ui.dp(context, 8f), 0, Ui.dp(context, 10f), 0)
                // The temperature is shown larger in the switcher, at 28 against 24.
                if (present.hasNumber) addView(Ui.digits(context, units.t(present.temp), if (update) 28f else 24f, 700)
                    .apply { gravity = Gravity.END })
                addView(txt(rowState, sp = 15f).apply { gravity = Gravity.END; maxLines = 2; maxWidth = Ui.dpText(context, 112f) })
                (0 until childCount).forEach { getChildAt(it).importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }
            })
            // The switcher always keeps a 24dp slot, checked only for the shown place, so the rows
            // line up. The Places page gets an Edit button instead.
            if (update) addView(ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(Ui.dp(context, 24f), Ui.dp(context, 24f))
                if (selected) setImageDrawable(IconDrawable(Icon.CHECK, Ui.dp(context, 24f), Palette.INK))
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            })
            else addView(Ui.button(context, "Edit", false, null, 48f, 15f) { editSheet(p) }.apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dpText(context, 48f))
                contentDescription = "Edit ${p.name}"
            })
        }
    }

    // region Places

    private fun placesPage() {
        title("Places")
        header.addIcon(Icon.SETTINGS, "Settings") { openScreen(Screen.SETTINGS) }

        val v = Ui.vertical(this)
        notice(said)?.let { v.addView(it) }
        val places = Weather.places
        v.addView(Ui.button(this, "Update saved places", false, Icon.REFRESH, 48f, 16f) {
            // The notice gives the count of places being updated. For example, 0 gives the
            // up-to-date message, and 3 gives "Updating 3 places."
            val due = Weather.updateDue()
            said = when (due) { 0 -> "Every saved place is up to date."; 1 -> "Updating 1 place."; else -> "Updating $due places." }
            render()
        }.apply { layoutParams = LinearLayout.LayoutParams(-1, Ui.dpText(context, 48f)).also { it.setMargins(m, Ui.dp(context, 10f), m, Ui.dp(context, 4f)) } })
        val list = PagedListView<Place>(this, 80f) { p, _ -> placeRow(p, update = false) { showPlace(p.id) } }.apply {
            layoutParams = Ui.fill(); hideSinglePage = true; compactBar()
        }
        // Kept as [paged] so page keys work and the list's page is restored on redraw.
        paged = list
        v.addView(list)
        body.addView(v, FrameLayout.LayoutParams(-1, -1))
        list.setItems(places.places)

        // Ten places is the same limit at which choose() reports a full list.
        val full = places.places.size >= Policy.MAX_PLACES
        actions.set(
            ActionRow.Action("Add a place", primary = true, enabled = !full) { openScreen(Screen.ADD) },
            ActionRow.Action("Find my town") { findTownSheet() })
    }

    /** A place's options: default, reorder and remove. */
    private fun editSheet(p: Place) {
        val places = Weather.places
        val sheet = Sheet(this, p.name) { host.close() }
        // The current default is named rather than offered again.
        fun act(label: String, enabled: Boolean, onTap: () -> Unit) =
            sheet.body.addView(Ui.button(this, label, false, null, 52f, enabled = enabled, onTap = onTap).apply {
                layoutParams = LinearLayout.LayoutParams(-1, Ui.dpText(context, 52f)).also { it.setMargins(m, Ui.dp(context, 14f), m, 0) }
            })
        // For the current default, the button is disabled and names it instead.
        act(if (p.id == places.default?.id) "The default place" else "Make default", p.id != places.default?.id) {
            Weather.change(Weather.places.makeDefault(p.id)); said = "${p.name} is the default."; host.close(); render()
        }
        // Each change is handed to Weather.change. Then the sheet closes and the page redraws with
        // the new order.
        act("Move up", places.canMoveUp(p.id)) {
            Weather.change(Weather.places.moveUp(p.id)); said = null; host.close(); render()
        }
        act("Move down", places.canMoveDown(p.id)) {
            Weather.change(Weather.places.moveDown(p.id)); said = null; host.close(); render()
        }
        // The options sheet closes before the confirmation opens.
        act("Remove", enabled = true) { host.close(); removeSheet(p) }
        host.open(sheet)
    }

    /** Confirms a removal, naming the new default and the widgets that will
     *  say Choose a place. */
    private fun removeSheet(p: Place) {
        val named = ArrayList<String>()
        // Widgets that show this place and have a name are listed. Those without a name are left
        // out.
        for (b in Weather.places.affected(p.id, Weather.bindings))
            Widgets.nameOf(this, b.widgetId)?.let { named.add(it) }
        val note = buildString {
            append("Its saved forecast goes too.")
            if (p.id == Weather.places.default?.id) {
                // The default goes to the next place; say so.
                Weather.places.remove(p.id).default?.let { append(" ${it.name} becomes the default.") }
            }
            if (named.isNotEmpty()) append(" Widgets showing it: ${named.joinToString(", ")}. They will say Choose a place.")
        }
        host.confirm("Remove ${p.name}?", note, "Remove") {
            Weather.remove(p.id)
            said = "${p.name} removed."
            // If the removed place was on screen, the view falls back to the default.
            if (shownId == p.id) shownId = null
            render()
        }
    }

    // endregion Places

    // region Add a place

    private fun addPage() {
        // Back is offered only when places exist, because on first run Back leaves the app.
        if (!Weather.places.isEmpty()) header.setNavigation("Back") { navigateBack() }
        title(if (Weather.places.isEmpty()) "Weather" else "Add a place")

        val v = Ui.vertical(this)
        // On first run the title reads "Weather", so this heading tells the reader what to do.
        if (Weather.places.isEmpty()) v.addView(line("Add a place", sp = 26f, weight = 700, top = 16f).apply { isAccessibilityHeading = true })
        val field = EditText(this).apply {
            hint = "City or ZIP code"; setSingleLine(); textSize = 18f
            setText(query)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            // The keyboard's action key runs the search.
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setTextColor(Palette.INK); setHintTextColor(Palette.INK)
            background = Ui.rounded(context, Palette.PAPER, Palette.INK, 10f, 1.5f)
            setPadding(Ui.dp(context, 14f), 0, Ui.dp(context, 14f), 0); gravity = Gravity.CENTER_VERTICAL
            contentDescription = "City or ZIP code"
            layoutParams = LinearLayout.LayoutParams(0, Ui.dpText(context, 52f), 1f)
            addTextChangedListener(object : TextWatcher {
                // Every edit updates [query], so a redraw rebuilds the field with the same text.
                override fun afterTextChanged(e: Editable?) { query = e?.toString().orEmpty() }
                override fun beforeTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
                override fun onTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
            })
        }
        // Search takes the field's current text and hides the keyboard first.
        val go = { query = field.text.toString(); hideKeyboard(); search(query) }
        // Other editor actions return false and go through as usual.
        field.setOnEditorActionListener { _, id, _ -> if (id == EditorInfo.IME_ACTION_SEARCH) { go(); true } else false }
        // The field and its button share one row.
        v.addView(Ui.horizontal(this).apply {
            setPadding(m, Ui.dp(context, 16f), m, 0)
            layoutParams = Ui.matchWrap()
            addView(field)
            addView(Ui.button(context, "Search", true, null, 52f) { go() }.apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dpText(context, 52f))
                    .also { it.leftMargin = Ui.dp(context, 12f) }
            })
        })
        searchLine?.let { v.addView(line(it, 17f, 500, 14f)) }
        val list = PagedListView<Hit>(this, 68f) { h, _ ->
            val f = h.found
            // Empty parts are left out. For example, an empty region and "France" gives just
            // "France".
            Rows.row(this, f.name, h.note ?: listOf(f.region, f.country).filter { it.isNotEmpty() }.joinToString(", "), chevron()) { choose(Place.of(f)) }
        }.apply { layoutParams = Ui.fill().apply { topMargin = Ui.dp(context, 8f) }; hideSinglePage = true; compactBar() }
        paged = list
        v.addView(list)
        body.addView(v, FrameLayout.LayoutParams(-1, -1))
        // The list opens at its first page.
        list.setItems(results, PagedListView.Place.FIRST)

        // The map opens on the first result.
        val first = results.firstOrNull()?.found
        // The map starts centred on the first result with no pin and a fresh view.
        if (first != null) actions.set(
            ActionRow.Action("View map") { mapFor = first; pinned = null; mapView = null; screen = Screen.MAP; render() },
            ActionRow.Action("Find my town") { findTownSheet() })
        else actions.set(ActionRow.Action("Find my town") { findTownSheet() })
    }

    /** The map around a search result: tap a town to use it, or drop a pin. */
    private fun mapPage() {
        // Without a result to centre on, the Add page is drawn instead and the screen is set to
        // match.
        val top = mapFor ?: run { screen = Screen.ADD; addPage(); return }
        header.setNavigation("Back") { navigateBack() }
        title(top.name)
        val v = Ui.vertical(this)
        val map = InkMap(this).apply {
            // The map uses miles whenever wind is shown in mph.
            setMiles(Weather.units.wind == Units.Wind.MPH); show(top.lat, top.lon, top.name)
            // Carried across a rebuild: the map stays where the reader left it.
            mapView?.let { (la, lo, z) -> moveTo(la, lo, z) }
            pinned?.let { (la, lo) -> dropPin(la, lo) }
            layoutParams = Ui.fill().apply { setMargins(m, Ui.dp(context, 12f), m, 0) }
            // A tapped town takes the town's name and position, and the search result's region,
            // country and zone.
            setOnPlace { name, la, lo -> pinned = null; mapFor = null; choose(Place.of(OpenMeteo.Found(name, top.region, top.country, top.countryCode, la, lo, top.zone))) }
            // A pin triggers a redraw, which adds its label and the "Use this spot" action.
            setOnPin { la, lo -> pinned = la to lo; render() }
            // A map move is only recorded, not redrawn, so a later rebuild puts the map back where
            // it was.
            setOnView { la, lo, z -> mapView = Triple(la, lo, z) }
        }
        v.addView(map)
        val pin = pinned
        if (pin == null) v.addView(line("Tap a town to use it, or tap a spot to drop a pin.", top = 8f).apply { setPadding(m, Ui.dp(context, 8f), m, Ui.dp(context, 8f)) })
        else {
            val (la, lo) = pin
            // The pin is named from up to three known towns near it.
            val near = Towns.near(towns, la, lo, "", 25.0, 400)
                .filter { it.first.known }
                .take(3)
                .map { it.first.name to (it.first.lat to it.first.lon) }
            // The pin's label is what the saved place will be called.
            val label = map.describe(la, lo, near)
            v.addView(line("Pin: $label", sp = 17f, weight = 700, top = 8f).apply { setPadding(m, Ui.dp(context, 8f), m, Ui.dp(context, 8f)) })
            actions.set(ActionRow.Action("Use this spot", primary = true) {
                pinned = null; mapFor = null; choose(Place.of(OpenMeteo.Found(label, top.region, top.country, top.countryCode, la, lo, top.zone)))
            })
        }
        body.addView(v, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * A search sets a placeholder message, runs on Weather.runner, and then posts the results back
     * with its token.
     */
    private fun search(q: String) {
        // Input that cannot be searched gets a message and no network call.
        if (!Search.usable(q)) {
            searchLine = "Type a city or a ZIP code."
            render()
            return
        }
        val token = ++searchToken
        searchLine = "Searching"
        // A new search clears the results, the pin, the map view and the map place.
        results = emptyList(); pinned = null; mapView = null; mapFor = null
        render()
        Weather.runner(Runnable {
            val (list, note) = try {
                val names = Weather.search(q).map { Hit(it) }
                // Reading [towns] here makes the lazy parse happen on this worker thread instead
                // of later on the UI thread.
                towns.size
                // The empty-result message is chosen from the server's own names, before any
                // nearby towns are added.
                withTowns(q, names) to if (names.isEmpty()) "No places found. Try a city and country." else null
            } catch (e: NetError) {
                emptyList<Hit>() to
                    if (e.offline) "Connect to Wi-Fi to find a place."
                    else "Search unavailable. Try again when connected."
            } catch (e: Exception) {
                emptyList<Hit>() to "Search unavailable. Try again when connected."
            }
            runOnUiThread {
                // Results are stored even when Add is not showing. The page is redrawn only while
                // it is.
                if (token == searchToken) { results = list; searchLine = note; if (screen == Screen.ADD) render() }
            }
        })
    }

    /** For a US ZIP search, adds known towns near the first result, up to
     *  twenty, with their distance from the ZIP; names already found are
     *  skipped. */
    private fun withTowns(q: String, found: List<Hit>): List<Hit> {
        // A query that is not a ZIP gets the results back unchanged.
        val zip = Search.zip5(q) ?: return found
        // Nearby towns are added only when the first result is in the US. It supplies the centre,
        // the country name and the time zone.
        val nameOnly = found.firstOrNull()?.found?.takeIf { it.countryCode == "US" } ?: return found
        val miles = Weather.units.wind == Units.Wind.MPH
        val near = Towns.near(towns, nameOnly.lat, nameOnly.lon, nameOnly.name, limit = 400)
            // Known towns first, then nearest.
            .sortedWith(compareBy({ !it.first.known }, { it.second }))
            .take(20)
            .map { (town, d) ->
                val span = if (miles) "${max(1L, Math.round(d / 1.609344))} mi" else "${max(1L, Math.round(d))} km"
                Hit(OpenMeteo.Found(town.name, town.state, nameOnly.country, "US", town.lat, town.lon, nameOnly.zone),
                    "${town.state}, $span from ZIP $zip")
            }
            .filterNot { t -> found.any { it.found.name == t.found.name && it.found.region == t.found.region } }
        // Server results come first, then the nearby towns.
        return found + near
    }

    /** True when the place is saved and shown. */
    private fun choose(p: Place): Boolean {
        // A full list keeps the reader on Add with a message. Every other outcome shows the place.
        return when (Weather.add(p)) {
            PlaceList.Added.FULL -> { searchLine = "You have 10 places. Remove one to add another."; screen = Screen.ADD; render(); false }
            // A place that is already saved is simply shown.
            else -> {
                // A place found from the connection is shown under the id "here", not its own id.
                val id = if (p.here) Place.HERE_ID else p.id
                // The search state is cleared, so the next Add starts empty.
                query = ""; results = emptyList(); searchLine = null; mapFor = null
                showPlace(id)
                true
            }
        }
    }

    // region Find my town

    /** Guesses the town from the internet connection. Closing the sheet drops
     *  a guess still on its way. */
    fun findTownSheet() {
        val token = ++townToken
        // Dismissing the sheet raises the token, so a guess that arrives later is ignored.
        val s = Sheet(this, "Find my town") { townToken++; host.close() }
        s.body.addView(line("Finding your town", sp = 20f, weight = 700, top = 20f))
        host.open(s)
        Weather.runner(Runnable {
            // Being offline reports at once and ends the task. Any other failure becomes a null
            // guess and the general message.
            val guess = try { Weather.guessTown() } catch (e: NetError) {
                if (e.offline) {
                    runOnUiThread { if (token == townToken) townFailed("Connect to Wi-Fi to find your town.") }
                    return@Runnable
                }
                null
            } catch (e: Exception) { null }
            // Only the newest guess, whose sheet is still open, is shown.
            runOnUiThread {
                if (token == townToken) {
                    if (guess == null) townFailed("Could not find your town. Search for a city or ZIP code.") else townFound(guess)
                }
            }
        })
    }

    /**
     * The finding sheet closes and the place is saved and shown before the result sheet opens over
     * it. A full list leaves the reader on Add's message, with no result sheet.
     */
    private fun townFound(g: IpApi.Guess) {
        host.close()
        if (!choose(Place.here(g))) return
        val s = Sheet(this, "Find my town") { host.close() }
        // The question's trailing ". Use it?" is removed, because the place is already saved.
        s.body.addView(line(g.question.removeSuffix(". Use it?"), sp = 22f, weight = 700, top = 20f))
        s.body.addView(line("Found from where your internet connection is.", top = 10f))
        s.body.addView(Ui.horizontal(this).apply {
            layoutParams = LinearLayout.LayoutParams(-1, Ui.dpText(context, 52f)).also { it.setMargins(m, Ui.dp(context, 24f), m, 0) }
            addView(Ui.button(context, "Search instead", false, null, 52f) {
                // Search instead only opens Add. The place that was found stays saved.
                host.close(); if (screen != Screen.ADD) openScreen(Screen.ADD)
            }.apply { layoutParams = LinearLayout.LayoutParams(0, -1, 1f) })
            addView(Ui.button(context, "Done", true, null, 52f) { host.close() }.apply {
                layoutParams = LinearLayout.LayoutParams(0, -1, 1f).also { it.leftMargin = Ui.dp(context, 12f) }
            })
        })
        host.open(s)
    }

    /**
     * Replaces the finding sheet with the reason. Its Search action opens Add unless Add is
     * already showing.
     */
    private fun townFailed(why: String) {
        host.close()
        val s = Sheet(this, "Find my town") { host.close() }
        s.body.addView(line(why, sp = 20f, weight = 700, top = 20f))
        s.footer("Search", "Close") { host.close(); if (screen != Screen.ADD) openScreen(Screen.ADD) }
        host.open(s)
    }

    // endregion Find my town

    // endregion Add a place

    // region Settings

    private fun settingsPage() {
        header.setNavigation("Back") { navigateBack() }
        title("Settings")

        val v = Ui.vertical(this)
        notice(said)?.let { v.addView(it) }
        // An 8dp gap above the first row.
        v.addView(View(this), LinearLayout.LayoutParams(1, Ui.dp(this, 8f)))
        v.addView(Rows.row(this, "Units", "", settingsPageValue(this, Weather.units.preset)) { unitsSheet() })
        v.addView(Ui.hairline(this))
        v.addView(Rows.row(this, "Widget updates", "", settingsPageValue(this, Weather.widgetUpdates.label)) { widgetUpdatesSheet() })
        v.addView(Ui.hairline(this))
        v.addView(Rows.row(this, "Add a widget", "", chevron()) { openScreen(Screen.WIDGETS) })
        v.addView(Ui.hairline(this))
        v.addView(Rows.row(this, "Data & privacy", "", chevron()) { openScreen(Screen.PRIVACY) })
        v.addView(Ui.hairline(this))
        v.addView(line("About", sp = 18f, weight = 700, top = 24f).apply { isAccessibilityHeading = true })
        v.addView(about())
        body.addView(v, FrameLayout.LayoutParams(-1, -1))
    }

    /** What a row's value column holds: the current setting, then a chevron saying the row opens something. */
    private fun settingsPageValue(activity: MainActivity, current: String): View =
        Ui.horizontal(activity).apply {
            // The current setting is bold, with 8dp before the chevron.
            addView(activity.txt(current, sp = 17f, weight = 700).apply { setPadding(0, 0, Ui.dp(context, 8f), 0) })
            addView(activity.chevron())
        }

    /** The app's name, version and the town names' source. */
    private fun about(): View = Ui.vertical(this).apply {
        setPadding(m, Ui.dp(context, 10f), m, Ui.dp(context, 10f))
        // A lookup that fails, or a missing version name, shows an empty version.
        val version = try { packageManager.getPackageInfo(packageName, 0).versionName.orEmpty() } catch (e: Exception) { "" }
        addView(txt(getString(R.string.app_name)))
        listOf("Version $version",
               "A Fernbrook Studio app, made in 2026",
               "Town names: GeoNames (CC BY 4.0)")
            .forEach { addView(txt(it, sp = 15f).apply { setPadding(0, Ui.dp(context, 4f), 0, 0) }) }
    }

    /**
     * Returns null when the option is off, so the row has no trailing view.
     */
    private fun check(on: Boolean): View? = if (on) ImageView(this).apply {
        setImageDrawable(IconDrawable(Icon.CHECK, Ui.dp(context, 24f), Palette.INK))
    } else null

    /**
     * The sheet stays open while units change and redraws itself each time.
     */
    fun unitsSheet() {
        val sheet = Sheet(this, "Units") { host.close() }
        unitsSheetFill(sheet, this)
        host.open(sheet)
    }

    /**
     * The body is emptied and rebuilt, so the checks and button styles match the units just
     * chosen. The page under it is redrawn too.
     */
    private fun unitsSheetFill(sheet: Sheet, activity: MainActivity) {
        sheet.body.removeAllViews()
        val u = Weather.units
        // The sheet re-reads its rows, so the reader sees what changed while it is still open.
        sheet.body.addView(Rows.row(activity, "US", "°F, mph, in, inHg", check(u == Units.US)) {
                Weather.setUnits(Units.US); unitsSheetFill(sheet, activity); activity.render()
            }.apply { isSelected = u == Units.US })
        sheet.body.addView(Ui.hairline(activity))
        sheet.body.addView(Rows.row(activity, "Metric", "°C, km/h, mm, hPa", check(u == Units.METRIC)) {
                Weather.setUnits(Units.METRIC); unitsSheetFill(sheet, activity); activity.render()
            }.apply { isSelected = u == Units.METRIC })
        sheet.body.addView(Ui.hairline(activity))
        // Custom has no tap action. It is checked whenever the units do not form a preset, and is
        // set up by the buttons below.
        sheet.body.addView(Rows.row(activity, "Custom", "", check(u.preset == "Custom")))
        // Each lambda reads Weather.units when tapped and changes only one unit. For example, US
        // with °C tapped keeps mph, in and inHg.
        unitsSheetFillPair(sheet, activity, "Temperature", "°F", "°C", u.temp == Units.Temp.F,
            { Weather.units.copy(temp = Units.Temp.F) }, { Weather.units.copy(temp = Units.Temp.C) })
        unitsSheetFillPair(sheet, activity, "Wind", "mph", "km/h", u.wind == Units.Wind.MPH,
            { Weather.units.copy(wind = Units.Wind.MPH) }, { Weather.units.copy(wind = Units.Wind.KMH) })
        unitsSheetFillPair(sheet, activity, "Rain", "in", "mm", u.rain == Units.Rain.IN,
            { Weather.units.copy(rain = Units.Rain.IN) }, { Weather.units.copy(rain = Units.Rain.MM) })
        unitsSheetFillPair(sheet, activity, "Pressure", "inHg", "hPa", u.pressure == Units.Pressure.INHG,
            { Weather.units.copy(pressure = Units.Pressure.INHG) }, { Weather.units.copy(pressure = Units.Pressure.HPA) })
    }

    /**
     * One labelled row with two choices. aFirst makes the first choice the highlighted one and the
     * second plain, and the other way round.
     */
    private fun unitsSheetFillPair(sheet: Sheet, activity: MainActivity, label: String, a: String, b: String, aFirst: Boolean,
                                   onA: () -> Units, onB: () -> Units) {
        sheet.body.addView(Ui.horizontal(activity).apply {
            setPadding(m, Ui.dp(context, 6f), m, Ui.dp(context, 6f)); layoutParams = Ui.matchWrap()
            addView(activity.txt(label).apply { layoutParams = Ui.weighted(1.2f) })
            addView(Ui.button(context, a, aFirst, null, 48f) { Weather.setUnits(onA()); unitsSheetFill(sheet, activity); activity.render() })
            addView(Ui.button(context, b, !aFirst, null, 48f) { Weather.setUnits(onB()); unitsSheetFill(sheet, activity); activity.render() }
                .apply { (layoutParams as LinearLayout.LayoutParams).leftMargin = Ui.dp(context, 10f) })
        })
    }

    /**
     * Choosing an option closes the sheet and redraws Settings with the new label.
     */
    fun widgetUpdatesSheet() {
        val sheet = Sheet(this, "Widget updates") { host.close() }
        for (w in WidgetUpdates.entries) {
            sheet.body.addView(Rows.row(this, w.label, "", check(Weather.widgetUpdates == w)) {
                Weather.setWidgetUpdates(w); host.close(); render()
            }.apply { isSelected = Weather.widgetUpdates == w })
            sheet.body.addView(Ui.hairline(this))
        }
        host.open(sheet)
    }

    /**
     * One row per widget kind, each with an Add button that asks for the widget to be pinned.
     */
    private fun widgetsPage() {
        header.setNavigation("Back") { navigateBack() }
        title("Add a widget")

        val v = Ui.vertical(this)
        notice(said)?.let { v.addView(it) }
        val list = PagedListView<Widgets.Kind>(this, 76f) { k, _ ->
            Rows.row(this, "${k.label}, ${k.size}", k.shows,
                Ui.button(this, "Add", false, null, 48f, 15f) { pin(k) }.apply {
                    layoutParams = LinearLayout.LayoutParams(-2, Ui.dpText(context, 48f)).also { it.leftMargin = Ui.dp(context, 12f) }
                    contentDescription = "Add ${k.label}"
                })
        }.apply { layoutParams = Ui.fill(); hideSinglePage = true; compactBar() }
        // Kept as [paged] so page keys work.
        paged = list
        v.addView(list)
        body.addView(v, FrameLayout.LayoutParams(-1, -1))
        list.setItems(Widgets.Kind.entries)
    }

    /** Asks the launcher to pin a widget, or says where to add it by hand. */
    private fun pin(k: Widgets.Kind) {
        // A missing service, a launcher without support, or a refused request all count as not
        // pinned. The request is made only when support is reported.
        val ok = getSystemService(AppWidgetManager::class.java)?.let { m ->
            m.isRequestPinAppWidgetSupported && m.requestPinAppWidget(ComponentName(this, k.provider), null, null)
        } ?: false
        // The result appears as a one-time notice at the top of the redrawn page.
        said = if (ok) "Place the ${k.label} widget on the home screen." else "Add it from the home screen's widget list."
        render()
    }

    /**
     * The page lists the sources and what is sent to each, then the last update times for the
     * shown place, as pager blocks.
     */
    private fun privacyPage() {
        header.setNavigation("Back") { navigateBack() }
        title("Data & privacy")

        val now = Weather.clock()
        val place = place()
        val s = place?.let { Weather.snapshot(it.id) }
        val lines = mutableListOf<View>()
        fun head(t: String, top: Float) = lines.add(line(t, sp = 18f, weight = 700, top = top).apply { isAccessibilityHeading = true })
        // A time that was never set reads "Never".
        fun at(t: Long?) = t?.let { Times.stamp(it, ZoneId.systemDefault(), now) } ?: "Never"
        // A failure is only mentioned when it came after the last success.
        fun failed(t: Long?, fc: Long?) = t?.takeIf { fc == null || it > fc }?.let { ". Last failed ${Times.stamp(it, ZoneId.systemDefault(), now)}" } ?: ""

        head("Sources", 16f)
        lines.add(line("Forecast and air quality: Open-Meteo (open-meteo.com).", top = 6f))
        lines.add(line("Alerts in the US: the National Weather Service (weather.gov).", top = 6f))
        lines.add(line("Find my town: ipapi.co.", top = 6f))
        lines.add(line("The map in Add a place: OpenFreeMap (openfreemap.org), tiles © OpenMapTiles, map data © OpenStreetMap contributors.", top = 6f))

        head("What is sent", 18f)
        lines.add(line("Open-Meteo gets each place's position rounded to 0.01° and what you type in Search.", top = 6f))
        lines.add(line("weather.gov gets the rounded position of US places.", top = 6f))
        lines.add(line("ipapi.co gets your internet address, only when you tap Find my town.", top = 6f))
        lines.add(line("openfreemap.org gets which squares of map are shown, only while the map is open.", top = 6f))
        lines.add(line("Only when a server's usual address does not answer: Cloudflare's 1.1.1.1 is asked for its other addresses (it gets the server's name, not your place).", top = 6f))
        lines.add(line("No account, no ids, no cookies. Nothing is kept in a backup.", top = 6f))

        // The update times appear only when a place is shown.
        if (place != null) {
            head("Last updates for ${place.name}", 18f)
            lines.add(line("Forecast: ${at(s?.forecastAt)}${failed(s?.failedAt, s?.forecastAt)}", top = 6f))
            lines.add(line("Air quality: ${at(s?.airAt)}", top = 6f))
            // Alerts apply only to US places, and failed times are shown only for them.
            lines.add(line(
                if (place.us) "Alerts: ${at(s?.alertsAt)}${failed(s?.alertsFailedAt, s?.alertsAt)}"
                else "Alerts: not available outside the US",
                top = 6f))
        }

        val v = Ui.vertical(this)
        notice(said)?.let { v.addView(it) }
        val pg = newPager().apply { layoutParams = Ui.fill() }
        v.addView(pg)
        body.addView(v, FrameLayout.LayoutParams(-1, -1))
        // Each line becomes a block, so the pager can page through them and keep its place by key.
        pg.setBlocks(lines.map { Pager.Block(it) })

        // After confirmation, all data goes and the search state is reset. Add is shown, because
        // no places remain.
        actions.set(ActionRow.Action("Delete all weather data") {
            host.confirm("Delete all weather data?",
                "Your places, saved forecasts and settings are deleted. Widgets will say Tap to set up.", "Delete") {
                Weather.deleteAll()
                shownId = null; query = ""; results = emptyList(); searchLine = null; mapFor = null
                screen = Screen.ADD; render()
            }
        })
    }

    /**
     * Does nothing when no view has focus. Otherwise it hides the keyboard and removes focus, so
     * the keyboard does not come back on redraw.
     */
    private fun hideKeyboard() {
        (currentFocus ?: return).let {
            getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(it.windowToken, 0)
            it.clearFocus()
        }
    }

    /**
     * takeIntent reads these extras. The page extra holds a Tab name, and the place extra holds a
     * place id.
     */
    companion object {
        /** Intent extra naming the tab to open. */
        const val EXTRA_PAGE = "com.dorlarex.weather.PAGE"
        /** Intent extra naming the place to show. */
        const val EXTRA_PLACE = "com.dorlarex.weather.PLACE"
    }
}
