package com.dorlarex.weather

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.dorlarex.weather.stubs.Servers
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Points a run or test under Robolectric at the stand-ins in stubs/, and sets its network. */
object StandIns {
    /**
     * Weather.net and MapTiles.fetch answer from [Servers], whose clock follows Weather.clock, and
     * the device's default network has a validated internet connection.
     */
    fun use(app: Context) {
        Weather.net = Servers
        MapTiles.fetch = Servers::bytes
        Servers.clock = { Weather.clock() }
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Brings the default network back after offline(); its callbacks hear onAvailable.
        if (cm.activeNetwork == null) shadowOf(cm).setDefaultNetworkActive(true)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Registered callbacks hear onCapabilitiesChanged once the main looper runs.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Takes the default network away: Weather reads offline and callbacks hear onLost. */
    fun offline(app: Context) {
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setDefaultNetworkActive(false)
    }
}
