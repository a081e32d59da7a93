/*
 * Builds a frame by appending fields to a growing buffer. Each method returns the writer so calls
 * can be chained, and toByteArray copies out everything written so far.
 */
package com.brarator.protocol

import java.io.ByteArrayOutputStream

/** Append-only byte writer (uvarint length prefixes, fixed-width fields). */
class WireWriter {
    private val stream = ByteArrayOutputStream(256)

    fun u8(value: Int): WireWriter {
        // Only the low 8 bits are kept, so 256 is written as 0.
        stream.write(value and 0xFF)
        return this
    }

    fun uvarint(value: Long): WireWriter {
        var v = value
        while (true) {
            // Example with 300: the low 7 bits are 0x2C and v becomes 2, so 0xAC is written; then
            // 2 with v at 0 is written as 0x02.
            val b = (v and 0x7FL).toInt()
            // ushr shifts in zeros, so a negative value still ends, after 10 bytes.
            v = v ushr 7
            if (v == 0L) {
                stream.write(b)
                break
            }
            stream.write(b or 0x80)
        }
        return this
    }

    fun uvarint(value: Int): WireWriter = uvarint(value.toLong())

    fun bytes(data: ByteArray): WireWriter {
        stream.write(data, 0, data.size)
        return this
    }

    /** Length-prefixed bytes: uvarint(len) ++ bytes. */
    fun lenBytes(data: ByteArray): WireWriter {
        // The prefix lets WireReader.lenBytes recover the exact size before the raw bytes.
        uvarint(data.size.toLong())
        stream.write(data, 0, data.size)
        return this
    }

    fun toByteArray(): ByteArray = stream.toByteArray()

    val size: Int get() = stream.size()
}
