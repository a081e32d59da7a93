/*
 * Frames and checks the fixed 21-byte sweep datagrams. encode prepends the four magic bytes and
 * the kind byte to a token, and decode accepts only frames of exact length with matching magic and
 * kind 0 or 1.
 */
package com.brarator.net

import com.brarator.protocol.ByteUtil

/**
 * The sweep datagram's magic bytes and framing. A receiver can classify an
 * inbound datagram by this magic before anything else. Two kinds:
 * PROBE and ANSWER, each carrying a 16-byte token.
 */
object SweepWire {
    private val Magic = byteArrayOf('D'.code.toByte(), 'S'.code.toByte(), 'W'.code.toByte(), 'P'.code.toByte())
    const val KindProbe: Byte = 0
    const val KindAnswer: Byte = 1
    const val TokenLength = 16

    /** magic(4) ‖ kind(1) ‖ token(16). */
    const val Length = 4 + 1 + TokenLength

    /** Frame one sweep datagram. */
    fun encode(kind: Byte, token: ByteArray): ByteArray {
        require(token.size == TokenLength) { "sweep token must be $TokenLength bytes" }
        return ByteUtil.concat(Magic, byteArrayOf(kind), token)
    }

    /** True when [data] starts with the sweep magic. */
    fun isSweep(data: ByteArray): Boolean =
        data.size >= Magic.size &&
            data[0] == Magic[0] && data[1] == Magic[1] && data[2] == Magic[2] && data[3] == Magic[3]

    /** Decode a sweep datagram into (kind, token), or null if it isn't one. */
    fun decode(data: ByteArray): Pair<Byte, ByteArray>? {
        // isSweep alone checks only the prefix, so decode also requires exactly 21 bytes and
        // rejects a longer datagram that starts with the magic.
        if (data.size != Length || !isSweep(data)) return null
        val kind = data[Magic.size]
        // Any kind byte other than probe or answer makes the datagram undecodable rather than
        // being passed on.
        if (kind.toInt() !in 0..1) return null
        return kind to data.copyOfRange(Magic.size + 1, Length)
    }
}
