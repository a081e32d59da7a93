/*
 * Encodes and decodes the fixed 21-byte BLE control packets and reads sequence numbers from data
 * writes. encode and decode mirror each other's byte offsets through TestPacket. HELLO packs a
 * testId into the seq field, and helloId turns it back into an id through Roles.
 */
package com.brarator.android.fieldtest

/**
 * Control messages carried over BLE. Every message is a fixed 21-byte packet
 * `op:u8 | seq:u32 | a:u64 | b:u64`; anything of another size or with an unknown
 * opcode is not a control message.
 */
object BleCtrl {
    const val PING = 1
    const val PONG = 2
    const val STATS_UP = 3
    const val STATS = 4
    const val START_DOWN = 5
    const val DOWN_DONE = 6
    const val BYE = 7
    const val RESET_UP = 8
    const val HELLO = 9          // seq = testId hash -> pair discovery

    /** Fixed control packet size: opcode:u8 + seq:u32 + a:u64 + b:u64. */
    const val SIZE = 21

    class Msg(val op: Int, val seq: Int, val a: Long, val b: Long)

    /**
     * Layout is op at byte 0, seq at bytes 1 to 4, a at 5 to 12 and b at 13 to 20; unset fields
     * encode as zero, and toByte keeps only op's low 8 bits.
     */
    fun encode(op: Int, seq: Int = 0, a: Long = 0L, b: Long = 0L): ByteArray =
        ByteArray(SIZE).also {
            it[0] = op.toByte()
            TestPacket.putInt(it, 1, seq)
            TestPacket.putLong(it, 5, a)
            TestPacket.putLong(it, 13, b)
        }

    fun decode(data: ByteArray?): Msg? {
        if (data == null || data.size != SIZE) return null  // not a control packet size
        // Masking with 0xff keeps opcode bytes above 127 from going negative; the range check
        // relies on the opcodes being the contiguous values PING to HELLO, so a new opcode must
        // also move that bound.
        val op = data[0].toInt() and 0xff
        if (op !in PING..HELLO) return null                    // unknown opcode
        return Msg(op, TestPacket.getInt(data, 1), TestPacket.getLong(data, 5),
            TestPacket.getLong(data, 13))
    }

    /** HELLO carries the testId hash so both phones recognise the session peer. */
    fun hello(testId: String): ByteArray = encode(HELLO, TestPacket.getInt(Roles.idBytes(testId), 0))
    /**
     * Returns null for any message other than HELLO.
     */
    fun helloId(m: Msg): String? =
        if (m.op == HELLO) Roles.idOf(ByteArray(4).also { TestPacket.putInt(it, 0, m.seq) })
        else null

    /** The first 4 bytes of a data write (4 to 517 bytes long) are its sequence number. */
    fun dataSeq(data: ByteArray?): Int? =
        if (data != null && data.size in 4..517) TestPacket.getInt(data, 0) else null
}
