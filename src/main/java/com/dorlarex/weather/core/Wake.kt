package com.dorlarex.weather.core

/**
 * Keeps a place whose search waits for a usable network, and decides when that search should run.
 */
class Wake {
    /** A place whose search waits for a usable network. */
    var pending: String? = null
        private set

    private var lastUsable: Long? = null
    private var asked = false

    val waiting: Boolean get() = pending != null

    /**
     * The place on screen changed. Returns the place to search now, or keeps it pending when the search is due
     * but the network is not usable.
     */
    fun shown(placeId: String, due: Boolean, network: Long?, usable: Boolean): String? {
        // A new place always replaces any earlier pending one and its retry flag.
        pending = null
        asked = false
        // Remember the usable network this was shown on, so only a different one counts as a change.
        lastUsable = if (usable && network != null) network else null
        return if (due) { if (usable) placeId else { pending = placeId; null } } else null
    }

    /** The network changed. Returns the waiting place when it should be searched now. */
    fun network(network: Long?, usable: Boolean, due: (String) -> Boolean): String? {
        if (network == null || !usable) {
            // Forgetting the network makes the next usable one count as a change, even if it has
            // the same id.
            if (network == null || network == lastUsable) lastUsable = null
            return null
        }
        val previous = lastUsable
        lastUsable = network
        // A repeat report of the same usable network starts no search.
        if (network == previous) return null
        val id = pending ?: return null
        val wasAsked = asked
        pending = null
        asked = false
        // The place is cleared either way, so a place that is no longer due is dropped rather than
        // kept. After failedOffline it is retried without checking due.
        return if (wasAsked || due(id)) id else null
    }

    /** The search failed offline: keep the place and retry it on the next usable network without asking [due]. */
    fun failedOffline(placeId: String) {
        pending = placeId
        asked = true
    }

    fun clear() {
        pending = null
        asked = false
    }
}
