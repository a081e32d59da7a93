/*
 * IPv4 addresses as raw 4-byte arrays: dotted text, parsing of a literal and the public-address
 * test the NAT probes use before they aim at another phone's outside address.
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
}
