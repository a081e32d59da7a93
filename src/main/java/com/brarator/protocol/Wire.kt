/*
 * Byte and string helpers for the wire codecs: base64 and hex rendering, fixed-width slicing and
 * padding, and explicit ASCII and UTF-8 conversion. TelaNode uses take to cut hashes to hint width
 * and asciiBytes for its domain tag. The UTF-8 encoder replaces unpaired surrogates with U+FFFD.
 * The decoder rejects overlong forms, surrogates and values above U+10FFFF, and emits one U+FFFD
 * for each maximal invalid subpart.
 */
package com.brarator.protocol

import java.io.ByteArrayOutputStream

/** Base64 of the array. */
fun ByteArray.b64(): String = ByteUtil.toBase64(this)

fun String.unb64(): ByteArray = ByteUtil.fromBase64(this)

/** Call forms of the helpers above: `b64(x)` is `x.b64()`, and so on. */
@JvmName("b64Of") fun b64(bytes: ByteArray): String = bytes.b64()
@JvmName("unb64Of") fun unb64(s: String): ByteArray = s.unb64()
@JvmName("hexOf") fun hex(bytes: ByteArray): String = bytes.hex()
/** A null array shows as "-", as the shell prompt shows no selection. */
@JvmName("short6Of") fun short6(bytes: ByteArray?): String = bytes?.short6() ?: "-"
@JvmName("sliceOf") fun slice(bytes: ByteArray, start: Int, end: Int): ByteArray = bytes.slice(start, end)
@JvmName("takeOf") fun take(bytes: ByteArray, count: Int): ByteArray = bytes.take(count)
/** Extension forms of the text helpers below: `s.utf8Bytes()` is `utf8Bytes(s)`, and so on. */
@JvmName("asciiBytesOf") fun String.asciiBytes(): ByteArray = asciiBytes(this)
@JvmName("utf8BytesOf") fun String.utf8Bytes(): ByteArray = utf8Bytes(this)
@JvmName("utf8StringOf") fun ByteArray.utf8String(): String = utf8String(this)

/** Lowercase hex of the array. */
fun ByteArray.hex(): String {
    val chars = CharArray(size * 2)
    val digits = "0123456789abcdef"
    for (i in indices) {
        // The mask turns the signed byte into 0..255, so -1 becomes 255 and renders as "ff".
        val v = this[i].toInt() and 0xFF
        chars[i * 2] = digits[v ushr 4]
        chars[i * 2 + 1] = digits[v and 0x0F]
    }
    return String(chars)
}

/** First 6 base64 chars of this array (display labels). */
fun ByteArray.short6(): String {
    val s = b64()
    return if (s.length > 6) s.substring(0, 6) else s
}

/** Sub-array copy of [start], [end). */
fun ByteArray.slice(start: Int, end: Int): ByteArray {
    // If end is less than start, the size is negative and the allocation throws.
    val out = ByteArray(end - start)
    this.copyInto(out, 0, start, end)
    return out
}

/** First [count] bytes, zero-padded if the array is shorter. */
fun ByteArray.take(count: Int): ByteArray {
    val out = ByteArray(count)
    // take(3) of a 2-byte array gives [a, b, 0]; extra source bytes beyond count are dropped.
    this.copyInto(out, 0, 0, Math.min(count, size))
    return out
}

/** Raw ASCII bytes, one byte per char; non-ASCII chars become '?'. */
fun asciiBytes(s: String): ByteArray {
    val out = ByteArray(s.length)
    for (i in s.indices) {
        val c = s[i].code
        // Each UTF-16 unit maps to one byte, so a surrogate pair becomes two '?' bytes.
        out[i] = (if (c < 128) c else '?'.code).toByte()
    }
    return out
}

/** UTF-8 encode; unpaired surrogates become U+FFFD. */
fun utf8Bytes(s: String): ByteArray {
    val out = ByteArrayOutputStream(s.length + 16)
    var i = 0
    while (i < s.length) {
        var cp = s[i].code
        // Pair a high surrogate with a following low surrogate.
        if (cp in 0xD800..0xDBFF && i + 1 < s.length &&
            s[i + 1].code in 0xDC00..0xDFFF) {
            // Example: D83D followed by DE00 gives 0x10000 + (0x3D shl 10) + 0x200 = 0x1F600.
            cp = 0x10000 + ((cp - 0xD800) shl 10) + (s[i + 1].code - 0xDC00)
            // Skips the low surrogate here; the i++ at the loop end then moves past the pair.
            i++
        } else if (cp in 0xD800..0xDFFF) {
            // A low surrogate on its own, or a high surrogate at the end or followed by a non-low
            // unit.
            cp = 0xFFFD
        }
        // The code point range picks 1 to 4 bytes; for example, U+00E9 becomes 0xC3 0xA9.
        if (cp < 0x80) {
            out.write(cp)
        } else if (cp < 0x800) {
            out.write(0xC0 or (cp shr 6))
            out.write(0x80 or (cp and 0x3F))
        } else if (cp < 0x10000) {
            out.write(0xE0 or (cp shr 12))
            out.write(0x80 or ((cp shr 6) and 0x3F))
            out.write(0x80 or (cp and 0x3F))
        } else {
            out.write(0xF0 or (cp shr 18))
            out.write(0x80 or ((cp shr 12) and 0x3F))
            out.write(0x80 or ((cp shr 6) and 0x3F))
            out.write(0x80 or (cp and 0x3F))
        }
        i++
    }
    return out.toByteArray()
}

/**
 * Strict UTF-8 decode:
 * overlongs, surrogates, and out-of-range sequences are rejected and each
 * maximal invalid subpart becomes a single REPLACEMENT CHARACTER.
 */
fun utf8String(bytes: ByteArray): String = utf8String(bytes, 0, bytes.size)

/** Strict UTF-8 decode of `bytes[offset, offset+length)` (see [utf8String]). */
fun utf8String(bytes: ByteArray, offset: Int, length: Int): String {
    // The range is not checked up front, so an offset or length beyond the array throws on
    // indexing.
    val end = offset + length
    val sb = StringBuilder(length)
    var i = offset
    while (i < end) {
        val b0 = bytes[i].toInt() and 0xFF
        if (b0 < 0x80) { sb.append(b0.toChar()); i++; continue }
        // Sequence length + valid-range bounds for this lead byte.
        val need: Int
        var cp: Int
        var lower = 0x80
        var upper = 0xBF
        when {
            // 0xC0 and 0xC1 are left out because they could only start overlong two-byte forms.
            b0 in 0xC2..0xDF -> { need = 1; cp = b0 and 0x1F }
            b0 in 0xE0..0xEF -> {
                need = 2; cp = b0 and 0x0F
                // Second byte below 0xA0 after E0 would encode a value under 0x800; from 0xA0 up
                // after ED it would encode a surrogate D800 to DFFF.
                if (b0 == 0xE0) lower = 0xA0 // reject overlongs
                if (b0 == 0xED) upper = 0x9F // reject surrogates
            }
            b0 in 0xF0..0xF4 -> {
                need = 3; cp = b0 and 0x07
                // After F0, the second byte must be at least 0x90 (value at least 0x10000); after
                // F4, at most 0x8F (value at most 0x10FFFF).
                if (b0 == 0xF0) lower = 0x90
                if (b0 == 0xF4) upper = 0x8F
            }
            else -> { sb.append('\uFFFD'); i++; continue } // stray continuation / 0xC0,0xC1,0xF5-0xFF
        }
        // Consume continuation bytes, validating the first against [lower, upper];
        // stop early on a non-continuation byte or end of buffer (maximal subpart).
        var k = 0
        var ok = true
        var j = i + 1
        while (k < need) {
            if (j >= end) { ok = false; break }
            val b = bytes[j].toInt() and 0xFF
            // Only the first continuation byte has narrowed bounds; later ones accept the full
            // 0x80 to 0xBF.
            val lo = if (k == 0) lower else 0x80
            val hi = if (k == 0) upper else 0xBF
            if (b < lo || b > hi) { ok = false; break }
            cp = (cp shl 6) or (b and 0x3F)
            j++
            k++
        }
        if (ok) sb.appendCodePoint(cp) else sb.append('\uFFFD')
        // On failure, j stops at the offending byte, which is then read as a new lead: E2 82 41
        // gives U+FFFD followed by 'A'.
        i = j
    }
    return sb.toString()
}
