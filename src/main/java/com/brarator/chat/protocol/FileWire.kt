/*
 * Turns transfer messages into byte arrays and back with WireWriter and WireReader. Each decoder
 * reads fields in exactly the order its encoder writes them.
 */
package com.brarator.chat.protocol

object FileWire {
    data class ChunkData(val fileHash: ByteArray, val index: Int, val chunk: ByteArray, val proof: List<FileSync.Step>)

    /**
     * The root is written raw with no length prefix, so decodeManifest's fixed 32-byte read lines
     * up only for a 32-byte root.
     */
    fun encodeManifest(m: FileSync.Manifest): ByteArray =
        WireWriter().bytes(m.root).uvarint(m.totalSize).uvarint(m.chunkSize).uvarint(m.chunkCount).toByteArray()

    fun decodeManifest(b: ByteArray): FileSync.Manifest {
        val r = WireReader(b)
        return FileSync.Manifest(r.bytes(32), r.uvarint(), r.uvarint().toInt(), r.uvarint().toInt())
    }

    fun encodeChunkRequest(fileHash: ByteArray, indices: List<Int>): ByteArray {
        // The layout is the 32-byte hash, then the index count, then each index as a uvarint.
        val w = WireWriter().bytes(fileHash).uvarint(indices.size)
        for (i in indices) w.uvarint(i)
        return w.toByteArray()
    }

    fun decodeChunkRequest(b: ByteArray): Pair<ByteArray, List<Int>> {
        val r = WireReader(b)
        val fh = r.bytes(32)
        val n = r.uvarint().toInt()
        val indices = (0 until n).map { r.uvarint().toInt() }
        return fh to indices
    }

    fun encodeChunkData(fileHash: ByteArray, index: Int, chunk: ByteArray, proof: List<FileSync.Step>): ByteArray {
        val w = WireWriter().bytes(fileHash).uvarint(index).lenBytes(chunk).uvarint(proof.size)
        // Each proof step is its raw hash followed by one flag byte, 1 for a sibling on the right.
        // decodeChunkData treats any other byte as left.
        for (s in proof) { w.bytes(s.hash); w.u8(if (s.siblingOnRight) 1 else 0) }
        return w.toByteArray()
    }

    fun decodeChunkData(b: ByteArray): ChunkData {
        val r = WireReader(b)
        val fh = r.bytes(32)
        val idx = r.uvarint().toInt()
        val chunk = r.lenBytes()
        val n = r.uvarint().toInt()
        val proof = (0 until n).map { FileSync.Step(r.bytes(32), r.u8() == 1) }
        return ChunkData(fh, idx, chunk, proof)
    }
}
