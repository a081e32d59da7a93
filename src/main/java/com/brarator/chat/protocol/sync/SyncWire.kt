package com.brarator.chat.protocol.sync

import com.brarator.chat.protocol.WireReader
import com.brarator.chat.protocol.WireWriter

/** Byte codec for the sync payloads. `cls` is the class byte written first;
 *  `id` is a 32-byte event id as a raw byte array. */
object SyncWire {

    /** A Data chunk: one slice of event `id`'s encoded bytes. */
    data class Data(
        val cls: Int,
        val id: ByteArray,
        val count: Int,
        val index: Int,
        val total: Int,
        val chunk: ByteArray,
    )

    /**
     * Field order here must match decodeData; the id goes out with no length prefix, so it must be
     * exactly 32 bytes or every later field misaligns on decode.
     */
    fun encodeData(cls: Int, id: ByteArray, count: Int, index: Int, total: Int, chunk: ByteArray): ByteArray =
        WireWriter().u8(cls).bytes(id).uvarint(count.toLong()).uvarint(index.toLong()).uvarint(total.toLong())
            .lenBytes(chunk).toByteArray()

    fun decodeData(b: ByteArray): Data {
        val r = WireReader(b)
        val cls = r.u8(); val id = r.bytes(32)
        val count = r.uvarint().toInt(); val index = r.uvarint().toInt(); val total = r.uvarint().toInt()
        return Data(cls, id, count, index, total, r.lenBytes())
    }

    /** A Have digest: the class byte followed by the digest bytes. */
    fun encodeHave(cls: Int, digest: ByteArray): ByteArray = WireWriter().u8(cls).bytes(digest).toByteArray()

    fun decodeHave(b: ByteArray): Pair<Int, ByteArray> {
        // The digest has no length prefix and takes every byte after the class byte, so nothing
        // can follow it.
        val r = WireReader(b); return r.u8() to r.bytes(r.remaining)
    }

    /** A Want set: the ids (and optional indices) the sender needs. Null [Want.indices] are written as mode 0. */
    fun encodeWant(cls: Int, wants: List<Want>): ByteArray {
        val w = WireWriter().u8(cls).uvarint(wants.size.toLong())
        for (wn in wants) {
            w.bytes(wn.id)
            val offs = wn.indices
            // Mode 0 means no index list; mode 1 is followed by a count and the indices, e.g. [2,
            // 5] writes 01 02 02 05.
            if (offs == null) w.u8(0) else { w.u8(1).uvarint(offs.size.toLong()); for (o in offs) w.uvarint(o.toLong()) }
        }
        return w.toByteArray()
    }

    fun decodeWant(b: ByteArray): Pair<Int, List<Want>> {
        val r = WireReader(b); val cls = r.u8()
        // Each entry takes at least 33 bytes (32-byte id plus mode byte), so a large declared
        // count cannot preallocate beyond what the input could hold.
        val n = r.uvarint().toInt(); val out = ArrayList<Want>(n.coerceIn(0, r.remaining / 33))
        repeat(n) {
            val id = r.bytes(32)
            if (r.u8() == 0) out.add(Want(id, null))
            else {
                val c = r.uvarint().toInt()
                // Each index is at least one varint byte, so remaining bounds the preallocation.
                val idx = ArrayList<Int>(c.coerceIn(0, r.remaining))
                repeat(c) { idx.add(r.uvarint().toInt()) }
                out.add(Want(id, idx))
            }
        }
        return cls to out
    }
}
