/*
 * IPv6 addresses as raw 16-byte arrays: compact hex (the form the probes exchange and compare),
 * its parser, readable text and the global-unicast test.
 */
package com.brarator.android.fieldtest

import java.net.InetAddress

/** Helpers for 16-byte IPv6 addresses. */
object V6 {
    /** The 32 lowercase hex digits of [a]. */
    fun hex(a: ByteArray): String = a.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /** The 16 bytes of 32 hex digits, or null when [s] is not exactly that. */
    fun parseHex(s: String?): ByteArray? {
        if (s == null || s.length != 32 || !s.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
        return ByteArray(16) { i -> s.substring(2 * i, 2 * i + 2).toInt(16).toByte() }
    }

    /** Standard text of [a] (java.net's form). */
    fun text(a: ByteArray): String = InetAddress.getByAddress(a).hostAddress ?: hex(a)

    /** True for a global unicast address (2000::/3). */
    fun isGlobal(a: ByteArray?): Boolean = a != null && a.size == 16 && (a[0].toInt() and 0xe0) == 0x20
}
