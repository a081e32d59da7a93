/*
 * Filters remembered peer endpoints down to those this host could plausibly reach with a connect
 * attempt. worthProbing drops bad ports, this machine's own addresses and special-use ranges, and
 * accepts public addresses. It admits private IPv4 or unique-local IPv6 targets only when
 * onSubnetV4 or onSubnetV6 places them on one of the given subnets. Callers gather that subnet
 * list with localSubnets() and pass it in along with the host's own addresses.
 */
package com.brarator.net

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Decides which recalled candidates are worth a probe, and resolves the [localSubnets]
 * used for that decision.
 */
object RecallTargets {
    /**
     * Whether a recalled candidate is worth a connect attempt from this machine right now.
     */
    fun worthProbing(
        target: InetSocketAddress,
        own: Iterable<InetAddress>,
        localSubnets: Iterable<Pair<InetAddress, Int>>
    ): Boolean {
        // Port 0 and anything above 65535 cannot be connect targets; an unresolved target has no
        // address and is rejected next.
        if (target.port !in 1..65535) return false
        val address = target.address ?: return false

        // An IPv4-mapped IPv6 form is rejected outright and is not reinterpreted as IPv4.
        if (isV4Mapped(address)) return false

        // Own addresses match on raw bytes plus address family, so an IPv4 address and an IPv6
        // address never count as equal.
        if (own.any { it.address.contentEquals(address.address) && (it is Inet6Address) == (address is Inet6Address) }) {
            return false
        }

        if (address is Inet4Address) {
            val b = address.address.map { it.toInt() and 0xFF }
            val documentationOrProtocol = b[0] == 192 && b[1] == 0 && b[2] == 0 ||
                b[0] == 192 && b[1] == 88 && b[2] == 99

            if (Stun.isPublicRoutableV4(address)) return !documentationOrProtocol
            // Non-public IPv4 is considered only in 10/8, 172.16/12, 192.168/16, 100.64/10 or
            // 169.254/16; anything else, such as loopback, fails here.
            if (!(b[0] == 10 || b[0] == 172 && b[1] in 16..31 || b[0] == 192 && b[1] == 168 ||
                        b[0] == 100 && b[1] in 64..127 || b[0] == 169 && b[1] == 254)
            ) {
                return false
            }
            return localSubnets.any { (local, prefix) -> onSubnetV4(address, local, prefix) }
        }

        if (address !is Inet6Address) return false
        val bytes = address.address
        val b0 = bytes[0].toInt() and 0xFF
        val b1 = bytes[1].toInt() and 0xFF
        val unspecified = bytes.all { it == 0.toByte() }
        // fe80::/10 link-local: the first byte is 0xFE and the top two bits of the second are 10.
        val fe80 = b0 == 0xFE && b1 and 0xC0 == 0x80
        if (unspecified || fe80 || b0 == 0xFF) return false
        if (isSpecialV6(address)) return false
        // Addresses in 2000::/3 are decided by Stun.isGlobalV6 alone, with no subnet check.
        if (b0 and 0xE0 == 0x20) return Stun.isGlobalV6(address)
        // fc00::/7 unique-local targets must share a prefix with a local IPv6 subnet; all
        // remaining IPv6 space returns false.
        if (b0 and 0xFE == 0xFC) return localSubnets.any { (local, prefix) -> onSubnetV6(address, local, prefix) }
        return false
    }

    /**
     * Special-use IPv6 ranges that are never worth a probe: IPv4-mapped and IPv4-compatible
     * forms, translation prefixes, discard-only, reserved 2001::/23 blocks, documentation,
     * 3fff::/20 and multicast.
     */
    @JvmStatic
    fun isSpecialV6(address: InetAddress): Boolean {
        // Non-IPv6 input is never special here, because worthProbing screens IPv4 itself.
        if (address !is Inet6Address) return false
        val b = address.address.map { it.toInt() and 0xFF }
        // IPv4-mapped (::ffff:0:0/96) and IPv4-compatible (::/96).
        if ((0..9).all { b[it] == 0 } && (b[10] == 0 && b[11] == 0 || b[10] == 255 && b[11] == 255)) {
            return true
        }
        // NAT64 well-known prefix and the local-use IPv4/IPv6 translation prefix.
        if (b[0] == 0 && b[1] == 100 && b[2] == 255 && (b[3] == 155) &&
            ((4..11).all { b[it] == 0 } || b[4] == 0 && b[5] == 1)
        ) return true
        // 100::/64.
        if (b[0] == 1 && b[1] == 0 && (2..7).all { b[it] == 0 }) return true // discard-only
        // Within 2001::/16 this rejects 2001::/32, 2001:2::/48, 2001:10::/28, 2001:20::/28 and
        // 2001:db8::/32.
        if (b[0] == 0x20 && b[1] == 0x01) {
            if (b[2] == 0 && b[3] == 0) return true
            if (b[2] == 0 && b[3] == 2 && b[4] == 0 && b[5] == 0) return true
            if (b[2] == 0 && (b[3] and 0xF0 == 0x10 || b[3] and 0xF0 == 0x20)) return true
            if (b[2] == 0x0D && b[3] == 0xB8) return true
        }
        // 3fff::/20: the first byte is 0x3F and the high nibble of the second byte is 0xF.
        if (b[0] == 0x3F && b[1] and 0xF0 == 0xF0) return true
        if (b[0] == 0xFF) return true
        return false
    }

    private fun isV4Mapped(address: InetAddress): Boolean {
        val b = address.address
        return address is Inet6Address && b.size == 16 &&
            (0..9).all { b[it] == 0.toByte() } &&
            b[10].toInt() and 0xFF == 0xFF && b[11].toInt() and 0xFF == 0xFF
    }

    /**
     * A probe target is only worth trying when it is directly reachable: on a connected
     * network's subnet. Both addresses must be IPv4 and the prefix within 8..30; the
     * subnet's network and broadcast addresses are rejected.
     */
    fun onSubnetV4(target: InetAddress, local: InetAddress, prefix: Int): Boolean {
        if (local !is Inet4Address || target !is Inet4Address || prefix !in 8..30) return false
        // For prefix 24, the shift by 8 truncated to 32 bits gives 0xFFFFFF00; the 8..30 range
        // keeps the shift between 2 and 24.
        val mask = (0xFFFFFFFFL shl (32 - prefix)) and 0xFFFFFFFFL
        val net = toUInt(target.address)
        val here = toUInt(local.address)
        if (net and mask != here and mask) return false
        val host = net and mask.inv() and 0xFFFFFFFFL
        return host != 0L && host != (mask.inv() and 0xFFFFFFFFL)
    }

    /**
     * IPv6 counterpart of [onSubnetV4]: direct reachability means the target shares the
     * local address's prefix, which must be within 48..128.
     */
    fun onSubnetV6(target: InetAddress, local: InetAddress, prefix: Int): Boolean {
        if (local !is Inet6Address || target !is Inet6Address || prefix !in 48..128) return false
        val netB = target.address
        val hereB = local.address
        // Compares bits from the most significant one down; bit 9 reads byte 1 with mask 0x40, and
        // prefix 128 requires the whole address to match.
        for (bit in 0 until prefix) {
            val mask = 0x80 ushr (bit % 8)
            if (netB[bit / 8].toInt() and mask != hereB[bit / 8].toInt() and mask) return false
        }
        return true
    }

    /**
     * Packs four big-endian bytes into the low 32 bits of a Long, so the value stays non-negative.
     */
    private fun toUInt(b: ByteArray): Long =
        ((b[0].toLong() and 0xFF) shl 24) or ((b[1].toLong() and 0xFF) shl 16) or
            ((b[2].toLong() and 0xFF) shl 8) or (b[3].toLong() and 0xFF)

    /** Local connected networks as (address, prefix length) — the on-subnet reachability filter. */
    fun localSubnets(): List<Pair<InetAddress, Int>> {
        val output = ArrayList<Pair<InetAddress, Int>>()
        try {
            // Only adapters that are up and not loopback contribute. Each address is paired with
            // its own prefix length, so one adapter can yield several entries.
            for (adapter in NetPlatform.environment.adapters()) {
                if (adapter.isUp && !adapter.isLoopback) {
                    for (info in adapter.addresses) {
                        output.add(info.address to info.prefixLength)
                    }
                }
            }
        } catch (_: Exception) {
            // Keep whatever was gathered before the failure.
        }
        // After a failure, the entries gathered so far are returned. That can be an empty list,
        // and then every private target fails the subnet check.
        return output
    }
}
