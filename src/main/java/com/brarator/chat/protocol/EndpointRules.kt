package com.brarator.chat.protocol

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

/** Rules for keeping lists of IP endpoints. */
object EndpointRules {
    const val MAX = 25

    /** Public IPv4 only: loopback, link-local, RFC1918, wildcard, multicast and CGNAT are rejected. */
    fun isPublicV4(ip: String): Boolean {
        // getByName on a hostname may do a DNS lookup. Unparseable input counts as not public.
        val a = try { InetAddress.getByName(ip) } catch (_: Exception) { return false }
        if (a !is Inet4Address) return false
        if (a.isLoopbackAddress || a.isLinkLocalAddress || a.isSiteLocalAddress ||
            a.isAnyLocalAddress || a.isMulticastAddress) return false
        val o = a.address
        // Bytes are signed, so they are masked to 0..255 before comparing.
        val x0 = o[0].toInt() and 0xff
        val x1 = o[1].toInt() and 0xff
        if (x0 == 100 && x1 in 64..127) return false // 100.64.0.0/10 CGNAT
        return true
    }

    /** Usable IPv6: not loopback, link-local, wildcard or multicast. */
    fun isUsableV6(ip: String): Boolean {
        val a = try { InetAddress.getByName(ip) } catch (_: Exception) { return false }
        if (a !is Inet6Address) return false
        if (a.isLoopbackAddress || a.isLinkLocalAddress || a.isAnyLocalAddress ||
            a.isMulticastAddress) return false
        return true
    }

    /** A public v4 endpoint: LIFO newest-first, dedupe, cap 25. */
    fun pushV4(q: MutableList<Endpoint4>, ep: Endpoint4) {
        if (!isPublicV4(ep.ip)) return
        // Removing before inserting moves a repeat to the front, so the list holds no duplicates.
        q.removeAll { it == ep }; q.add(0, ep)
        // The oldest entries at the tail are dropped until at most 25 remain.
        while (q.size > MAX) q.removeAt(q.size - 1)
    }

    /** Same for IPv6 (normalized text), LIFO + dedupe + cap 25. */
    fun pushV6(q: MutableList<String>, ip: String) {
        if (!isUsableV6(ip)) return
        // Different spellings of one address become a single text form, so dedupe matches them.
        val norm = try { InetAddress.getByName(ip).hostAddress!! } catch (_: Exception) { return }
        q.removeAll { it == norm }; q.add(0, norm)
        while (q.size > MAX) q.removeAt(q.size - 1)
    }
}
