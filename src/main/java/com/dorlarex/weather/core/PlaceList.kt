package com.dorlarex.weather.core

/**
 * The configured places and which one is the default.
 *
 * `here`, when present, is always first — it is the location this device is standing in — and cannot be
 * reordered. The rest are in the user's order. Every mutation returns a new list rather than editing in place.
 */
data class PlaceList(
    val places: List<Place> = emptyList(),
    val defaultId: String? = null,
) {
    /** The default place, falling back to the first so there always is one when anything is configured. */
    val default: Place? get() = places.firstOrNull { it.id == defaultId } ?: places.firstOrNull()

    val here: Place? get() = places.firstOrNull { it.here }
    fun isEmpty(): Boolean = places.isEmpty()
    operator fun get(id: String?): Place? = places.firstOrNull { it.id == id }

    enum class Added { ADDED, ALREADY_THERE, FULL }

    /**
     * Add a place (deduplicated by id). The first place added to a list without a default becomes the default.
     *
     * A duplicate is checked before the size limit.
     */
    fun add(p: Place): Pair<PlaceList, Added> = when {
        places.any { it.id == p.id } -> this to Added.ALREADY_THERE
        // Unlike setHere, this count includes the here place.
        places.size >= Policy.MAX_PLACES -> this to Added.FULL
        else -> copy(places = places + p, defaultId = defaultId ?: p.id) to Added.ADDED
    }

    /**
     * Put a fresh device location at the top. "Here" never counts against the places you added, so it fails
     * only if those are already full.
     */
    fun setHere(p: Place): Pair<PlaceList, Added> {
        val others = places.filterNot { it.here }
        return if (others.size >= Policy.MAX_PLACES) this to Added.FULL
        else {
            val stamped = p.copy(id = Place.HERE_ID, here = true)
            copy(places = listOf(stamped) + others, defaultId = defaultId ?: stamped.id) to Added.ADDED
        }
    }

    fun makeDefault(id: String): PlaceList =
        if (get(id) == null) this else copy(defaultId = id)

    fun moveUp(id: String): PlaceList = move(id, -1)
    fun moveDown(id: String): PlaceList = move(id, +1)

    /** True when a place can move in that direction. */
    fun canMoveUp(id: String): Boolean = move(id, -1) != this
    /**
     * Relies on move returning this unchanged when blocked; the comparison is data class equality.
     */
    fun canMoveDown(id: String): Boolean = move(id, +1) != this

    private fun move(id: String, delta: Int): PlaceList {
        val from = places.indexOfFirst { it.id == id }
        if (from < 0 || places[from].here) return this
        val to = from + delta
        // Nothing may swap into the slot held by here, so it stays first.
        if (to !in places.indices || places[to].here) return this
        val reordered = places.toMutableList()
        // Swap via also: the right side reads reordered[to] before also overwrites it with the old
        // from value.
        reordered[from] = reordered[to].also { reordered[to] = reordered[from] }
        return copy(places = reordered)
    }

    /**
     * The default follows only when it was the one removed or is no longer present; it then becomes the first
     * remaining place, if any.
     */
    fun remove(id: String): PlaceList {
        val remaining = places.filterNot { it.id == id }
        // Keep the old default if it survives; otherwise take the first remaining place, or null
        // when none remain.
        val replacement = defaultId?.takeIf { it != id && remaining.any { p -> p.id == defaultId } }
            ?: remaining.firstOrNull()?.id
        return PlaceList(remaining, replacement)
    }

    /**
     * The place this widget renders. A null `placeId` follows the default.
     */
    fun resolve(b: WidgetBinding): Place? = b.placeId.let { if (it == null) default else get(it) }

    /**
     * The bindings left without a place once [id] is removed. These are the ones worth warning about.
     */
    fun affected(id: String, bindings: Collection<WidgetBinding>): List<WidgetBinding> {
        val after = remove(id)
        // A binding that follows the default loses its place only when nothing remains, since
        // remove promotes the first remaining place.
        return bindings.filter { b ->
            b.placeId == id ||
                (b.placeId == null && resolve(b)?.id == id && after.resolve(b) == null)
        }
    }

    // ---- persistence --------------------------------------------------------------------------------

    fun encode(): String = Json.write(
        linkedMapOf(
            "default" to defaultId,
            "places" to places.map { it.toMap() },
        ),
    )

    companion object {
        fun decode(text: String?): PlaceList {
            if (text.isNullOrBlank()) return PlaceList()
            // Unparsable text yields an empty list rather than an error.
            val root = runCatching { Json.obj(text) }.getOrNull() ?: return PlaceList()
            // Non-object entries and places missing required fields are dropped; the first of each
            // id wins, capped at 10.
            val decoded = root.listOrNull("places").orEmpty()
                .mapNotNull { (it as? Map<String, Any?>)?.let(Place::fromMap) }
                .distinctBy { it.id }
                .take(Policy.MAX_PLACES)
            // `here` is pinned first; at most one is kept.
            val ordered = decoded.filter { it.here }.take(1) + decoded.filterNot { it.here }
            // A stored default naming no decoded place falls back to the first.
            val def = root.str("default")?.takeIf { d -> ordered.any { it.id == d } }
                ?: ordered.firstOrNull()?.id
            return PlaceList(ordered, def)
        }

        fun encodeBindings(b: Collection<WidgetBinding>): String =
            Json.write(b.map { linkedMapOf("w" to it.widgetId, "p" to it.placeId) })

        fun decodeBindings(text: String?): List<WidgetBinding> {
            if (text.isNullOrBlank()) return emptyList()
            val items = runCatching { Json.parse(text) }.getOrNull() as? List<*> ?: return emptyList()
            return items.mapNotNull { item ->
                val m = item as? Map<String, Any?> ?: return@mapNotNull null
                // Entries without a numeric w are dropped; the first binding per widget id is
                // kept.
                val w = m.num("w")?.toInt() ?: return@mapNotNull null
                WidgetBinding(w, m.str("p"))
            }.distinctBy { it.widgetId }
        }
    }
}
