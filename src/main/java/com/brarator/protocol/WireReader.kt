/*
 * Reads fields with a single forward cursor, in the same order WireWriter wrote them; calls must
 * follow the writer's sequence exactly.
 */
package com.brarator.protocol

/** Sequential reader; throws on underrun. */
class WireReader(private val data: ByteArray) {
    var position = 0
        private set

    /**
     * u8 and uvarint index the array directly, so an underrun throws the array's own index
     * exception instead of the message built in bytes.
     */
    fun u8(): Int = data[position++].toInt() and 0xFF

    fun uvarint(): Long {
        var result = 0L
        var shift = 0
        while (true) {
            val b = data[position++].toInt() and 0xFF
            // Groups of 7 bits, least significant group first: 0xAC 0x02 gives 0x2C or (2 shl 7) =
            // 300.
            result = result or ((b.toLong() and 0x7FL) shl shift)
            if ((b and 0x80) == 0) break
            shift += 7
        }
        return result
    }

    fun bytes(count: Int): ByteArray {
        if (count < 0 || count > data.size - position) {
            throw IndexOutOfBoundsException(
                "WireReader: need $count bytes at $position of ${data.size}",
            )
        }
        val out = data.copyOfRange(position, position + count)
        position += count
        return out
    }

    /**
     * A length whose toInt is negative or too large fails the bounds check in bytes.
     */
    fun lenBytes(): ByteArray = bytes(uvarint().toInt())

    val remaining: Int get() = data.size - position
}
