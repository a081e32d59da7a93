/*
 * Network helpers shared by the probes and recorders: the phone's IPv4 LAN as ConnectivityManager
 * reports it (interface, address, prefix, transport), the Wi-Fi radio state, a transport list for
 * reports, IPv4 literal checks and a close that never throws.
 */
package com.brarator.android.fieldtest

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.io.Closeable
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

/** Small network helpers for the field-test kit. */
object Net {

    /** Most unicast targets a sweep of the LAN visits (a /24 at most). */
    private const val MAX_SWEEP = 254

    /**
     * The phone's IPv4 LAN: [iface] with [address]/[prefix] as ConnectivityManager reports it, and
     * the [transport] it runs on ("wifi" or "ethernet").
     */
    class Lan(val iface: String, val address: Inet4Address, val prefix: Int, val transport: String) {
        /** The java.net interface of the same name; null where Android 11+ hides it. */
        val nif: NetworkInterface? get() = runCatching { NetworkInterface.getByName(iface) }.getOrNull()

        /** The directed broadcast address of the subnet. */
        fun broadcast(): InetAddress {
            val host = if (prefix >= 32) 0 else -1 ushr prefix
            return InetAddress.getByAddress(bytes(toInt(address) or host))
        }

        /** Every other host address of the subnet, of our own /24 in a wider one, at most [MAX_SWEEP]. */
        fun sweepTargets(): List<InetAddress> {
            val mine = toInt(address)
            val host = if (prefix >= 31) 0 else -1 ushr maxOf(prefix, 24)
            val base = mine and host.inv()
            val out = ArrayList<InetAddress>()
            for (i in 1 until host) {
                if (out.size >= MAX_SWEEP) break
                val ip = base or i
                if (ip != mine) out.add(InetAddress.getByAddress(bytes(ip)))
            }
            return out
        }
    }

    /** The active Wi-Fi or Ethernet network with an IPv4 address, or null. */
    fun lan(context: Context): Lan? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        for (n in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(n) ?: continue
            val transport = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> continue
            }
            val lp = cm.getLinkProperties(n) ?: continue
            val iface = lp.interfaceName ?: continue
            val link = lp.linkAddresses.firstOrNull { it.address is Inet4Address } ?: continue
            return Lan(iface, link.address as Inet4Address, link.prefixLength, transport)
        }
        return null
    }

    /** Whether the Wi-Fi radio is on; null when it cannot be read. */
    fun wifiEnabled(context: Context): Boolean? =
        runCatching { context.applicationContext.getSystemService(WifiManager::class.java)?.isWifiEnabled }.getOrNull()

    /** The transports of [caps] for a report, e.g. "wifi,vpn"; "none" without capabilities. */
    fun transports(caps: NetworkCapabilities?): String {
        if (caps == null) return "none"
        val names = listOf(
            NetworkCapabilities.TRANSPORT_WIFI to "wifi",
            NetworkCapabilities.TRANSPORT_CELLULAR to "cellular",
            NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet",
            NetworkCapabilities.TRANSPORT_BLUETOOTH to "bluetooth",
            NetworkCapabilities.TRANSPORT_VPN to "vpn",
            NetworkCapabilities.TRANSPORT_WIFI_AWARE to "wifi-aware",
        ).filter { caps.hasTransport(it.first) }.map { it.second }
        return if (names.isEmpty()) "none" else names.joinToString(",")
    }

    /** True for a dotted-quad IPv4 literal ("192.168.1.7"), never a host name. */
    fun isIpv4Literal(s: String?): Boolean {
        val parts = s?.split('.') ?: return false
        return parts.size == 4 && parts.all { p -> p.length in 1..3 && p.all(Char::isDigit) && p.toInt() <= 255 }
    }

    /** The address of an IPv4 literal (see [isIpv4Literal]); no DNS lookup is made. */
    fun v4(literal: String): Inet4Address {
        require(isIpv4Literal(literal)) { "not an IPv4 literal" }
        return InetAddress.getByAddress(literal.split('.').map { it.toInt().toByte() }.toByteArray()) as Inet4Address
    }

    /** Closes [c], ignoring null and any exception. */
    fun closeQuietly(c: Closeable?) {
        runCatching { c?.close() }
    }

    private fun toInt(a: Inet4Address): Int =
        a.address.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xff) }

    private fun bytes(ip: Int): ByteArray =
        byteArrayOf((ip ushr 24).toByte(), (ip ushr 16).toByte(), (ip ushr 8).toByte(), ip.toByte())
}
