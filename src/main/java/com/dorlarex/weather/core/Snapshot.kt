package com.dorlarex.weather.core

/**
 * What we'd last heard for one place. Everything is optional, because
 * sometimes one fetch fails and we'd still like to show the other two.
 *
 * The whole thing serialises to one JSON string. Missing fields decode as null
 * (or false for [offline]).
 */
data class Snapshot(
    val forecast: String? = null,
    val forecastAt: Long? = null,
    val air: String? = null,
    val airAt: Long? = null,
    val alerts: String? = null,
    val alertsAt: Long? = null,
    val covered: Boolean? = null,       // does this place have an alert feed at all
    val coveredAt: Long? = null,
    val failedAt: Long? = null,
    val offline: Boolean = false,
    val alertsFailedAt: Long? = null,
) {
    fun encode(): String = Json.write(
        linkedMapOf(
            "forecast" to forecast,
            "forecastAt" to forecastAt,
            "air" to air,
            "airAt" to airAt,
            "alerts" to alerts,
            "alertsAt" to alertsAt,
            "covered" to covered,
            "coveredAt" to coveredAt,
            "failedAt" to failedAt,
            "offline" to offline,
            "alertsFailedAt" to alertsFailedAt,
        ),
    )

    fun forecastOrNull(): Forecast? = forecast?.let { runCatching { OpenMeteo.parseForecast(it) }.getOrNull() }

    fun airOrNull(now: Long): OpenMeteo.Air? = air?.let { runCatching { OpenMeteo.parseAir(it, now) }.getOrNull() }

    /**
     * Active alerts win whenever any are in effect. "None" needs a saved,
     * parseable alert check within the last hour that is not older than the
     * latest known alert failure; otherwise the state is "not checked".
     */
    fun alertState(place: Place, now: Long): AlertState {
        // Only a known lack of coverage stops here. Unknown coverage (null) still goes on to the
        // saved check.
        if (!place.us || covered == false) return AlertState.Unavailable
        val checkedAt = alertsAt
        val text = alerts
        if (checkedAt == null || text == null) return AlertState.NotChecked(null)
        // Saved text that no longer parses counts as never checked, so no time is reported.
        val all = runCatching { Nws.parseAlerts(text) }.getOrNull()
            ?: return AlertState.NotChecked(null)
        val active = all.filter { it.activeAt(now) }
        // Active alerts are shown however old the check is, and even if a failure came after it.
        if (active.isNotEmpty()) return AlertState.Active(active, checkedAt)

        val latestFailure = alertsFailedAt
        // A failure at the same millisecond as the check still leaves the verdict current.
        val verdictIsCurrent = latestFailure == null || latestFailure <= checkedAt
        // A check stamped later than now, as after a clock change, is not recent. The limit is one
        // hour (3,600,000 ms), so a check 45 minutes old (2,700,000 ms) still counts.
        val recent = now - checkedAt in 0..Policy.ALERTS_FRESH_MS
        if (verdictIsCurrent && recent) return AlertState.None(checkedAt)
        return AlertState.NotChecked(checkedAt)
    }

    companion object {
        fun decode(text: String?): Snapshot? {
            if (text.isNullOrBlank()) return null
            val o = runCatching { Json.obj(text) }.getOrNull() ?: return null
            fun long(k: String): Long? = o.num(k)?.toLong()
            return Snapshot(
                forecast = o.str("forecast"),
                forecastAt = long("forecastAt"),
                air = o.str("air"),
                airAt = long("airAt"),
                alerts = o.str("alerts"),
                alertsAt = long("alertsAt"),
                covered = o["covered"] as? Boolean,
                coveredAt = long("coveredAt"),
                failedAt = long("failedAt"),
                offline = o["offline"] == true,
                alertsFailedAt = long("alertsFailedAt"),
            )
        }
    }
}
