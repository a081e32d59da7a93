/*
 * Converts endpoint strings to and from the peer exchange binary list, and screens single
 * endpoints. encode runs each string through parse, drops scoped IPv6 addresses and repeats, and
 * keeps the first 50 before writing tag, address and port records. decode walks those records back
 * into text.
 */
package com.brarator.net

import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Peer exchange's compact endpoint encoding: a 1-byte family tag (4 or 6), <i>n</i> address bytes,
 * then 2 bytes of big-endian port, repeated. Encoding drops scoped IPv6 and duplicate endpoints
 * and caps the set at 50 entries.
 * Parsing is tolerant: it reads what it can and stops cleanly at an unknown tag or any truncation
 * rather than throwing.
 */
object PexWire {
    /** True for a v6 address that is link-local or carries a scope id. */
    fun isScopedV6(address: InetAddress): Boolean =
        address is Inet6Address && (address.isLinkLocalAddress || address.scopeId != 0)

    fun encode(endpoints: Iterable<String>): ByteArray? {
        var addrs: MutableList<InetSocketAddress> = ArrayList()
        for (e in endpoints) {
            val a = parse(e) ?: continue
            // Scoped IPv6 endpoints are not shared.
            if (isScopedV6(a.address)) continue
            // The linear scan keeps first-seen order, and duplicates are matched by raw address
            // bytes and port.
            if (!addrs.any { sameEndpoint(it, a) }) addrs.add(a)
        }
        if (addrs.isEmpty()) return null
        if (addrs.size > 50) addrs = addrs.take(50).toMutableList()

        val buffer = ByteArrayOutputStream()
        for (addr in addrs) {
            val bytes = addr.address.address
            // Only 4- and 16-byte addresses get a record; any other length is skipped with nothing
            // written.
            when (bytes.size) {
                4 -> buffer.write(4)
                16 -> buffer.write(6)
                else -> continue
            }
            buffer.write(bytes, 0, bytes.size)
            // Big-endian: port 8080 (0x1F90) is written as 0x1F, then 0x90.
            buffer.write((addr.port shr 8) and 0xFF)
            buffer.write(addr.port and 0xFF)
        }
        return buffer.toByteArray()
    }

    fun decode(data: ByteArray, max: Int = Int.MAX_VALUE): List<String> {
        val result = ArrayList<String>()
        var i = 0
        // max limits the number of entries returned, not bytes read, and parsing stops once that
        // many are collected.
        while (i < data.size && result.size < max) {
            val family = data[i].toInt() and 0xFF
            i++
            val addrLen = when (family) {
                4 -> 4
                6 -> 16
                else -> return result
            }
            // The check covers the address and both port bytes. A v4 tag followed by only 5 bytes
            // is therefore dropped, and the entries read so far are returned.
            if (i + addrLen + 2 > data.size) return result
            val addrBytes = data.copyOfRange(i, i + addrLen)
            i += addrLen
            val port = ((data[i].toInt() and 0xFF) shl 8) or (data[i + 1].toInt() and 0xFF)
            i += 2
            val ip = if (addrLen == 4) DotNetIp.formatV4(addrBytes) else DotNetIp.formatV6(addrBytes)
            // IPv6 is bracketed so the port colon stays distinct from the address's colons.
            result.add(if (addrLen == 4) "$ip:$port" else "[$ip]:$port")
        }
        return result
    }

    /** Endpoints that are safe to dial: port 1024..65535; IPv4 not 0.x, loopback or multicast and
     *  above; IPv6 not multicast or link-local, global (2000::/3) or unique-local (fc00::/7), and
     *  not special-purpose. */
    fun acceptable(endpoint: InetSocketAddress): Boolean {
        if (endpoint.port !in 1024..65535) return false
        val addr = endpoint.address ?: return false
        val b = addr.address
        return when (addr) {
            is Inet4Address -> {
                val octet = b[0].toInt() and 0xFF
                octet != 0 && octet != 127 && octet < 224
            }
            is Inet6Address -> {
                if (addr.isMulticastAddress || addr.isLinkLocalAddress) return false
                val top = b[0].toInt() and 0xFF
                // The top three bits 001 mark 2000::/3: first bytes 0x2A and 0x3F pass, but 0x40
                // does not.
                val global = (top and 0xE0) == 0x20   // 2000::/3
                val ula = (top and 0xFE) == 0xFC      // fc00::/7
                (global || ula) && !RecallTargets.isSpecialV6(addr)
            }
            else -> false
        }
    }

    /** Parses an endpoint with an optional "udp:" prefix; a missing port becomes the
     *  per-family default. */
    fun parse(endpoint: String): InetSocketAddress? {
        val s = if (endpoint.startsWith("udp:")) endpoint.substring(4) else endpoint
        DotNetIp.tryParseEndpoint(s)?.let {
            // A parsed port of 0 is replaced by the family default: 54346 for IPv6 and 54345 for
            // IPv4.
            if (it.port == 0) return InetSocketAddress(it.address, if (it.address is Inet6Address) Stun.Port6 else Stun.Port4)
            return it
        }
        // Falls back to a bare address after EndpointRegistry.stripScope, then applies the same
        // family default port.
        DotNetIp.tryParse(EndpointRegistry.stripScope(s))?.let { ip ->
            return InetSocketAddress(ip, if (ip is Inet6Address) Stun.Port6 else Stun.Port4)
        }
        return null
    }

    private fun sameEndpoint(a: InetSocketAddress, b: InetSocketAddress): Boolean {
        if (a.port != b.port) return false
        val ea = a.address
        val eb = b.address
        if (ea.address.size != eb.address.size || !ea.address.contentEquals(eb.address)) return false
        // Equal IPv6 bytes still count as different endpoints when their scope ids differ.
        return ea !is Inet6Address || eb !is Inet6Address || ea.scopeId == eb.scopeId
    }
}
