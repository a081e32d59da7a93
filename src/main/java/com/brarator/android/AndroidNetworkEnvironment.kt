/*
 * Lists the device's network adapters and pins datagram sockets to a chosen network for
 * NetworkEnvironment. adapters() first walks ConnectivityManager's networks and skips VPNs, then
 * scans java.net interfaces to add Wi-Fi Direct ones not already listed. One shared `named` set
 * keeps each interface name to a single entry across both passes. bindToNetworkOf matches a local
 * address against each network's link addresses. Each lookup is wrapped in its own try, so a
 * failure yields fewer results instead of an exception.
 */
package com.brarator.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.brarator.net.NetworkEnvironment
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.nio.channels.DatagramChannel

class AndroidNetworkEnvironment(context: Context) : NetworkEnvironment {
    private val connectivity = context.applicationContext
        .getSystemService(ConnectivityManager::class.java)

    override fun adapters(): List<NetworkEnvironment.Adapter> {
        val result = ArrayList<NetworkEnvironment.Adapter>()
        val named = HashSet<String>()

        // If the network list cannot be read, the method returns an empty list and the Wi-Fi
        // Direct pass is skipped as well.
        val nets = try { connectivity.allNetworks } catch (_: Exception) { return result }
        for (network in nets) {
            try {
                val link = connectivity.getLinkProperties(network) ?: continue
                val name = link.interfaceName ?: continue
                // The first network with a given interface name wins. The name is recorded before
                // the VPN check, so a skipped VPN interface's name still counts as seen in both
                // passes.
                if (!named.add(name)) continue
                val caps = connectivity.getNetworkCapabilities(network)
                if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) continue
                val addresses = link.linkAddresses.map {
                    // Android's address flags are carried over here, while the Wi-Fi Direct pass
                    // builds addresses without flags.
                    NetworkEnvironment.Address(it.address, it.prefixLength, it.flags)
                }
                // The interface is looked up by name; null if that fails.
                val nif = runCatching { NetworkInterface.getByName(name) }.getOrNull()
                result += NetworkEnvironment.Adapter(name, true, false, addresses, nif)
            } catch (_: Exception) {
                // A single network that cannot be described must not take the
                // others down with it.
            }
        }

        // Adds Wi-Fi Direct interfaces not already listed.
        addWifiDirect(result, named)
        return result
    }

    // Binds the channel to the network whose link carries the local address.
    override fun bindToNetworkOf(channel: DatagramChannel, local: InetAddress) {
        // The first network whose link holds the address is used and the search stops. If nothing
        // matches, or the list cannot be read, the channel is left unbound, and a bindSocket
        // failure is swallowed.
        for (net in runCatching { connectivity.allNetworks }.getOrNull() ?: return) {
            val link = runCatching { connectivity.getLinkProperties(net) }.getOrNull() ?: continue
            if (link.linkAddresses.any { it.address == local }) {
                runCatching { net.bindSocket(channel.socket()) }
                return
            }
        }
    }

    private fun addWifiDirect(result: MutableList<NetworkEnvironment.Adapter>, named: MutableSet<String>) {
        val interfaces = try {
            java.util.Collections.list(NetworkInterface.getNetworkInterfaces() ?: return)
        } catch (_: Exception) { return }

        for (nif in interfaces) {
            try {
                val name = nif.name ?: continue
                // Only interfaces whose names pass isWifiDirect and were not listed by the first
                // pass go further.
                if (!isWifiDirect(name) || named.contains(name)) continue
                if (!nif.isUp || nif.isLoopback) continue
                val addresses = nif.interfaceAddresses
                    .filter { it.address != null && keep(it.address!!) }
                    .map { NetworkEnvironment.Address(it.address, it.networkPrefixLength.toInt()) }
                // An interface whose filtered addresses are all IPv6 is skipped, so at least one
                // IPv4 address is required.
                if (addresses.none { it.address is Inet4Address }) continue
                // Adding the name here stops a repeated interface entry from being listed twice.
                named.add(name)
                result += NetworkEnvironment.Adapter(name, true, false, addresses, nif)
            } catch (_: Exception) {
                // A single adapter that cannot be described must not take the
                // others down with it.
            }
        }
    }

    companion object {
        fun isWifiDirect(name: String) = name.startsWith("p2p")

        /**
         * IPv4 addresses are kept unless they are loopback or wildcard. IPv6 addresses are kept
         * when they are link-local or when the first byte ANDed with 0xfe gives 0xfc: a first byte
         * of 0xfd gives 0xfc and is kept, while 0x20 gives 0x20 and is dropped. Any other address
         * type is rejected.
         */
        fun keep(address: InetAddress): Boolean = when (address) {
            is Inet4Address -> !address.isLoopbackAddress && !address.isAnyLocalAddress
            is Inet6Address -> address.isLinkLocalAddress ||
                (address.address[0].toInt() and 0xfe) == 0xfc
            else -> false
        }
    }
}
