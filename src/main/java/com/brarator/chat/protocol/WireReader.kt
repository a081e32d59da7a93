/*
 * Consumes a byte array front to back; pos marks the next unread byte, and every read advances it.
 */
package com.brarator.chat.protocol

/** Binary reader for wire decoding. uvarint = LEB128. */
class WireReader(private val a: ByteArray) {
    var pos = 0
        private set

    fun u8(): Int = a[pos++].toInt() and 0xFF
    fun uvarint(): Long {
        var result = 0L
        var shift = 0
        while (true) {
            val b = u8()
            // Groups arrive lowest first: bytes 0xAC 0x02 give 0x2C plus 2 shifted left by 7,
            // which is 300.
            result = result or ((b and 0x7F).toLong() shl shift)
            if (b and 0x80 == 0) break
            shift += 7
            if (shift > 63) throw IllegalArgumentException("uvarint exceeds 64 bits")
        }
        return result
    }
    fun bytes(n: Int): ByteArray {
        if (n < 0 || n > remaining) throw IndexOutOfBoundsException("length $n exceeds remaining $remaining")
        return a.copyOfRange(pos, pos + n).also { pos += n }
    }
    fun lenBytes(): ByteArray {
        val len = uvarint()
        // Checking the Long before toInt stops a huge decoded length from wrapping into a small
        // int.
        if (len < 0 || len > remaining) throw IndexOutOfBoundsException("length $len exceeds remaining $remaining")
        return bytes(len.toInt())
    }
    val remaining: Int get() = a.size - pos
}
