/*
 * Tracks the device's network state on behalf of a NodeHost. Once attached, connectivity callbacks
 * and Wi-Fi Direct connection broadcasts both lead to changed(), which refreshes the metered flag
 * in ConnectionSettings and tells the host's UDP layer and the host itself that the network moved.
 * Wi-Fi Direct broadcasts are handed to a single daemon thread, so that work runs off the
 * receiver. attach must run before events can reach the host. detach unregisters both listeners,
 * drops the multicast lock, clears the host and shuts the executor down, so any later event only
 * updates the metered flag.
 */
package com.brarator.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import com.brarator.app.NodeHost
import com.brarator.net.ConnectionSettings
import java.util.concurrent.Executors

class AndroidNetwork(context: Context) {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    private val wifi = context.applicationContext
        .getSystemService(WifiManager::class.java)
    /**
     * Because the lock is not reference-counted, one release undoes any number of acquires, and
     * the isHeld checks in holdMulticast and releaseMulticast make repeated calls no-ops.
     */
    private val multicast = wifi.createMulticastLock("brarator-discovery")
        .apply { setReferenceCounted(false) }

    private val appContext = context.applicationContext
    /**
     * Marked volatile because attach and detach write it while system callback threads and the
     * rescan thread read it.
     */
    @Volatile private var host: NodeHost? = null
    /**
     * Records whether registerReceiver returned normally, so detach unregisters only a receiver
     * that was registered.
     */
    @Volatile private var wifiDirectRegistered = false
    private val rescans = Executors.newSingleThreadExecutor { r ->
        Thread(r, "net-rescan").apply { isDaemon = true }
    }

    // Link changes trigger a rescan; capability changes only update the metered state.
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = changed()
        override fun onLost(network: Network) = changed()
        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) = changed()
        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) = noteMetered()
    }

    fun attach(host: NodeHost) {
        this.host = host
        // Sets the metered flag at once, so it is correct before the first callback arrives.
        noteMetered()

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        // Registration failures are ignored.
        runCatching { connectivity.registerNetworkCallback(request, callback) }

        runCatching {
            androidx.core.content.ContextCompat.registerReceiver(
                appContext,
                wifiDirect,
                IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION),
                androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            // Reached only when registerReceiver did not throw.
            wifiDirectRegistered = true
        }
    }

    fun detach() {
        runCatching { connectivity.unregisterNetworkCallback(callback) }
        if (wifiDirectRegistered) {
            // A failure to unregister must not prevent the teardown below.
            runCatching { appContext.unregisterReceiver(wifiDirect) }
            wifiDirectRegistered = false
        }
        releaseMulticast()
        // With the host cleared, changed() stops forwarding to the UDP layer and the host.
        host = null
        // After shutdown, execute in onReceive throws RejectedExecutionException, and its
        // runCatching absorbs it.
        rescans.shutdown()
    }

    fun holdMulticast() {
        if (!multicast.isHeld) multicast.acquire()
    }

    fun releaseMulticast() {
        if (multicast.isHeld) multicast.release()
    }

    // True when the active network is Wi-Fi or Ethernet.
    fun onLan(): Boolean {
        val caps = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
            ?: return false
        // Any other transport, or capabilities that cannot be found, gives false.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    // Reports the active network as metered; defaults to false on error.
    private fun noteMetered() {
        val metered = runCatching {
            val active = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
            // Cellular counts as metered whatever the system flag says.
            connectivity.isActiveNetworkMetered ||
                (active?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true)
        }.getOrDefault(false)
        // This writes the result to a process-wide setting, so the last network event decides the
        // value.
        ConnectionSettings.systemMetered = metered
    }

    private fun changed() {
        noteMetered()
        // The host is null before attach and after detach, and in that case only the metered flag
        // changes.
        host?.let {
            // The UDP layer is told first, then the host is nudged.
            it.udp.onNetworkChanged()
            it.nudge()
        }
    }

    private val wifiDirect = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Rescan on the background executor, off the broadcast thread.
            runCatching { rescans.execute { runCatching { changed() } } }
        }
    }
}
