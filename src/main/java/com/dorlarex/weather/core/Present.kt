package com.dorlarex.weather.core

import java.time.ZoneId

/** Turns a saved forecast into what the row shows. Pure; the app injects the clock. */
object Present {

    enum class Kind { CURRENT, OLDER, ESTIMATE, TOO_OLD, NO_HOUR, ENDED, NONE }

    data class Headline(val kind: Kind, val conditions: Freshness.Conditions?, val savedAt: Long?, val fromHour: Boolean) {
        val temp: Double? get() = conditions?.temp
        val hasNumber: Boolean get() = conditions?.temp != null
        val estimate: Boolean get() = kind == Kind.ESTIMATE
    }

    /** Up to 3 days old a saved forecast still yields the hour's number (ESTIMATE);
     *  beyond that it is TOO_OLD and shows no number. */
    const val ESTIMATE_MS = 3 * 24 * 3_600_000L

    /** Picks the headline for a saved forecast at [now], by its age and whether it has ended. */
    fun of(f: Forecast?, savedAt: Long?, now: Long): Headline {
        if (f == null || savedAt == null) return Headline(Kind.NONE, null, savedAt, false)
        // Checked before age, so an ended forecast reads ENDED however recently it was saved.
        if (f.end <= now) return Headline(Kind.ENDED, null, savedAt, false)
        // A savedAt later than now counts as zero elapsed, so it is treated as just saved.
        val elapsed = maxOf(0L, now - savedAt)
        // Kept only when it carries a temperature; both the ESTIMATE branch and the under-1-day
        // fallback use it.
        val hour = f.hourAt(now)?.takeIf { it.temp != null }
        if (elapsed > ESTIMATE_MS)      // this much elapsed: no estimate
            return Headline(Kind.TOO_OLD, null, savedAt, false)
        if (elapsed > Freshness.STALE_MS) {    // over 1 day, up to 3 days: show the saved hour
            return if (hour != null) Headline(Kind.ESTIMATE, Freshness.ofHour(hour), savedAt, true)
            else Headline(Kind.NO_HOUR, null, savedAt, false)
        }
        // So CURRENT covers 0 to 6 h and OLDER 6 h to 1 day; exactly 6 h is still CURRENT.
        val kind = if (elapsed > Freshness.OLDER_MS) Kind.OLDER else Kind.CURRENT   // over 6 hours
        // Under 1 day current conditions win; the saved hour's number is only the fallback.
        Freshness.current(f, now)?.let { return Headline(kind, it, savedAt, false) }
        return if (hour != null) Headline(kind, Freshness.ofHour(hour), savedAt, true)
        else Headline(Kind.NO_HOUR, null, savedAt, false)
    }

    /** "Forecast for <saved hour>" — only when the row uses a saved hour's number. */
    fun forLabel(h: Headline, zone: ZoneId): String? =
        if (h.fromHour) h.conditions?.let { "Forecast for " + Times.hour(it.validAt, zone) } else null

    /** The saved time, in the device's zone. */
    fun savedLabel(h: Headline, deviceZone: ZoneId, now: Long): String? =
        h.savedAt?.let { "Saved " + Times.stamp(it, deviceZone, now) }

    /** The row's center when there is no number. */
    fun noNumber(h: Headline, now: Long): String = when (h.kind) {
        Kind.ENDED -> "Forecast has ended"
        // A null savedAt gives 0 ms, which ageWords still reports as 3 days.
        Kind.TOO_OLD -> "Saved forecast is ${ageWords(now - (h.savedAt ?: now))} old"
        Kind.NO_HOUR -> "No temperature for this hour"
        Kind.NONE -> "No forecast saved yet"
        else -> if (h.hasNumber) "" else "No temperature for this hour"
    }

    /**
     * Whole days, rounded down and never below 3, since TOO_OLD starts just past 3 days: 4.9 days
     * reads "4 days".
     */
    fun ageWords(ms: Long): String = "${maxOf(3L, ms / 86_400_000L)} days"

    /** The plain status line. Empty when the stamp alone says it.
     *  [stampShown]: the row already carries the "As of …" stamp, so never repeat it. */
    fun status(
        s: Snapshot?, now: Long, deviceZone: ZoneId,
        updating: Boolean, waiting: Boolean, stampShown: Boolean, attemptAt: Long?,
    ): String {
        // An update in progress overrides every failure and waiting message.
        if (updating) return "Updating"
        val t = s?.forecastAt
        val f = s?.failedAt
        // A failure counts only if it came at or after the latest attempt and is strictly newer
        // than the saved forecast.
        val failedNow = f != null && attemptAt != null && f >= attemptAt && (t == null || f > t)
        val offline = s?.offline == true
        val at = t?.let { Times.stamp(it, deviceZone, now) }

        if (t == null) {
            return when {
                failedNow && offline -> "No internet. No forecast saved yet."
                failedNow -> "Update failed. No forecast saved yet."
                waiting -> "Waiting for Wi-Fi"
                else -> "No forecast saved yet."
            }
        }
        if (stampShown) {                                  // stamp above carries when; say why
            return when {
                failedNow && offline -> "No internet"
                failedNow -> "Update failed"
                waiting -> "Waiting for Wi-Fi"
                else -> ""
            }
        }
        return when {
            failedNow && offline -> "No internet. Showing the forecast from $at."
            failedNow -> "Update failed. Showing the forecast from $at."
            waiting -> "Waiting for Wi-Fi. Showing the forecast from $at."
            Freshness.age(t, now) != Freshness.Age.FRESH -> "Older forecast, from $at."
            else -> "As of $at"
        }
    }

    /** Alert line for the expanded detail; null when there is nothing to say. */
    fun alertLine(a: AlertState?, deviceZone: ZoneId, now: Long): String? = when (a) {
        is AlertState.Active -> if (now - a.checkedAt > Policy.ALERTS_FRESH_MS)
            "Alerts last checked ${Times.stamp(a.checkedAt, deviceZone, now)}" else null
        is AlertState.NotChecked -> a.lastAt?.let { "Alerts not checked since ${Times.stamp(it, deviceZone, now)}" }
            ?: "Alerts not checked yet"
        else -> null
    }

    /** The compact row state under the name: one line that never repeats a number
     *  already shown. The degradation reason lives in [status]. */
    fun rowState(h: Headline, deviceZone: ZoneId, now: Long): String = when (h.kind) {
        Kind.ENDED -> "Forecast ended"
        Kind.TOO_OLD -> "Saved ${ageWords(now - (h.savedAt ?: now))} ago"
        Kind.NO_HOUR -> "No temperature now"
        Kind.NONE -> "No saved forecast"
        Kind.CURRENT -> h.savedAt?.let { "As of " + Times.stamp(it, deviceZone, now) } ?: "Now"
        Kind.OLDER, Kind.ESTIMATE -> savedLabel(h, deviceZone, now) ?: "Saved forecast"
    }
}
