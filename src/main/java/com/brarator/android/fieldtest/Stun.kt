/*
 * Builds STUN Binding requests, optionally carrying a CHANGE-REQUEST attribute, and turns a
 * Binding success into an Answer. parse first checks the type, length, cookie and 12-byte
 * transaction id. It then walks the attributes under a count limit, keeping the first usable
 * address of each kind. The XOR-mapped address is preferred over the plain one. Only IPv4
 * addresses are decoded.
 */
package com.brarator.android.fieldtest

// A minimal STUN Binding request builder and response parser. The magic cookie and the
// transaction id tie an answer to our request, not merely to its source IP and port.
internal object Stun {
    const val CHANGE_PORT = 2
    const val CHANGE_IP = 4
    const val MAGIC = 0x2112_A442
    const val MAX_MESSAGE = 1_024

    private const val BINDING_REQUEST = 0x0001
    private const val BINDING_SUCCESS = 0x0101
    private const val MAPPED_ADDRESS = 0x0001
    private const val CHANGE_REQUEST = 0x0003
    private const val CHANGED_ADDRESS = 0x0005
    private const val XOR_MAPPED_ADDRESS = 0x0020
    private const val XOR_MAPPED_ADDRESS_OLD = 0x8020
    private const val RESPONSE_ORIGIN = 0x802B
    private const val OTHER_ADDRESS = 0x802C
    private const val MAX_ATTRIBUTES = 64

    fun request(txid: ByteArray, change: Int = 0): ByteArray {
        // txid must be 12 bytes, and change may only hold CHANGE_IP (4) and CHANGE_PORT (2).
        // Anything else throws IllegalArgumentException.
        require(txid.size == 12 && change and (CHANGE_IP or CHANGE_PORT).inv() == 0)
        // The request is a 20-byte header, plus an 8-byte CHANGE-REQUEST attribute (4-byte header
        // and 4-byte value) when any change bit is set.
        val out = ByteArray(if (change != 0) 28 else 20)
        putShort(out, 0, BINDING_REQUEST)
        // The length field counts only the bytes after the 20-byte header, so it is 0 or 8.
        putShort(out, 2, out.size - 20)
        TestPacket.putInt(out, 4, MAGIC)
        txid.copyInto(out, 8)
        if (change != 0) {
            putShort(out, 20, CHANGE_REQUEST)
            putShort(out, 22, 4)
            TestPacket.putInt(out, 24, change)
        }
        return out
    }

    class Answer(val mapped: V4Endpoint, val other: V4Endpoint?, val origin: V4Endpoint?)

    fun parse(data: ByteArray, length: Int, txid: ByteArray): Answer? {
        /**
         * length is the count of bytes received, which may be smaller than the buffer.
         */
        if (length !in 20..MAX_MESSAGE || length > data.size || txid.size != 12) return null
        if (readShort(data, 0) != BINDING_SUCCESS) return null
        val bodyLength = readShort(data, 2)
        /**
         * The declared body length must equal what actually arrived and must be a multiple of 4.
         */
        if (bodyLength != length - 20 || bodyLength % 4 != 0) return null
        if (TestPacket.getInt(data, 4) != MAGIC) return null
        for (i in 0 until 12) if (data[8 + i] != txid[i]) return null
        var mapped: V4Endpoint? = null
        var xorMapped: V4Endpoint? = null
        var other: V4Endpoint? = null
        var changed: V4Endpoint? = null
        var origin: V4Endpoint? = null
        var p = 20
        var count = 0
        while (p + 4 <= length) {
            if (++count > MAX_ATTRIBUTES) return null
            val type = readShort(data, p)
            val len = readShort(data, p + 2)
            val value = p + 4
            // An attribute whose value runs past the received length rejects the whole message.
            if (value + len > length) return null
            when (type) {
                // A later duplicate is ignored only once a usable address is stored. If the first
                // attribute of a kind is malformed, address returns null and a later one of that
                // kind can still fill the slot.
                MAPPED_ADDRESS -> if (mapped == null) mapped = address(data, value, len, false)
                XOR_MAPPED_ADDRESS, XOR_MAPPED_ADDRESS_OLD ->
                    if (xorMapped == null) xorMapped = address(data, value, len, true)
                OTHER_ADDRESS -> if (other == null) other = address(data, value, len, false)
                CHANGED_ADDRESS -> if (changed == null) changed = address(data, value, len, false)
                RESPONSE_ORIGIN -> if (origin == null) origin = address(data, value, len, false)
            }
            // Attribute values are padded to a multiple of 4 bytes.
            p = value + ((len + 3) and -4)
        }
        /**
         * The attributes must end exactly at length, so a final attribute whose padding runs past
         * the end is refused.
         */
        if (p != length) return null
        /**
         * Without a usable mapped address there is no Answer. OTHER-ADDRESS takes precedence over
         * CHANGED-ADDRESS for the alternate server.
         */
        return Answer(xorMapped ?: mapped ?: return null, other ?: changed, origin)
    }

    // Only IPv4 (family 1) addresses are accepted.
    private fun address(d: ByteArray, o: Int, len: Int, xor: Boolean): V4Endpoint? {
        // Byte o is reserved and byte o+1 is the family, which must be 1. The length of 8 is 4
        // bytes of family and port plus 4 bytes of address.
        if (len != 8 || d[o + 1].toInt() != 1) return null
        var port = readShort(d, o + 2)
        val ip = d.copyOfRange(o + 4, o + 8)
        if (xor) {
            // The port is XORed with the cookie's top 16 bits (0x2112), and each address byte with
            // the cookie byte at the same position, most significant first.
            port = port xor (MAGIC ushr 16)
            for (i in 0 until 4) ip[i] = (ip[i].toInt() xor ((MAGIC ushr (24 - i * 8)) and 0xFF)).toByte()
        }
        return V4Endpoint(ip, port)
    }

    /**
     * Big-endian 16-bit read, giving 0..65535.
     */
    private fun readShort(b: ByteArray, o: Int): Int = (b[o].toInt() and 0xFF shl 8) or (b[o + 1].toInt() and 0xFF)
    private fun putShort(b: ByteArray, o: Int, v: Int) {
        b[o] = (v ushr 8).toByte()
        b[o + 1] = v.toByte()
    }
}
