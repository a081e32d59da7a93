/*
 * Encodes and decodes the field-test datagram, which is a 22-byte header of magic, version, type,
 * four-byte id, sequence and timestamp followed by a payload. encode and decode share the offsets
 * 4, 5, 6, 10 and 14 and the big-endian put and get helpers, so changing the layout on one side
 * means changing it on both.
 */
package com.brarator.android.fieldtest

/**
 * Wire format.
 * Fixed header, then payload:
 *   magic 'T','B','F','T' | version:1 | type:1 | id:4 | seq:4 | stamp:8
 * All multi-byte integers are big-endian.
 */
object TestPacket {
    private val MAGIC = byteArrayOf('T'.code.toByte(), 'B'.code.toByte(), 'F'.code.toByte(), 'T'.code.toByte())
    private const val VERSION: Byte = 1
    const val HEADER = 4 + 1 + 1 + 4 + 4 + 8

    /** Largest datagram: a 1500-byte packet minus IPv4 and UDP headers. */
    const val MAX = 1500 - 28

    // Packet types.
    const val HELLO = 1
    const val PING = 2
    const val PONG = 3
    const val DONE = 4
    const val DATA = 5
    const val STATS_REQ = 6
    const val STATS = 7
    const val SEND_REQ = 8
    const val RESULT = 9
    const val BYE = 10

    const val SOAK_PING = 11
    const val SOAK_PONG = 12

    const val NET_HELLO = 13
    const val NET_INVITE = 14
    const val NET_STATUS = 15
    const val NET_TIME = 16
    const val NET_TIME_REPLY = 17

    const val NAT_HELLO = 18
    const val NAT_INFO = 19
    const val NAT_START = 20
    const val NAT_STATE = 21

    const val SOAK_HELLO = 22
    const val SOAK_CRED = 23
    const val SOAK_ACK = 24

    /** Highest valid packet type. */
    const val LAST = SOAK_ACK

    class Packet(val type: Int, val id: String, val seq: Int, val stamp: Long, val payload: ByteArray)

    fun encode(type: Int, id: String, seq: Int, stamp: Long, payload: ByteArray = ByteArray(0)): ByteArray {
        /**
         * With MAX at 1500 - 28 = 1472, the payload can be at most 1472 - 22 = 1450 bytes.
         */
        require(HEADER + payload.size <= MAX) { "payload too large" }
        val out = ByteArray(HEADER + payload.size)
        MAGIC.copyInto(out)
        out[4] = VERSION
        /**
         * Only the low byte of type is stored, and decode accepts only 1..LAST.
         */
        out[5] = type.toByte()
        /**
         * The id takes offsets 6 to 9, because seq starts at offset 10.
         */
        Roles.idBytes(id).copyInto(out, 6)
        putInt(out, 10, seq)
        putLong(out, 14, stamp)
        payload.copyInto(out, HEADER)
        return out
    }

    /** Null for anything too short, too long, or not matching magic, version and type range. */
    fun decode(data: ByteArray, length: Int = data.size): Packet? {
        // length lets a larger receive buffer be decoded, and bytes past length are ignored.
        if (length < HEADER || length > MAX || length > data.size) return null
        for (i in MAGIC.indices) if (data[i] != MAGIC[i]) return null
        if (data[4] != VERSION) return null
        // The type byte is read unsigned, so 0xFF becomes 255 and fails the range check instead of
        // being read as -1.
        val type = data[5].toInt() and 0xff
        if (type !in 1..LAST) return null
        return Packet(type, Roles.idOf(data, 6), getInt(data, 10), getLong(data, 14),
            data.copyOfRange(HEADER, length))
    }

    /**
     * The most significant byte is written first, and toByte keeps the low 8 bits of each shift.
     * For example, 0x01020304 is written as 01 02 03 04.
     */
    fun putInt(b: ByteArray, o: Int, v: Int) { for (i in 0..3) b[o + i] = (v ushr (24 - 8 * i)).toByte() }
    fun putLong(b: ByteArray, o: Int, v: Long) { for (i in 0..7) b[o + i] = (v ushr (56 - 8 * i)).toByte() }

    fun getInt(b: ByteArray, o: Int): Int {
        var v = 0
        // Masking with 0xff stops sign extension; without it, byte 0x80 would OR in 0xffffff80.
        for (i in 0..3) v = (v shl 8) or (b[o + i].toInt() and 0xff)
        return v
    }

    fun getLong(b: ByteArray, o: Int): Long {
        var v = 0L
        for (i in 0..7) v = (v shl 8) or (b[o + i].toLong() and 0xff)
        return v
    }
}
