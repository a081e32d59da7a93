/*
 * Lists the machine's network interfaces for the NetworkEnvironment contract. Each interface
 * becomes an Adapter with its name, loopback flag, addresses with prefix lengths, and an
 * operational-up flag. Multicast acquisition and channel binding simply defer to the interface's
 * default implementations.
 */
package com.brarator.net

import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface
import java.nio.channels.DatagramChannel

/**
 * Network adapters as seen by the JVM, with the interface's operational
 * state read from the kernel on Linux.
 */
class JvmNetworkEnvironment : NetworkEnvironment {
    override fun acquireMulticast(): AutoCloseable? = super.acquireMulticast()

    override fun bindToNetworkOf(channel: DatagramChannel, local: InetAddress) {
        super.bindToNetworkOf(channel, local)
    }

    override fun adapters(): List<NetworkEnvironment.Adapter> {
        val all = try {
            NetworkInterface.getNetworkInterfaces()?.asSequence()?.toList() ?: emptyList()
        } catch (_: Exception) { return emptyList() }
        return all.mapNotNull { nif ->
            try {
                NetworkEnvironment.Adapter(
                    name = nif.name,
                    isUp = operationalUp(nif),
                    isLoopback = nif.isLoopback,
                    addresses = nif.interfaceAddresses.mapNotNull { ia ->
                        val addr = ia.address ?: return@mapNotNull null
                        // The prefix length is the CIDR length, for example 64 for a typical IPv6
                        // address.
                        NetworkEnvironment.Address(addr, ia.networkPrefixLength.toInt())
                    },
                    networkInterface = nif,
                )
            } catch (_: Exception) {
                null
            }
        }
    }

    /** On Linux reads the kernel's operstate; elsewhere uses `isUp`. */
    private fun operationalUp(nif: NetworkInterface): Boolean {
        if (!isLinux) return nif.isUp
        return try {
            // Only the exact text "up" counts. States such as "unknown" or "dormant", or an
            // unreadable file, are treated as down.
            File("/sys/class/net/${nif.name}/operstate").readText().trim() == "up"
        } catch (_: Exception) {
            false
        }
    }
}
