/*
 * Collects the message types, class ids and size limits shared by the sync code, and splits item
 * bytes into chunks. chunkCountFor rounds up, so 2500 bytes need (2500 + 1099) / 1100 = 3 chunks,
 * and zero or negative sizes count as one chunk; chunkize produces exactly that many pieces.
 */
package com.brarator.sync

/**
 * Wire-protocol constants of the sync engine.
 *
 * The engine is uniform across item classes (DAG, dictionary, file, blob): it
 * never sees the item's structure, only opaque (classId, itemId, bytes).
 * A [ISyncSource] per class tells the engine what to inventory, what it wants
 * from a peer, and how to produce bytes for an ID.
 */
object SyncProtocol {
    // Class registry.
    const val ClassDag = 0
    const val ClassDict = 1
    const val ClassFile = 2
    const val ClassBlob = 3

    // Message types.
    const val MsgHave: Byte = 0x15
    const val MsgWant: Byte = 0x16
    const val MsgData: Byte = 0x17
    const val MsgReceipt: Byte = 0x18
    const val MsgReceipts: Byte = 0x19
    const val MsgTree: Byte = 0x1C

    /** Size budget of one produced atom. */
    const val Atom = 1200
    /** Transfer chunk body size. */
    const val Chunk = 1100
    /** Whole-item size ceiling. */
    const val ItemMax = 32 * 1024
    /** Largest payload frame accepted. */
    const val PacketMax = 1280

    // Request flags (Want byte).
    /** "Also walk up this item's ancestors". */
    const val WantExtAncestors = 0xA1
    /** Hard caps on the ancestor chase. */
    const val MaxAncestors = 64
    /** Reduced walk for low-bandwidth senders. */
    const val MaxAncestorsLowBandwidth = 16
    const val MaxAncestorStops = 16

    /** How many chunks an item of [size] bytes needs. */
    fun chunkCountFor(size: Int): Int = if (size > 0) (size + Chunk - 1) / Chunk else 1

    /** Split item bytes into Chunk-sized pieces; empty input yields one empty chunk. */
    fun chunkize(bytes: ByteArray): List<ByteArray> {
        // The empty case returns one empty piece, matching chunkCountFor(0) = 1.
        if (bytes.isEmpty()) return arrayListOf(ByteArray(0))
        // Presized with the exact count the loop below will produce.
        val out = ArrayList<ByteArray>(chunkCountFor(bytes.size))
        var i = 0
        while (i < bytes.size) {
            // Every piece is Chunk bytes except the last, e.g. 2500 bytes give 1100, 1100 and 300.
            val take = minOf(Chunk, bytes.size - i)
            out.add(bytes.copyOfRange(i, i + take)); i += take
        }
        return out
    }
}
