/*
 * NAT64 prefixes (RFC 6052) for the NAT probe: where the IPv4 bytes sit in an IPv6 address for
 * each allowed prefix length, taking an embedded IPv4 out of an address and putting one in, the
 * prefix's text, and the discovery of a network's prefix from the AAAA answers for
 * ipv4only.arpa (RFC 7050). Addresses and prefixes are raw 16-byte arrays; a prefix's bytes past
 * its length are ignored.
 */
package com.brarator.android.fieldtest

/** NAT64 prefix helpers. */
object Nat64 {
    /** The well-known prefix 64:ff9b::/96. */
    val WELL_KNOWN: ByteArray = ByteArray(16).also { it[1] = 0x64; it[2] = 0xff.toByte(); it[3] = 0x9b.toByte() }

    /** The well-known IPv4 addresses ipv4only.arpa has: 192.0.0.170 and 192.0.0.171. */
    private val WKA = listOf(
        byteArrayOf(192.toByte(), 0, 0, 170.toByte()),
        byteArrayOf(192.toByte(), 0, 0, 171.toByte()),
    )

    /** The prefix lengths to try in discovery, the common /96 first. */
    private val LENGTHS = listOf(96, 64, 56, 48, 40, 32)

    /**
     * The byte positions of the four IPv4 bytes for a prefix of [length] bits, or null when
     * RFC 6052 does not allow that length. Byte 8 (bits 64..71) is never used.
     */
    fun positions(length: Int): IntArray? = when (length) {
        32 -> intArrayOf(4, 5, 6, 7)
        40 -> intArrayOf(5, 6, 7, 9)
        48 -> intArrayOf(6, 7, 9, 10)
        56 -> intArrayOf(7, 9, 10, 11)
        64 -> intArrayOf(9, 10, 11, 12)
        96 -> intArrayOf(12, 13, 14, 15)
        else -> null
    }

    /** Whether [address] starts with the first [length] bits of [prefix]. */
    private fun inPrefix(address: ByteArray, prefix: ByteArray, length: Int): Boolean =
        prefix.size == 16 && (0 until length / 8).all { address[it] == prefix[it] }

    /** The IPv4 embedded in [address] under [prefix]/[length], or null when it is not under it. */
    fun extract(address: ByteArray, prefix: ByteArray, length: Int): ByteArray? {
        val pos = positions(length) ?: return null
        if (address.size != 16 || !inPrefix(address, prefix, length)) return null
        return ByteArray(4) { address[pos[it]] }
    }

    /**
     * The IPv6 address for the IPv4 [v4] under [prefix]/[length], or null when [v4] is not 4
     * bytes (an IPv6 address stays as it is) or the length is not allowed.
     */
    fun synthesize(prefix: ByteArray, length: Int, v4: ByteArray): ByteArray? {
        val pos = positions(length) ?: return null
        if (v4.size != 4 || prefix.size != 16) return null
        val out = ByteArray(16)
        prefix.copyInto(out, 0, 0, length / 8)
        for (i in 0 until 4) out[pos[i]] = v4[i]
        return out
    }

    /** The prefix as text, e.g. "64:ff9b:0:0:0:0:0:0/96". */
    fun text(prefix: ByteArray, length: Int): String =
        V6.text(ByteArray(16).also { prefix.copyInto(it, 0, 0, minOf(length / 8, prefix.size)) }) + "/$length"

    /**
     * The prefix and its length from the AAAA answers for ipv4only.arpa: the first answer and
     * length at which one of the well-known IPv4 addresses sits (byte 8 zero). Null when none does.
     */
    fun discover(answers: List<ByteArray>): Pair<ByteArray, Int>? {
        for (a in answers) {
            if (a.size != 16) continue
            for (len in LENGTHS) {
                if (len < 96 && a[8] != 0.toByte()) continue
                val pos = positions(len) ?: continue
                val v4 = ByteArray(4) { a[pos[it]] }
                if (WKA.any { it.contentEquals(v4) }) {
                    return ByteArray(16).also { a.copyInto(it, 0, 0, len / 8) } to len
                }
            }
        }
        return null
    }
}
