package com.brarator.chat.protocol.sync

import com.brarator.chat.protocol.WireReader
import com.brarator.chat.protocol.WireWriter

/** A signed TipReceipt: signer asserts they have received events
 *  up to a set of tips in network `net`. The signature covers [signedContent]. */
data class TipReceipt(
    val signer: ByteArray,      // 32-byte signer id
    val net: ByteArray,         // 32-byte network id
    val timestamp: Long,
    val tips: List<ByteArray>,  // 32-byte event ids
    val signature: ByteArray,
) {
    /** True iff this receipt covers every id in [frontier] — i.e. the signer is
     *  at least as caught up as the local frontier. */
    fun covers(frontier: Collection<ByteArray>): Boolean {
        // An empty frontier is covered by any receipt.
        if (frontier.isEmpty()) return true
        // Ids are compared as hex strings because ByteArray equality and hashing are by reference.
        val held = tips.map { it.hex() }.toHashSet()
        return frontier.all { it.hex() in held }
    }

    companion object {
        /** The signed bytes: `signer ‖ net ‖ timestamp ‖ tips…`. */
        fun signedContent(signer: ByteArray, net: ByteArray, timestamp: Long, tips: List<ByteArray>): ByteArray {
            // The signed bytes carry no tip count and no signature; encode adds both, so the two
            // layouts differ.
            val w = WireWriter().bytes(signer).bytes(net).uvarint(timestamp)
            for (t in tips) w.bytes(t)
            return w.toByteArray()
        }

        /** Wire encoding of a full receipt (content + signature) for transfer. */
        fun encode(r: TipReceipt): ByteArray {
            // Order must match decode; the tip count tells decode how many 32-byte ids follow.
            val w = WireWriter().bytes(r.signer).bytes(r.net).uvarint(r.timestamp).uvarint(r.tips.size.toLong())
            for (t in r.tips) w.bytes(t)
            w.lenBytes(r.signature)
            return w.toByteArray()
        }

        fun decode(b: ByteArray): TipReceipt {
            val r = WireReader(b)
            val signer = r.bytes(32); val net = r.bytes(32)
            val ts = r.uvarint(); val n = r.uvarint().toInt()
            // Each tip is 32 bytes, so remaining / 32 caps preallocation for an oversized count.
            val tips = ArrayList<ByteArray>(n.coerceIn(0, r.remaining / 32))
            repeat(n) { tips.add(r.bytes(32)) }
            return TipReceipt(signer, net, ts, tips, r.lenBytes())
        }

        private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
    }
}

/** Lowercase hex of the bytes, used as map keys. */
internal fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
