/*
 * Converts the sync data, have and want messages to bytes with WireWriter and back with
 * WireReader. Every message starts with a class id byte. Each decoder must read fields in exactly
 * the order its encoder writes them. Only want has optional content: a tagged trailing ancestor
 * ask, bounded on both sides and attached to a whole-payload want.
 */
package com.brarator.sync

import com.brarator.protocol.FormatException
import com.brarator.protocol.WireReader
import com.brarator.protocol.WireWriter

/** Wire codecs for the sync payload messages (data, have, want).
 */
object SyncWire {
    // data: class id (u8), id (32 bytes), count, chunk index, chunk total (uvarint each), chunk
    // bytes (length-prefixed).
    fun encodeData(
        cls: Int,
        id: ByteArray,
        count: Int,
        index: Int,
        total: Int,
        chunk: ByteArray,
    ): ByteArray = WireWriter()
        .u8(cls).bytes(id)
        .uvarint(count.toLong()).uvarint(index.toLong()).uvarint(total.toLong())
        .lenBytes(chunk)
        .toByteArray()

    // Decode a data message.
    fun decodeData(bytes: ByteArray): SyncData {
        // The id is read as a fixed 32 bytes. An id of any other length passed to encodeData would
        // shift every field after it.
        val reader = WireReader(bytes)
        val cls = reader.u8()
        val id = reader.bytes(32)
        val count = reader.uvarint().toInt()
        val index = reader.uvarint().toInt()
        val total = reader.uvarint().toInt()
        val chunk = reader.lenBytes()
        return SyncData(cls, id, count, index, total, chunk)
    }

    // have: class id (u8), then the digest bytes.
    fun encodeHave(cls: Int, digest: ByteArray): ByteArray =
        WireWriter().u8(cls).bytes(digest).toByteArray()

    // Decode a have message: everything after the class id is the digest.
    fun decodeHave(bytes: ByteArray): Pair<Int, ByteArray> {
        // The digest has no length prefix, so its length comes from the message length. For
        // example, a 33-byte message yields a 32-byte digest.
        val reader = WireReader(bytes)
        val cls = reader.u8()
        return Pair(cls, reader.bytes(reader.remaining))
    }

    // want: class id (u8), count (uvarint), then per entry: id (32), partial flag (u8),
    // and for partial: count (uvarint), indices (uvarint each). Then an optional ancestor ask,
    // trailing and tagged 0xa1: max (uvarint, clamped to 0..64), stop count (uvarint, at most 16)
    // and the stop hashes (32 each).
    fun encodeWant(cls: Int, wants: List<Want>): ByteArray {
        val w = WireWriter().u8(cls).uvarint(wants.size.toLong())
        for (want in wants) {
            w.bytes(want.id)
            val indices = want.indices
            // Flag 0 marks a whole-payload want. Flag 1 is followed by a count and the indices, so
            // an empty index list still stays distinct from null.
            if (indices == null) {
                w.u8(0)
            } else {
                w.u8(1).uvarint(indices.size.toLong())
                for (index in indices) {
                    w.uvarint(index.toLong())
                }
            }
        }
        // The ancestor ask rides on the first whole-payload want, if that want carries one.
        val ask = wants.firstOrNull { it.indices == null }?.ancestors
        if (ask != null) {
            // Stops are cut to 16 and max is clamped to 0..64. For example, 20 stops with max 100
            // send 16 stops and max 64, which are the limits decodeWant enforces.
            val stopCount = minOf(ask.stop.size, 16)
            w.u8(0xa1).uvarint(ask.max.coerceIn(0, 64).toLong())
                .uvarint(stopCount.toLong())
            for (index in 0 until stopCount) {
                w.bytes(ask.stop[index])
            }
        }
        return w.toByteArray()
    }

    // Decode a want message.
    fun decodeWant(bytes: ByteArray): Pair<Int, List<Want>> {
        val reader = WireReader(bytes)
        val cls = reader.u8()
        val count = reader.uvarint().toInt()
        val wants = listForCount<Want>(count)
        for (i in 0 until count) {
            val id = reader.bytes(32)
            // Any nonzero flag byte is read as a partial want.
            val indices = if (reader.u8() == 0) {
                null
            } else {
                val indexCount = reader.uvarint().toInt()
                val indexList = listForCount<Int>(indexCount)
                for (j in 0 until indexCount) {
                    indexList.add(reader.uvarint().toInt())
                }
                indexList
            }
            wants.add(Want(id, indices))
        }
        // Optional trailing ancestor ask.
        if (reader.remaining > 0) {
            if (reader.u8() == 0xa1) {
                // An out-of-range max is clamped rather than rejected. A stop count above 16
                // throws and fails the whole message.
                val maxCount = reader.uvarint().coerceIn(0L, 64L).toInt()
                val stopCount = reader.uvarint()
                if (stopCount < 0L || stopCount > 16L) {
                    throw FormatException("too many ancestor stops")
                }
                val stop = ArrayList<ByteArray>(stopCount.toInt())
                for (j in 0 until stopCount.toInt()) {
                    stop.add(reader.bytes(32))
                }
                // The ask goes to the first whole-payload want in the list. If every want is
                // partial, the ask is read and then dropped.
                val wanted = wants.indexOfFirst { it.indices == null }
                if (wanted >= 0) {
                    wants[wanted] = wants[wanted].withAncestors(AncestorAsk(maxCount, stop))
                }
            }
        }
        return Pair(cls, wants)
    }

}
