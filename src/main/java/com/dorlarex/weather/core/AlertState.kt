/*
 * Sealed alert outcomes: unavailable, not yet checked, checked with no alerts, or checked with
 * active alerts.
 */
package com.dorlarex.weather.core

sealed class AlertState {
    object Unavailable : AlertState()

    data class NotChecked(val lastAt: Long?) : AlertState()

    data class None(val checkedAt: Long) : AlertState()

    data class Active(val alerts: List<Nws.Alert>, val checkedAt: Long) : AlertState()
}
