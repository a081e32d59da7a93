package com.brarator.android.fieldtest

import java.security.MessageDigest
import java.util.Locale

/**
 * UDP hole-punch packet: a token, a tag, and nothing else.
 *
 *   Layout:  [0..16)  token
 *            [16]     PROBE or REPLY
 *
 * A packet is accepted only if it is exactly [SIZE] bytes, carries the expected
 * token and has a known tag.
 */
object PunchPacket {
    const val SIZE = 17
    const val TOKEN = 16

    const val PROBE: Byte = 0x50 // 'P'
    const val REPLY: Byte = 0x52 // 'R'

    fun encode(token: ByteArray, tag: Byte): ByteArray {
        require(token.size == TOKEN && (tag == PROBE || tag == REPLY))
        return token.copyOf(SIZE).also { it[TOKEN] = tag }
    }

    /** The tag, or null when the packet is not ours. Constant-time in the token. */
    fun parse(data: ByteArray, length: Int, expected: ByteArray): Byte? {
        if (length != SIZE || data.size < SIZE || expected.size != TOKEN) return null
        var diff = 0
        for (i in 0 until TOKEN) diff = diff or (data[i].toInt() xor expected[i].toInt())
        if (diff != 0) return null
        val tag = data[TOKEN]
        return if (tag == PROBE || tag == REPLY) tag else null
    }

    /** A short fingerprint of the token, built from the first 4 bytes of its SHA-256. */
    fun hash(token: ByteArray): String {
        val h = MessageDigest.getInstance("SHA-256").digest(token)
        return "sha256 " + (0 until 4).joinToString("") { String.format(Locale.ROOT, "", h[it].toInt() and 0xff) } + "..."
    }
}
