package com.dorlarex.weather

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import com.dorlarex.weather.core.map.Mvt
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * OpenFreeMap vector tiles. The tile URL template is read from the
 * planet TileJSON; a fixed fallback covers that fetch failing.
 */
public object MapTiles {
    private const val INDEX = "https://tiles.openfreemap.org/planet"
    private const val FALLBACK =
        "https://tiles.openfreemap.org/planet/20261115_080022_pt/{z}/{x}/{y}.pbf"

    /** The highest tile zoom. */
    public const val MAX_ZOOM: Int = 14

    /** Cached tiles older than this are fetched again, and trimmed from disk. */
    private const val KEEP_MS = 30L * 24 * 60 * 60 * 1000

    /**
     * This is read and set on pool threads. Two threads may both fetch the index, and either
     * result is fine.
     */
    @Volatile private var template: String? = null

    /** Given a URL, its raw bytes. */
    public var fetch: (String) -> ByteArray = { Http.bytes(it, "application/vnd.mapbox-vector-tile") }

    // Three fetch threads of its own.
    private val pool = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())
    private val mem = LruCache<String, Map<String, Mvt.Layer>>(24)
    private val pending = HashMap<String, MutableList<() -> Unit>>()
    private val failed = HashMap<String, Long>()

    /**
     * The tile if we have it now, else null and `ready` fires once it
     * has landed — duplicate requests for one tile are folded, and a
     * recent failure is not retried.
     */
    public fun get(ctx: Context, z: Int, x: Int, y: Int, ready: () -> Unit): Map<String, Mvt.Layer>? {
        val key = "$z-$x-$y"
        // A memory hit skips the lock. The cache holds up to 24 decoded tiles.
        mem.get(key)?.let { return it }
        synchronized(pending) {
            // A second request for a tile already in flight joins the waiters instead of fetching
            // again.
            pending[key]?.let { it.add(ready); return null }
            // Nothing in hand, nothing arriving: one try per minute.
            failed[key]?.let { if (System.currentTimeMillis() - it < 60_000) return null }
            pending[key] = mutableListOf(ready)
        }
        val dir = File(ctx.cacheDir, "maptiles")
        pool.execute {
            val tile = runCatching {
                val file = File(dir, "$key.pbf")
                // A disk copy younger than 30 days is used without the network.
                val bytes = if (file.exists() && System.currentTimeMillis() - file.lastModified() < KEEP_MS) {
                    file.readBytes()
                } else {
                    val fresh = fetch(url(z, x, y))
                    dir.mkdirs()
                    val tmp = File(dir, "$key.tmp")
                    // Writing to a temporary file and then renaming it keeps a partly written .pbf
                    // from being read as a tile.
                    tmp.writeBytes(fresh); tmp.renameTo(file)
                    trim(dir)
                    fresh
                }
                Mvt.read(bytes)
            }.getOrNull()
            tile?.let { mem.put(key, it) }
            val waiters = synchronized(pending) {
                // On failure the time is recorded and the waiters are dropped without being
                // called.
                if (tile == null) failed[key] = System.currentTimeMillis()
                pending.remove(key).orEmpty()
            }
            // Waiters run on the main thread, and only when the tile decoded.
            if (tile != null) main.post { waiters.forEach { it() } }
        }
        return null
    }

    private fun url(z: Int, x: Int, y: Int): String {
        val t = template ?: runCatching {
            val json = JSONObject(fetch(INDEX).toString(Charsets.UTF_8))
            val found = json.getJSONArray("tiles").getString(0)
            // Only a template on the same host is accepted.
            if (found.startsWith("https://tiles.openfreemap.org/")) found else null
        }.getOrNull()
            ?.also { template = it }
            ?: FALLBACK
        return t.replace("{z}", "$z").replace("{x}", "$x").replace("{y}", "$y")
    }

    // The disk cache's size cap.
    private const val CAP = 40L * 1024 * 1024

    private fun trim(dir: File) {
        // Files are sorted oldest first, so deletion starts with the stalest tiles.
        val files = dir.listFiles()?.sortedBy { it.lastModified() } ?: return
        var size = files.sumOf { it.length() }
        val now = System.currentTimeMillis()
        for (f in files) {
            // Trimming stops at the first file that is both fresh and under the cap. For example,
            // with 45 MiB of fresh tiles, the oldest are deleted until at most 40 MiB remain.
            if (now - f.lastModified() <= KEEP_MS && size <= CAP) break
            size -= f.length(); f.delete()
        }
    }
}
