/*
 * Holds the app's weather state in one process-wide object: saved places, units, widget-update
 * setting, widget bindings and a per-place snapshot cache, all backed by files under the no-backup
 * directory. Most mutators are synchronized, write their file, notify listeners on the main thread
 * and refresh widgets. A refresh runs update or updateNow, then begin claims a per-place latch,
 * then pass fetches forecast, air quality and, for US places, NWS coverage and alerts, then put
 * stores the result, then end releases the slot. Per-place generation counters, bumped on removal,
 * moves and deleteAll, stop stale passes from writing. init must run before anything that touches
 * app or dir.
 */
package com.dorlarex.weather

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import com.dorlarex.weather.core.AtomicFiles
import com.dorlarex.weather.core.Forecast
import com.dorlarex.weather.core.ForecastError
import com.dorlarex.weather.core.IpApi
import com.dorlarex.weather.core.Json
import com.dorlarex.weather.core.Nws
import com.dorlarex.weather.core.OpenMeteo
import com.dorlarex.weather.core.Place
import com.dorlarex.weather.core.PlaceList
import com.dorlarex.weather.core.Policy
import com.dorlarex.weather.core.Search
import com.dorlarex.weather.core.Snapshot
import com.dorlarex.weather.core.Units
import com.dorlarex.weather.core.WidgetBinding
import com.dorlarex.weather.core.WidgetUpdates
import java.io.File
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object Weather {
    /**
     * placeId is null for a general change; done is false when a pass for that place starts and
     * true when it ends.
     */
    fun interface Listener { fun changed(placeId: String?, done: Boolean) }

    private lateinit var app: Context
    private lateinit var dir: File
    /**
     * Makes init run once; resetForTest clears it to force a reload.
     */
    private var ready = false

    /**
     * Replaceable seams for time, network, connectivity and scheduling; by default runner hands
     * work to the two-thread pool, and resetForTest swaps it for inline execution.
     */
    var clock: () -> Long = { System.currentTimeMillis() }
    var net: Fetcher = Http
    var online: () -> Boolean = { isOnline() }
    var netWatch: NetWatch = SystemNetWatch
    var runner: (Runnable) -> Unit = { pool.execute(it) }

    var places: PlaceList = PlaceList(); private set
    var units: Units = Units.US; private set
    var widgetUpdates: WidgetUpdates = WidgetUpdates.HOURLY; private set
    var bindings: List<WidgetBinding> = emptyList(); private set

    private val snapshots = HashMap<String, Snapshot>()
    /**
     * The raw string is compared by identity in forecast, so a stored pair is reused only while
     * the snapshot still holds that exact string.
     */
    private val parsed = HashMap<String, Pair<String, Forecast?>>() // id to (raw forecast, decoded forecast)
    /**
     * Holds one latch per place with a running pass; begin, isUpdating and updateNow all read it
     * under its own lock.
     */
    private val updating = HashMap<String, CountDownLatch>()
    /**
     * A missing entry counts as generation 0. Passes capture the value up front, and put rejects a
     * write once it has moved on.
     */
    private val generations = HashMap<String, Int>()
    /**
     * Maps a host to the time before which fetch refuses to contact it; guarded by its own lock,
     * not the object's monitor.
     */
    private val blockedUntil = HashMap<String, Long>()
    val cooldown: Policy.Cooldown = Policy.Cooldown()
    private val listeners = ArrayList<Listener>()
    private val main = Handler(Looper.getMainLooper())
    private val pool: ExecutorService = Executors.newFixedThreadPool(2)

    @Synchronized fun init(ctx: Context) {
        if (ready) return
        app = ctx.applicationContext
        dir = File(app.noBackupFilesDir, "weather")
        load()
        ready = true
    }

    // Reload everything from disk.
    private fun load() {
        places = PlaceList.decode(AtomicFiles.read(File(dir, "places.json")))
        // Units and widget updates share one settings file; an unreadable
        // file leaves both to their decoders' defaults.
        val s = AtomicFiles.read(File(dir, "settings.json"))
            ?.let { runCatching { Json.obj(it) }.getOrNull() }
        units = Units.decode(s?.get("units") as? String)
        widgetUpdates = WidgetUpdates.of(s?.get("widgets") as? String)
        bindings = PlaceList.decodeBindings(AtomicFiles.read(File(dir, "widgets.json")))
        // Drops in-memory copies so later reads come from the files just loaded.
        snapshots.clear()
        parsed.clear()
    }

    fun listen(l: Listener) { listeners.add(l) }
    fun unlisten(l: Listener) { listeners.remove(l) }
    private fun changed(placeId: String? = null, done: Boolean = true) {
        // Posted to the main looper so listeners always run there; iterating a copy lets a
        // listener unlisten during its own callback.
        main.post {
            for (l in listeners.toList()) l.changed(placeId, done)
        }
    }

    @Synchronized private fun gen(id: String) = generations[id] ?: 0
    @Synchronized private fun bump(id: String) { generations[id] = gen(id) + 1 }

    private fun savePlaces() = AtomicFiles.write(File(dir, "places.json"), places.encode())
    private fun saveSettings() = AtomicFiles.write(File(dir, "settings.json"),
        Json.write(linkedMapOf<String, Any?>("units" to units.encode(), "widgets" to widgetUpdates.name)))
    private fun saveBindings() = AtomicFiles.write(File(dir, "widgets.json"),
        PlaceList.encodeBindings(bindings))

    @Synchronized fun add(p: Place): PlaceList.Added {
        val old = places[p.id]
        // Nothing is saved or announced unless the list reports ADDED.
        val (next, why) = if (p.here) places.setHere(p) else places.add(p)
        if (why == PlaceList.Added.ADDED) {
            // The current location keeps its id when it moves; anything cached
            // for the old coordinates is wrong for the new ones.
            if (p.here && old != null && (old.lat != p.lat || old.lon != p.lon)) {
                // Bumping the generation makes any pass already holding the old value fail put's
                // check: a pass that captured 3 is rejected once the move raises it to 4.
                bump(p.id); snapshots.remove(p.id); parsed.remove(p.id); file(p.id).delete()
            }
            places = next
            savePlaces()
            changed()
            Widgets.refresh(app)
        }
        return why
    }

    /**
     * Replaces the list wholesale, without bumping generations or clearing caches.
     */
    @Synchronized fun change(l: PlaceList) {
        places = l
        savePlaces()
        changed()
        Widgets.refresh(app)
    }

    /**
     * Both guards stop an in-flight pass for this id from writing: the generation bump and put's
     * check that the place is still listed.
     */
    @Synchronized fun remove(id: String) {
        places = places.remove(id)
        savePlaces()
        bump(id); snapshots.remove(id); parsed.remove(id); file(id).delete()
        changed()
        Widgets.refresh(app)
    }

    @Synchronized fun setUnits(u: Units) {
        units = u
        saveSettings()
        changed()
        Widgets.refresh(app)
    }

    @Synchronized fun setWidgetUpdates(w: WidgetUpdates) {
        widgetUpdates = w
        saveSettings()
        changed()
        WidgetJob.sync(app)
    }

    // One binding per widget. Binding it again replaces it.
    @Synchronized fun bind(widgetId: Int, placeId: String?) {
        // Rebinding removes the old entry and appends the new one, so the binding moves to the end
        // of the list.
        bindings = bindings.filter { it.widgetId != widgetId } + WidgetBinding(widgetId, placeId)
        saveBindings()
    }

    @Synchronized fun unbind(ids: IntArray) {
        bindings = bindings.filter { it.widgetId !in ids }
        saveBindings()
    }

    fun binding(widgetId: Int): WidgetBinding? = bindings.firstOrNull { it.widgetId == widgetId }

    @Synchronized fun deleteAll() {
        // Files first, then memory.
        dir.deleteRecursively()
        // No refresh may write an old snapshot back after this.
        for (p in places.places) bump(p.id)
        places = PlaceList(); units = Units.US; widgetUpdates = WidgetUpdates.HOURLY
        snapshots.clear(); parsed.clear(); cooldown.clear(); synchronized(blockedUntil) { blockedUntil.clear() }
        // Keeps the widget ids but drops their places.
        bindings = bindings.map { it.copy(placeId = null) }
        saveBindings()
        changed()
        Widgets.refresh(app)
        WidgetJob.sync(app)
    }

    /**
     * Characters other than letters, digits, dot, underscore and hyphen become underscores, so an
     * id like "a/b:c" maps to "a_b_c.json".
     */
    private fun file(id: String) =
        File(File(dir, "cache"), id.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".json")

    @Synchronized fun snapshot(id: String): Snapshot? {
        var s = snapshots[id]
        if (s == null) {
            // A missing or undecodable file yields null, and nothing is cached, so the next call
            // reads the file again.
            s = Snapshot.decode(AtomicFiles.read(file(id)))
            if (s != null) snapshots[id] = s
        }
        return s
    }

    // The decoded forecast, cached against the snapshot's own forecast text so
    // the mapping runs once per refresh.
    @Synchronized fun forecast(id: String): Forecast? {
        val s = snapshot(id) ?: return null
        val raw = s.forecast ?: return null
        val cached = parsed[id]
        // A refresh stores a new string object, so the result is recomputed once per stored
        // snapshot. A null decode is cached too and is not retried until the raw text changes.
        if (cached != null && cached.first === raw) return cached.second
        val fc = s.forecastOrNull()
        parsed[id] = raw to fc
        return fc
    }

    // Only a pass whose generation is still current may write, and only for a
    // place that is still in the list.
    @Synchronized private fun put(id: String, s: Snapshot, generation: Int = gen(id)) {
        // The default generation is the current one, so putForTest passes that check but still
        // needs the place to be listed.
        if (generation != gen(id) || places[id] == null) return
        snapshots[id] = s
        AtomicFiles.write(file(id), s.encode())
    }

    // Test seam
    fun putForTest(id: String, s: Snapshot) = put(id, s)

    fun isUpdating(id: String): Boolean = synchronized(updating) { updating.containsKey(id) }

    // The slot, or null when a pass already owns the id.
    private fun begin(p: Place): CountDownLatch? = synchronized(updating) {
        // The inline lambda's return leaves begin itself with null.
        if (updating.containsKey(p.id)) return null
        CountDownLatch(1).also { updating[p.id] = it }
    }

    private fun end(p: Place, latch: CountDownLatch) {
        // The slot is removed before listeners hear done=true, so isUpdating already reports false
        // when they react.
        synchronized(updating) { updating.remove(p.id) }
        latch.countDown()
        changed(p.id, true)
        Widgets.refresh(app)
    }

    fun update(p: Place) {
        val latch = begin(p) ?: return
        changed(p.id, false)
        // The finally block guarantees end runs; otherwise a throwing pass would leave its slot
        // claimed and every later update for the place would be ignored.
        runner(Runnable { try { pass(p) } finally { end(p, latch) } })
    }

    // Waits out a running pass instead of starting a second one.
    fun updateNow(p: Place) {
        val latch = begin(p)
        if (latch == null) {
            // Another pass owns this place; wait for it to finish.
            synchronized(updating) { updating[p.id] }?.await(30, TimeUnit.SECONDS)
            return
        }
        changed(p.id, false)
        try { pass(p) } finally { end(p, latch) }
    }

    private fun pass(p: Place) {
        val now = clock()
        // Captured first, so a pass whose place was moved or removed meanwhile
        // cannot write its result. A pass queued before a move holds the old coordinates: it
        // stops here.
        val generation = gen(p.id)
        // A removed place yields null here and the pass continues; put then rejects it because the
        // place is no longer listed.
        places[p.id]?.let { if (it.lat != p.lat || it.lon != p.lon) return }
        val before = snapshot(p.id) ?: Snapshot()
        if (!online()) {
            // Offline keeps the old data and records the failure; alertsFailedAt is stamped only
            // for US places.
            put(p.id, before.copy(
                failedAt = now, offline = true,
                alertsFailedAt = if (p.us) now else before.alertsFailedAt), generation)
            return
        }
        val forecast = try {
            val raw = fetch(OpenMeteo.forecastUrl(p.lat, p.lon), "application/json")
            // Stored only once it parses.
            OpenMeteo.parseForecast(raw)
            before.copy(forecast = raw, forecastAt = now, failedAt = null, offline = false)
        } catch (e: NetError) {
            // A network failure keeps the previous forecast and takes its offline flag from the
            // error.
            before.copy(failedAt = now, offline = e.offline)
        } catch (e: ForecastError) {
            before.copy(failedAt = now, offline = false)
        }
        val air = try {
            val raw = fetch(OpenMeteo.airUrl(p.lat, p.lon), "application/json")
            if (Json.obj(raw)["error"] == true) throw ForecastError("air")
            forecast.copy(air = raw, airAt = now)
        } catch (e: Exception) { forecast }
        val covered = if (!p.us) air else {
            var s = air
            // A gridpoint only moves when the coordinates do, so it is looked
            // up only when due.
            if (Policy.pointsDue(air.coveredAt, now)) try {
                val raw = fetch(Nws.pointsUrl(p.lat, p.lon), "application/geo+json")
                s = s.copy(covered = Nws.parsePoints(raw), coveredAt = now)
            } catch (e: NetError) {
                // 404 means outside NWS coverage.
                if (e.code == 404) s = s.copy(covered = false, coveredAt = now)
            } catch (e: Exception) { /* checked again next poll */ }
            // Only a known false skips alerts; unknown or true coverage still fetches them.
            if (s.covered == false) s
            else try {
                val raw = fetch(Nws.alertsUrl(p.lat, p.lon), "application/geo+json")
                Nws.parseAlerts(raw)
                s.copy(alerts = raw, alertsAt = now)
            } catch (e: Exception) { s.copy(alertsFailedAt = now) }
        }
        // The pass writes once at the end, so listeners never see a half-updated snapshot.
        put(p.id, covered, generation)
    }

    private fun fetch(url: String, accept: String): String {
        val host = URL(url).host
        synchronized(blockedUntil) {
            val until = blockedUntil[host]
            // A blocked host fails fast with a 429 NetError and no network call.
            if (until != null && clock() < until) throw NetError(429, "waiting")
        }
        return try {
            net.get(url, accept)
        } catch (e: NetError) {
            // Only what the provider sent.
            val retry = e.retryAt
            // Only a provider-supplied retry time blocks the host: with retryAt one minute ahead,
            // every fetch to that host throws for the next minute.
            if (retry != null) synchronized(blockedUntil) { blockedUntil[host] = retry }
            throw e
        }
    }

    // Tries each query variant in turn; the first with results wins.
    fun search(q: String): List<OpenMeteo.Found> {
        // Throwing instead of returning an empty list lets callers tell offline apart from no
        // matches.
        if (!online()) throw NetError(0, "offline", true)
        for (url in Search.urls(q)) {
            // A fetch error propagates and ends the loop, so later variants are not tried.
            val hits = OpenMeteo.parseGeocode(fetch(url, "application/json"))
            if (hits.isNotEmpty()) return hits
        }
        return emptyList()
    }

    fun guessTown(): IpApi.Guess? {
        if (!online()) throw NetError(0, "offline", true)
        return IpApi.parse(fetch(IpApi.URL, "application/json"))
    }

    // Refreshes every place whose forecast is due; returns how many.
    fun updateDue(): Int {
        val now = clock()
        // The count includes places whose update call did nothing because a pass was already
        // running.
        val due = places.places.filter { Policy.dueOnOpen(snapshot(it.id)?.forecastAt, now) }
        due.forEach(::update)
        return due.size
    }

    private fun isOnline(): Boolean {
        // Without a ConnectivityManager the device is treated as online; without capabilities for
        // the active network, as offline.
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return true
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // Test seam
    fun resetForTest(ctx: Context) {
        ready = false
        // init reloads because ready was cleared; the directory is then deleted and loaded again,
        // so state starts from empty files and passes run inline.
        init(ctx)
        dir.deleteRecursively()
        load()
        listeners.clear()
        cooldown.clear()
        blockedUntil.clear()
        synchronized(updating) { updating.clear() }
        runner = { it.run() }
    }
}
