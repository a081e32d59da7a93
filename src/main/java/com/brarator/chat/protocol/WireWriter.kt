/*
 * Appends encoded values to a growing in-memory buffer; each method returns the writer so calls
 * can chain, and toByteArray returns the bytes written.
 */
package com.brarator.chat.protocol

import java.io.ByteArrayOutputStream

/**
 * Binary writer for wire encoding. uvarint = LEB128.
 * size is the number of bytes written so far.
 */
class WireWriter {
    private val buf = ByteArrayOutputStream(256)

    fun u8(v: Int): WireWriter { buf.write(v and 0xFF); return this }

    fun uvarint(value: Long): WireWriter {
        var v = value
        while (true) {
            val b = (v and 0x7F).toInt()
            // The unsigned shift fills with zeros, so negative values end after ten bytes instead
            // of looping.
            v = v ushr 7
            if (v == 0L) { buf.write(b); break } else buf.write(b or 0x80)
        }
        return this
    }

    fun uvarint(value: Int): WireWriter = uvarint(value.toLong())

    fun bytes(a: ByteArray): WireWriter { buf.write(a); return this }

    /**
     * The length prefix matches WireReader.lenBytes.
     */
    fun lenBytes(a: ByteArray): WireWriter { uvarint(a.size.toLong()); buf.write(a); return this }

    fun toByteArray(): ByteArray = buf.toByteArray()
    val size: Int get() = buf.size()
}
