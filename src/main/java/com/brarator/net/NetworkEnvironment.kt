/*
 * Abstracts interface enumeration so callers work with plain snapshots of adapters and their
 * prefixed addresses. Optional hooks cover holding multicast reception open and binding a socket
 * to an address's network, and both do nothing by default.
 */
package com.brarator.net

import java.net.InetAddress
import java.net.NetworkInterface
import java.nio.channels.DatagramChannel

/**
 * Read-only view of the host's network interfaces.
 */
interface NetworkEnvironment {

    /** A snapshot of the current interfaces and their addresses. */
    fun adapters(): List<Adapter>

    /**
     * isUp and isLoopback are stored values rather than re-read from networkInterface, so they
     * describe the host at the moment the snapshot was taken.
     */
    class Adapter(
        val name: String,
        val isUp: Boolean,
        val isLoopback: Boolean,
        val addresses: List<Address>,
        /** Null where there is no real interface behind the snapshot. */
        val networkInterface: NetworkInterface?,
    )

    class Address(
        val address: InetAddress,
        val prefixLength: Int,
        /** OS address flags, or -1 when unknown. */
        val flags: Int = -1,
    )

    /** A handle kept open while multicast reception is needed. Null by default. */
    fun acquireMulticast(): AutoCloseable? = null

    /** Binds [channel] to the network that owns [local]. A no-op by default. */
    fun bindToNetworkOf(channel: DatagramChannel, local: InetAddress) {}
}
