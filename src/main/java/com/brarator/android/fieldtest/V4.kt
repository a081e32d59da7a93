/*
 * IPv4 addresses as raw 4-byte arrays: dotted text, parsing of a literal, the public-address
 * test the NAT probes use before they aim at another phone's outside address, and the words for
 * what a path's own interface address says about the NAT in front of it.
 */
package com.brarator.android.fieldtest

/** Helpers for 4-byte IPv4 addresses. */
object V4 {
    /** Dotted-quad text of [ip]. */
    fun text(ip: ByteArray): String = ip.joinToString(".") { (it.toInt() and 0xff).toString() }

    /** The 4 bytes of a dotted-quad literal, or null when [s] is not one. */
    fun parse(s: String?): ByteArray? =
        if (Net.isIpv4Literal(s)) s!!.split('.').map { it.toInt().toByte() }.toByteArray() else null

    /**
     * True for a globally routable unicast address: not 0/8, 10/8, 100.64/10 (CGNAT), 127/8,
     * 169.254/16, 172.16/12, 192.168/16, multicast or reserved (224/3).
     */
    fun isPublic(ip: ByteArray?): Boolean {
        if (ip == null || ip.size != 4) return false
        val a = ip[0].toInt() and 0xff
        val b = ip[1].toInt() and 0xff
        return when {
            a == 0 || a == 10 || a == 127 || a >= 224 -> false
            a == 100 && b in 64..127 -> false
            a == 169 && b == 254 -> false
            a == 172 && b in 16..31 -> false
            a == 192 && b == 168 -> false
            else -> true
        }
    }

    /**
     * What the interface's own IPv4 [inside] says about the NAT in front of it, next to the
     * [outside] address STUN saw (null when none was learned). The first matching case wins: no
     * address, the outside address itself, carrier-grade NAT space, a 464XLAT (CLAT) address,
     * another public address, else a private one.
     */
    fun describeInside(inside: ByteArray?, outside: ByteArray?): String {
        if (inside == null || inside.size != 4) return "no IPv4 address on the interface"
        val t = text(inside)
        val a = inside[0].toInt() and 0xff
        val b = inside[1].toInt() and 0xff
        val c = inside[2].toInt() and 0xff
        return when {
            outside != null && inside.contentEquals(outside) ->
                "interface IPv4 $t is the outside address itself: no NAT on this path"
            a == 100 && b in 64..127 ->
                "interface IPv4 $t is carrier-grade NAT space (100.64/10): the carrier's NAT is in front"
            a == 192 && b == 0 && c == 0 ->
                "interface IPv4 $t is a 464XLAT (CLAT) address: IPv4 is translated to IPv6 on the phone"
            isPublic(inside) ->
                "interface IPv4 $t is public but not the outside address: a NAT is in front"
            else -> "interface IPv4 $t is private: a NAT is in front"
        }
    }
}
