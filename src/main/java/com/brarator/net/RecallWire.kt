/*
 * Builds and parses recall datagrams made of a four-byte magic followed by one or two fixed-length
 * tags. isRecall checks only the magic, while decode also requires an exact length of 20 or 36
 * bytes.
 */
package com.brarator.net

import com.brarator.protocol.ByteUtil

/**
 * The recall datagram: "DRCL" followed by one or two 16-byte tags. Anything else fails
 * to decode.
 */
object RecallWire {
    const val TagLength = 16
    const val MinLength = 4 + TagLength // 20
    const val MaxLength = 4 + 2 * TagLength // 36
    const val MaxTags = 2

    private val Magic = byteArrayOf('D'.code.toByte(), 'R'.code.toByte(), 'C'.code.toByte(), 'L'.code.toByte())

    fun encode(tags: List<ByteArray>): ByteArray {
        // Zero tags, more than two tags, or any tag that is not exactly 16 bytes throws
        // IllegalArgumentException.
        require(tags.size in 1..MaxTags && tags.all { it.size == TagLength }) {
            "a recall probe carries one or two 16-byte tags"
        }
        return ByteUtil.concat(Magic, *tags.toTypedArray())
    }

    fun isRecall(data: ByteArray): Boolean =
        data.size >= Magic.size &&
            data[0] == Magic[0] && data[1] == Magic[1] && data[2] == Magic[2] && data[3] == Magic[3]

    /** The tags carried by a recall datagram, or null when the datagram is not one. */
    fun decode(data: ByteArray): List<ByteArray>? {
        if (!isRecall(data) || (data.size != MinLength && data.size != MaxLength)) return null
        // Tags start at offset 4 and step by 16, so a 20-byte datagram yields one tag and a
        // 36-byte datagram yields tags at offsets 4 and 20.
        return (Magic.size until data.size step TagLength).map {
            data.copyOfRange(it, it + TagLength)
        }
    }
}
