package com.brarator.chat.protocol.sync

import kotlin.math.min

/**
 * Sync wire constants and item chunking for the three message classes.
 */
object SyncProtocol {
    // Message classes
    const val CLASS_DAG = 0x00
    const val CLASS_DICT = 0x01
    const val CLASS_FILE = 0x02

    // Message types
    const val MSG_HAVE: Byte = 0x15      // compact digest of what we have
    const val MSG_WANT: Byte = 0x16      // requested ids
    const val MSG_DATA: Byte = 0x17      // chunked item body
    const val MSG_RECEIPT: Byte = 0x18   // read receipt

    /** Chunk size for item data. */
    const val CHUNK = 1100
    /** Items bigger than this (peer input only) are dropped, never assembled. */
    const val ITEM_MAX = 32_768
    /** Single-packet payload budget. */
    const val ATOM = 1_200
    /** Maximum wire packet size. */
    const val PACKET_MAX = 1280

    /**
     * Ceiling division: 2_500 bytes give 3 chunks (1100, 1100, 300); 32_768 give 30; zero or less
     * gives 1.
     */
    fun chunkCountFor(size: Int) = if (size <= 0) 1 else (size + CHUNK - 1) / CHUNK

    /** Cut [bytes] into CHUNK-sized pieces (a zero-length item still yields 1). */
    fun chunkize(bytes: ByteArray): List<ByteArray> {
        // One empty chunk keeps the count equal to chunkCountFor(0), so a zero-length item still
        // travels as a single DATA message.
        if (bytes.isEmpty()) return listOf(ByteArray(0))
        val out = ArrayList<ByteArray>(chunkCountFor(bytes.size))
        var i = 0
        while (i < bytes.size) {
            val e = min(i + CHUNK, bytes.size)
            out.add(bytes.copyOfRange(i, e))
            i = e
        }
        return out
    }
}
