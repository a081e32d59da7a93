/*
 * Serializes an envelope as a type byte, then a presence bitmask byte, then each present field in
 * fixed bit order: two 3-byte hints, two length-prefixed byte arrays, and a counted list of slot
 * pairs. decode learns which fields follow only from the bitmask, so encode and decode must keep
 * the same field order.
 */
package com.brarator.chat.protocol

/**
 * Encrypted envelope. A presence byte after the type marks which of the
 * optional fields follow.
 */
data class TelaEnvelope(
    val type: Int,
    val channelHint: ByteArray? = null,    // 3-byte hint
    val targetHint: ByteArray? = null,     // 3-byte hint
    val kemCiphertext: ByteArray? = null,
    val cipher: ByteArray? = null,
    val ring: List<RingSlot>? = null,
) {
    data class RingSlot(val kemCiphertext: ByteArray, val wrap: ByteArray)

    companion object {
        private const val F_CHANNEL = 1 shl 0
        private const val F_TARGET = 1 shl 1
        private const val F_KEM = 1 shl 2
        private const val F_CIPHER = 1 shl 3
        private const val F_RING = 1 shl 4

        fun encode(e: TelaEnvelope): ByteArray {
            val w = WireWriter()
            w.u8(e.type)
            var presence = 0
            // For example, an envelope carrying only channelHint and cipher gets presence 1 or 8 =
            // 9.
            if (e.channelHint != null) presence = presence or F_CHANNEL
            if (e.targetHint != null) presence = presence or F_TARGET
            if (e.kemCiphertext != null) presence = presence or F_KEM
            if (e.cipher != null) presence = presence or F_CIPHER
            if (e.ring != null) presence = presence or F_RING
            w.u8(presence)
            // copyOf(3) zero-pads a shorter hint or truncates a longer one, so decode can always
            // read exactly 3 bytes.
            e.channelHint?.let { w.bytes(it.copyOf(3)) }
            e.targetHint?.let { w.bytes(it.copyOf(3)) }
            e.kemCiphertext?.let { w.lenBytes(it) }
            e.cipher?.let { w.lenBytes(it) }
            // An empty ring still sets F_RING and writes a count of 0, so it decodes as an empty
            // list rather than null.
            e.ring?.let { slots ->
                w.uvarint(slots.size)
                for (s in slots) {
                    w.lenBytes(s.kemCiphertext)
                    w.lenBytes(s.wrap)
                }
            }
            return w.toByteArray()
        }

        fun decode(data: ByteArray): TelaEnvelope {
            val r = WireReader(data)
            val type = r.u8()
            val p = r.u8()
            return TelaEnvelope(
                type = type,
                channelHint = if ((p and F_CHANNEL) != 0) r.bytes(3) else null,
                targetHint = if ((p and F_TARGET) != 0) r.bytes(3) else null,
                kemCiphertext = if ((p and F_KEM) != 0) r.lenBytes() else null,
                cipher = if ((p and F_CIPHER) != 0) r.lenBytes() else null,
                ring = if ((p and F_RING) != 0)
                    r.uvarint().toInt().let { n ->
                        require(n <= data.size) { "ring slot count exceeds envelope size" }
                        (0 until n).map { RingSlot(r.lenBytes(), r.lenBytes()) }
                    }
                else null,
            )
        }
    }
}
