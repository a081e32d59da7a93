/*
 * Encodes and decodes three file-sync messages (a manifest, a chunk request, and a chunk reply
 * with its proof) as flat byte strings written by WireWriter and parsed by WireReader. Each decode
 * reads fields in exactly the order its encode wrote them, so a change to one side must be
 * mirrored in the other. File hashes and proof-step hashes are raw 32-byte fields with no length
 * prefix, chunk bodies carry a length, and numbers and counts are unsigned varints. ChunkRequest
 * and ChunkData hold the decoded results.
 */
package com.brarator.protocol

import java.util.ArrayList

/** Binary encodings for file-sync payloads. Malformed input throws [FormatException]. */
object FileWire {
    /**
     * Result of decodeChunkRequest; the componentN operators let callers destructure it as val
     * (hash, indices).
     */
    class ChunkRequest(val fileHash: ByteArray, val indices: List<Int>) {
        operator fun component1(): ByteArray = fileHash

        operator fun component2(): List<Int> = indices
    }

    /**
     * Result of decodeChunkData, with the proof steps kept in wire order.
     */
    class ChunkData(
        val fileHash: ByteArray,
        val index: Int,
        val chunk: ByteArray,
        val proof: List<FileSync.Step>,
    )

    /**
     * Layout: raw root bytes, then totalSize, chunkSize and chunkCount as uvarints; the root must
     * be 32 bytes for decodeManifest to read it back.
     */
    fun encodeManifest(manifest: FileSync.Manifest): ByteArray =
        WireWriter().bytes(manifest.root).uvarint(manifest.totalSize).uvarint(manifest.chunkSize.toLong())
            .uvarint(manifest.chunkCount.toLong()).toByteArray()

    fun decodeManifest(bytes: ByteArray): FileSync.Manifest {
        val r = WireReader(bytes)
        /**
         * Fields are read in the write order: root, total size, chunk size, chunk count.
         */
        val root = r.bytes(32)
        val totalSize = r.uvarint()
        val chunkSize = r.uvarint().toInt()
        val chunkCount = r.uvarint()
        if (chunkCount < 0 || chunkCount > Int.MAX_VALUE) throw FormatException("bad chunk count")
        return FileSync.Manifest(root, totalSize, chunkSize, chunkCount.toInt())
    }

    fun encodeChunkRequest(fileHash: ByteArray, indices: List<Int>): ByteArray {
        // Layout: hash, index count, then one uvarint per index in list order; an empty list
        // writes just the hash and a zero count.
        val w = WireWriter().bytes(fileHash).uvarint(indices.size.toLong())
        for (idx in indices) w.uvarint(idx.toLong())
        return w.toByteArray()
    }

    fun decodeChunkRequest(bytes: ByteArray): ChunkRequest {
        val r = WireReader(bytes)
        val hash = r.bytes(32)
        val count = r.uvarint().toInt()
        // A count that is negative after conversion to Int is rejected before any allocation.
        if (count < 0) throw FormatException("bad index count")
        // Every index takes at least one byte, so capping the capacity at the bytes left keeps a
        // huge declared count from preallocating a huge list; a short buffer then fails inside
        // uvarint.
        val indices = ArrayList<Int>(count.coerceAtMost(r.remaining))
        for (i in 0 until count) indices.add(r.uvarint().toInt())
        return ChunkRequest(hash, indices)
    }

    fun encodeChunkData(fileHash: ByteArray, index: Int, chunk: ByteArray, proof: List<FileSync.Step>): ByteArray {
        // Layout: hash, index, length-prefixed chunk, step count, then per step its 32-byte hash
        // and one side byte, 1 when siblingOnRight.
        val w = WireWriter().bytes(fileHash).uvarint(index.toLong()).lenBytes(chunk).uvarint(proof.size.toLong())
        for (s in proof) w.bytes(s.hash).u8(if (s.siblingOnRight) 1 else 0)
        return w.toByteArray()
    }

    fun decodeChunkData(bytes: ByteArray): ChunkData {
        val r = WireReader(bytes)
        val hash = r.bytes(32)
        val index = r.uvarint().toInt()
        val chunk = r.lenBytes()
        val n = r.uvarint().toInt()
        if (n < 0) throw FormatException("bad proof length")
        // Each proof step is a 32-byte hash plus one side byte.
        val proof = ArrayList<FileSync.Step>(n.coerceAtMost(r.remaining / 33))
        // Any side byte other than 1 decodes as siblingOnRight false.
        for (i in 0 until n) proof.add(FileSync.Step(r.bytes(32), r.u8() == 1))
        return ChunkData(hash, index, chunk, proof)
    }
}
