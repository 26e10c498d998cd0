package com.dorlarex.weather

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

/**
 * The platform [NetWatch]: follows the default network. Its id is the network's handle, which
 * stays the same for as long as that network exists; usable means validated with internet.
 */
object SystemNetWatch : NetWatch {

    /** The id given when there is no network. Handles are never negative. */
    const val NONE = -1L

    private var cm: ConnectivityManager? = null
    private var callback: ConnectivityManager.NetworkCallback? = null

    override fun start(ctx: Context, onChange: (Long, Boolean) -> Unit) {
        stop()
        val cm = (ctx.applicationContext ?: ctx).getSystemService(ConnectivityManager::class.java)
        this.cm = cm
        if (cm == null) return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = report(network, cm.getNetworkCapabilities(network))
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = report(network, caps)
            // The lost network's own id, not usable: Wake then forgets it, so its return counts as
            // a change.
            override fun onLost(network: Network) = report(network, null)

            private fun report(network: Network, caps: NetworkCapabilities?) {
                // A report queued before stop() is dropped.
                if (callback === this) onChange(network.networkHandle, usable(caps))
            }
        }
        callback = cb
        // The handler brings the reports onto the main thread.
        cm.registerDefaultNetworkCallback(cb, Handler(Looper.getMainLooper()))
    }

    override fun stop() {
        val cb = callback ?: return
        callback = null
        cm?.unregisterNetworkCallback(cb)
    }

    /**
     * The default network now. With no connectivity service known the device is assumed online,
     * as Weather.isOnline does.
     */
    override fun state(): Pair<Long, Boolean> {
        val cm = cm ?: return NONE to true
        val n = cm.activeNetwork ?: return NONE to false
        return n.networkHandle to usable(cm.getNetworkCapabilities(n))
    }

    private fun usable(caps: NetworkCapabilities?) = caps != null &&
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}
