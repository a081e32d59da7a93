package com.brarator.web

import java.net.InetAddress

/**
 * IP address policy for server-side resource fetches. Only publicly routable unicast addresses
 * are allowed; everything else (loopback/private/link-local/ULA/documentation/multicast/
 * reserved/benchmarking ranges, unspecified, broadcast, and Teredo) is rejected.
 * IPv4-compatible / IPv4-mapped / NAT64 / 6to4 IPv6 addresses that embed an IPv4 address are
 * re-checked as the embedded IPv4 address. Addresses that are neither 4 nor 16 bytes are rejected.
 *
 * The rule set lives in pure functions over raw address bytes; only [resolvePublic] touches
 * [InetAddress] resolution.
 */
object FetchAddressPolicy {

    /**
     * Returns true only when [address] is a publicly routable, globally-unique unicast IP.
     * Dispatches on the exact 4/16-byte form of the address.
     */
    fun isPublic(address: InetAddress): Boolean {
        val b = address.address
        return when (b.size) {
            4 -> isPublicV4(b)
            16 -> isPublicV6(b)
            else -> false
        }
    }

    private fun Byte.u(): Int = toInt() and 0xFF

    /** IPv4 bytes (network order). Public iff not private/loopback/link-local/CGNAT/etc. */
    fun isPublicV4(b: ByteArray): Boolean {
        val a0 = b[0].u()
        val a1 = b[1].u()
        if (a0 == 0) return false                                   // 0.0.0.0/8 (unspecified, "this network")
        if (a0 == 10) return false                                  // 10.0.0.0/8
        if (a0 == 127) return false                                 // 127.0.0.0/8 (loopback)
        if (a0 == 169 && a1 == 254) return false                    // 169.254.0.0/16 (link-local / APIPA)
        if (a0 == 172 && a1 in 16..31) return false                 // 172.16.0.0/12
        if (a0 == 192 && a1 == 168) return false                    // 192.168.0.0/16
        if (a0 == 100 && a1 in 64..127) return false                // 100.64.0.0/10 (CGNAT)
        if (a0 == 192 && a1 == 0 && b[2].u() == 0) return false     // 192.0.0.0/24 (IETF protocol assignments)
        if (a0 == 198 && (a1 == 18 || a1 == 19)) return false       // 198.18.0.0/15 (benchmarking)
        if (a0 in 224..239) return false                            // 224.0.0.0/4 (multicast)
        if (a0 >= 240) return false                                 // 240.0.0.0/4 (reserved, incl. broadcast)
        return true
    }

    /**
     * IPv6 bytes (network order). Rejects unspecified/loopback/unique-local/link-local/site-local/
     * multicast/documentation/Teredo/benchmarking ranges, and re-checks any IPv4-embedding address
     * (compatible/mapped/NAT64/6to4) as the embedded IPv4 address.
     */
    fun isPublicV6(b: ByteArray): Boolean {
        fun zeroAt(start: Int, count: Int, value: (Int) -> Byte): Boolean =
            (start until start + count).all { b[it] == value(0) }

        // True when the first twelve bytes are zero (::/96).
        val isV4Mapped = zeroAt(0, 10, { 0.toByte() }) && b[10] == 0.toByte() && b[11] == 0.toByte()
        val embeddedV4 = b.copyOfRange(12, 16)
        val allZeroTail = embeddedV4.all { it == 0.toByte() }

        // :: (unspecified) — all zero.
        if (isV4Mapped && allZeroTail) return false
        // ::1 (loopback) — fifteen zero bytes then 0x01 as the last byte.
        if (isV4Mapped && embeddedV4[0] == 0.toByte() && embeddedV4[1] == 0.toByte() &&
            embeddedV4[2] == 0.toByte() && embeddedV4[3].u() == 1
        ) return false

        // IPv4-compatible deprecated ::a.b.c.d — recurse on the embedded IPv4 address.
        if (isV4Mapped) return isPublicV4(embeddedV4)
        // IPv4-mapped ::ffff:a.b.c.d — recurse.
        if (zeroAt(0, 10, { 0.toByte() }) && b[10].u() == 0xFF && b[11].u() == 0xFF) {
            return isPublicV4(embeddedV4)
        }

        fun u16(hi: Int, lo: Int): Int = (b[hi].u() shl 8) or b[lo].u()

        // NAT64 IPv4-embedding (64:ff9b::/96) — recurse on the last four bytes.
        if (u16(0, 1) == 0x0064 && u16(2, 3) == 0xFF9B) {
            return isPublicV4(embeddedV4)
        }

        // Unique-local fc00::/7.
        val firstByte = b[0].u()
        if ((firstByte and 0xFE) == 0xFC) return false

        // Link-local fe80::/10, site-local fec0::/10 (deprecated), multicast ff00::/8.
        if (firstByte == 0xFE && (b[1].u() and 0xC0) == 0x80) return false
        if (firstByte == 0xFE && (b[1].u() and 0xC0) == 0xC0) return false
        if (firstByte == 0xFF) return false                          // ff00::/8

        // 2001:db8::/32 documentation.
        if (u16(0, 1) == 0x2001 && u16(2, 3) == 0x0DB8) return false
        // 3fff::/20 documentation.
        if (firstByte == 0x3F && b[1].u() == 0xFF && (b[2].u() and 0xF0) == 0) return false
        // 2001:2::/48 benchmarking.
        if (u16(0, 1) == 0x2001 && u16(2, 3) == 0x0002 && u16(4, 5) == 0x0000) return false

        // 2002::/16 (6to4) — embedded IPv4 at bytes 2-5; checked via recursion.
        if (u16(0, 1) == 0x2002) return isPublicV4(b.copyOfRange(2, 6))

        // Teredo 2001:0::/32.
        if (u16(0, 1) == 0x2001 && u16(2, 3) == 0x0000) return false

        return true
    }

    /**
     * Resolves [host] and returns the first address, or null if resolution fails, yields no
     * addresses, or any resolved address is rejected by [allowed]. [resolver] resolves a host to
     * addresses (default: [InetAddress.getAllByName]); [allowed] is the policy predicate
     * (default [isPublic]).
     */
    fun resolvePublic(
        host: String,
        resolver: (String) -> Array<InetAddress> = { InetAddress.getAllByName(it) },
        allowed: (InetAddress) -> Boolean = { isPublic(it) },
    ): InetAddress? {
        // Strip literal IPv6 brackets ("[::1]" -> "::1") before resolving.
        val bare = host.removePrefix("[").removeSuffix("]")
        val resolved = try {
            resolver(bare)
        } catch (e: Exception) {
            return null // DNS resolution failure
        }
        if (resolved.isEmpty() || resolved.any { !allowed(it) }) return null
        return resolved.first()
    }
}
