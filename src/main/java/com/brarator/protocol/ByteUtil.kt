/*
 * Converts between hex, base64 and bytes, and joins and compares byte arrays. The hex and base64
 * parsers throw FormatException on bad input. Every other helper is a pure function of its
 * arguments.
 */
package com.brarator.protocol

import java.security.MessageDigest
import java.util.Base64

/**
 * Byte-twiddling helpers: hex/base64 conversion, concatenation, and
 * constant-time compare.
 */
object ByteUtil {
    private const val B64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
    /**
     * Lookup table indexed by ASCII code. Characters outside the alphabet map to -1, which the
     * decoder treats as illegal.
     */
    private val b64Decode = IntArray(128) { -1 }.also { t ->
        for (i in B64Alphabet.indices) t[B64Alphabet[i].code] = i
    }

    /** Parse a hex string (upper or lower case). */
    fun fromHex(hex: String): ByteArray {
        if (hex.length % 2 != 0) {
            throw FormatException("The input is not a valid hex string as its length is not a multiple of 2.")
        }
        // Each byte takes two characters, high nibble first. For example, "0aF3" gives 0x0A and
        // 0xF3.
        val output = ByteArray(hex.length / 2)
        for (i in output.indices) {
            val hi = hexValue(hex[i * 2])
            val lo = hexValue(hex[i * 2 + 1])
            if (hi < 0 || lo < 0) {
                throw FormatException("The input is not a valid hex string as it contains a non-hex character.")
            }
            output[i] = ((hi shl 4) or lo).toByte()
        }
        return output
    }

    private fun hexValue(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> -1
    }

    /**
     * First sums the part sizes, then copies each part at the running offset, so the output keeps
     * the argument order.
     */
    fun concat(vararg parts: ByteArray): ByteArray {
        var total = 0
        for (part in parts) total += part.size
        val output = ByteArray(total)
        var offset = 0
        for (part in parts) {
            part.copyInto(output, offset)
            offset += part.size
        }
        return output
    }

    fun concat(parts: List<ByteArray>): ByteArray = concat(*parts.toTypedArray())

    /** Byte-wise equality. */
    fun contentEquals(a: ByteArray?, b: ByteArray?): Boolean {
        // The same reference, including two nulls, counts as equal. A single null never equals a
        // non-null array.
        if (a === b) return true
        if (a == null || b == null || a.size != b.size) return false
        return a.contentEquals(b)
    }

    /** Constant-time equality for authentication-tag comparison. */
    fun fixedTimeEquals(a: ByteArray, b: ByteArray): Boolean = MessageDigest.isEqual(a, b)

    /** A lexicographic byte comparison (unsigned). */
    fun compareUnsigned(a: ByteArray, b: ByteArray): Int {
        // Bytes are read as 0..255, so 0xFF sorts above 0x02, and the result is the difference of
        // the first unequal pair. If one array is a prefix of the other, the shorter one sorts
        // first.
        val n = minOf(a.size, b.size)
        for (i in 0 until n) {
            val x = a[i].toInt() and 0xFF
            val y = b[i].toInt() and 0xFF
            if (x != y) return x - y
        }
        return a.size - b.size
    }

    /** Standard padded base64. */
    fun toBase64(data: ByteArray): String =
        Base64.getEncoder().encodeToString(data)

    /** Strict-enough base64 decode (rejects bad padding/illegal chars, tolerates whitespace). */
    fun fromBase64(text: String): ByteArray {
        val clean = StringBuilder(text.length)
        for (c in text) {
            // Tabs, newlines, carriage returns and spaces are dropped before the length check.
            if (c != '\t' && c != '\n' && c != '\r' && c != ' ') clean.append(c)
        }
        val n = clean.length
        if (n % 4 != 0) {
            throw FormatException("The input is not a valid Base-64 string as it contains a non-base 64 character, more than two padding characters, or an illegal character among the padding characters.")
        }
        var pad = 0
        // Padding is counted from the last two characters only. For example, n=8 with one '='
        // gives 8/4*3-1 = 5 output bytes.
        if (n > 0 && clean[n - 1] == '=') pad++
        if (n > 1 && clean[n - 2] == '=') pad++
        val output = ByteArray(n / 4 * 3 - pad)
        var o = 0
        var i = 0
        while (i < n) {
            var acc = 0
            for (k in 0 until 4) {
                val c = clean[i + k]
                val v: Int = if (c == '=') {
                    // '=' is allowed only inside the trailing padding region. A '=' earlier in the
                    // string throws.
                    if (i + k < n - pad) throw FormatException("The input is not a valid Base-64 string as it contains a non-base 64 character, more than two padding characters, or an illegal character among the padding characters.")
                    0
                } else {
                    val d = if (c.code < 0x80) b64Decode[c.code] else -1
                    if (d < 0) throw FormatException("The input is not a valid Base-64 string as it contains a non-base 64 character, more than two padding characters, or an illegal character among the padding characters.")
                    d
                }
                // Four 6-bit values fill a 24-bit accumulator, with padding counted as zero bits.
                acc = (acc shl 6) or v
            }
            // The size checks stop the last group from writing bytes that stand for padding.
            if (o < output.size) output[o++] = (acc shr 16).toByte()
            if (o < output.size) output[o++] = (acc shr 8).toByte()
            if (o < output.size) output[o++] = acc.toByte()
            i += 4
        }
        return output
    }
}
