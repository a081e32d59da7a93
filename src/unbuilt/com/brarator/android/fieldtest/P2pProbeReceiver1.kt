/*
 * Turns Wi-Fi Direct broadcasts into one-line text entries on a P2pProbe.Timeline, covering state
 * changes, this device's status, and connection changes with their info and group. Other actions
 * and null intents add nothing. Any exception while reading extras is swallowed, so a malformed
 * broadcast cannot crash the receiver.
 */
package com.brarator.android.fieldtest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.NetworkInfo
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager

private class P2pProbeReceiver1(private val timeline: P2pProbe.Timeline) : BroadcastReceiver() {
    override fun onReceive(c: Context?, i: Intent?) {
        if (i == null) return
        try {
            when (i.action) {
                WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                    // A missing state extra gives -1, which is reported as disabled.
                    val on = i.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) ==
                        WifiP2pManager.WIFI_P2P_STATE_ENABLED
                    timeline.add("STATE_CHANGED ${if (on) "enabled" else "disabled"}")
                }

                WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
                    // A missing device extra shows its status as "?".
                    val dev = i.getParcelableExtra<WifiP2pDevice>(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)
                    timeline.add(
                        "THIS_DEVICE_CHANGED status=${dev?.let { P2pProbe.status(it.status) } ?: "?"}",
                    )
                }

                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                    val info = i.getParcelableExtra<WifiP2pInfo>(WifiP2pManager.EXTRA_WIFI_P2P_INFO)
                    val net = i.getParcelableExtra<NetworkInfo>(WifiP2pManager.EXTRA_NETWORK_INFO)
                    val group = i.getParcelableExtra<WifiP2pGroup>(WifiP2pManager.EXTRA_WIFI_P2P_GROUP)
                    // connected and detailed print as null when the network info extra is absent.
                    val connected = net?.isConnected
                    val detailed = net?.detailedState
                    timeline.add(
                        "CONNECTION_CHANGED connected=$connected ($detailed) " +
                            "${P2pProbe.describeInfo(info)}; ${P2pProbe.describeGroup(group)}",
                    )
                }
            }
        } catch (_: Exception) {
        }
    }
}
