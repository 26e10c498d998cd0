package com.dorlarex.weather.core

import java.time.OffsetDateTime

/**
 * U.S. government reference layer — weather.gov (NWS): active watches / warnings / advisories.
 * The ([Json]) parsing is shared here; which endpoints to consult and how to reconcile overlapping
 * products is each surface's policy, not the algorithm.
 */
object Nws {
    const val BASE = "https://api.weather.gov"

    /** Official alerts covering a point. */
    fun alertsUrl(lat: Double, lon: Double): String =
        "$BASE/alerts/active?point=${Policy.coord(lat)},${Policy.coord(lon)}"

    /** The /points lookup for [lat],[lon]. */
    fun pointsUrl(lat: Double, lon: Double): String =
        "$BASE/points/${Policy.coord(lat)},${Policy.coord(lon)}"

    /**
     * True when [text] is a usable /points body — carries either the grid id or the forecast url. A
     * bare `{"properties":{}}` is **not**.
     */
    fun parsePoints(text: String): Boolean {
        val root = Json.obj(text)
        val props = root.objOrNull("properties")
        return props?.str("gridId") != null || props?.str("forecast") != null
    }

    /** Structured active alert. */
    data class Alert(
        val id: String,
        val event: String,
        val headline: String,
        val severity: String,
        val effective: Long?,
        val expires: Long?,
        val ends: Long?,
        val description: String,
        val instruction: String,
        val area: String,
        val sender: String,
    ) {
        /** The effective end ([ends], else [expires]) — null when NWS gives neither. */
        val until: Long? get() = ends ?: expires

        /** Active at [now]; no end date ⇒ assumed still active. */
        fun activeAt(now: Long): Boolean = until?.let { now < it } ?: true
    }

    /**
     * List position is the sort rank, most severe first.
     */
    private val SEVERITY = listOf("Extreme", "Severe", "Moderate", "Minor", "Unknown")

    /**
     * Parse an alert body into [Alert]s. Features that aren't objects or lack `properties` are skipped;
     * Cancel messages, status values other than `Actual`, and alerts with no `event` are dropped.
     * `effective` prefers `effective` (else `onset`); dates degrade to null when missing/bad.
     * Duplicate ids are dropped, then the result is sorted by severity.
     */
    fun parseAlerts(text: String): List<Alert> {
        val root = Json.obj(text)
        // A body with no features list throws, while an empty list yields an empty result.
        val features = root.listOrNull("features") ?: throw ForecastError("not an alert list")
        val out = ArrayList<Alert>()
        for (feature in features) {
            val props = (feature as? Map<*, *>)?.let { it as Map<String, Any?> }?.objOrNull("properties") ?: continue
            val status = props.str("status")
            // A missing status is kept; only an explicit non-Actual value is dropped.
            if (status != null && status != "Actual") continue // Test / Exercise / etc. aren't real warnings
            if (props.str("messageType") == "Cancel") continue
            val event = props.str("event") ?: continue
            // An alert without an id uses its event as the id, so two id-less alerts with the same
            // event collapse into one.
            out += Alert(
                id = props.str("id") ?: event,
                event = event,
                headline = props.str("headline") ?: event,
                severity = props.str("severity") ?: "Unknown",
                effective = time(props.str("effective") ?: props.str("onset")),
                expires = time(props.str("expires")),
                ends = time(props.str("ends")),
                description = props.str("description") ?: "",
                instruction = props.str("instruction") ?: "",
                area = props.str("areaDesc") ?: "",
                sender = props.str("senderName") ?: "",
            )
        }
        // distinctBy keeps the first alert for each id, before sorting. sortedBy is stable, so
        // alerts of equal severity keep feed order. A severity not in the list ranks after
        // "Unknown": "Severe" is 1, an unrecognised string is 5.
        return out.distinctBy { it.id }.sortedBy { SEVERITY.indexOf(it.severity).takeIf { i -> i >= 0 } ?: SEVERITY.size }
    }

    /**
     * Needs a timestamp with an offset. A missing or unparsable one becomes null, and a null end
     * makes activeAt report the alert as active.
     */
    private fun time(s: String?): Long? =
        s?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }
}
