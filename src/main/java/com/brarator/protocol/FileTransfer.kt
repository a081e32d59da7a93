package com.brarator.protocol

import java.util.LinkedHashMap

class FileTransfer {
    class ProgressInfo(val have: Int, val total: Int) {
        operator fun component1(): Int = have
        operator fun component2(): Int = total
    }
    class Served(val chunk: ByteArray, val proof: List<FileSync.Step>) {
        operator fun component1(): ByteArray = chunk
        operator fun component2(): List<FileSync.Step> = proof
    }

    private class Held(val manifest: FileSync.Manifest, val chunks: List<ByteArray>) {
        val levels: List<List<ByteArray>> = FileSync.levels(chunks)
    }
    private class Down(val manifest: FileSync.Manifest) {
        val parts = arrayOfNulls<ByteArray>(manifest.chunkCount)
        var have = 0
        val inFlight = LinkedHashMap<Int, Long>()
        var lastChunkAt: Long = Clock.nowMs()
    }

    private val held = LinkedHashMap<String, Held>()
    private val down = LinkedHashMap<String, Down>()
    private fun key(hash: ByteArray) = hex(hash)

    /** True if the proof's length and sibling sides are exactly those of leaf [index] in a tree of [count] leaves. */
    private fun proofMatchesIndex(proof: List<FileSync.Step>, index: Int, count: Int): Boolean {
        var idx = index; var size = count; var s = 0
        while (size > 1) {
            if ((idx xor 1) < size) {
                if (s >= proof.size || proof[s].siblingOnRight != ((idx and 1) == 0)) return false
                s++
            }
            idx /= 2; size = (size + 1) / 2
        }
        return s == proof.size
    }

    /** Offer a file from raw bytes; returns the manifest to announce. */
    fun offer(data: ByteArray, chunkSize: Int): FileSync.Manifest {
        val chunks = FileSync.chunk(data, chunkSize)
        val m = FileSync.buildManifest(data, chunkSize)
        held[key(m.root)] = Held(m, chunks)
        return m
    }

    fun have(fileHash: ByteArray): Boolean = held.containsKey(key(fileHash))

    /** Chunks held and total for a file; (0, 0) if unknown. */
    fun progress(fileHash: ByteArray): ProgressInfo {
        held[key(fileHash)]?.let { return ProgressInfo(it.manifest.chunkCount, it.manifest.chunkCount) }
        down[key(fileHash)]?.let { return ProgressInfo(it.have, it.manifest.chunkCount) }
        return ProgressInfo(0, 0)
    }

    /** Serve one chunk + proof to a peer; null if absent or index out of range. */
    fun serve(fileHash: ByteArray, index: Int): Served? {
        val h = held[key(fileHash)] ?: return null
        if (index !in h.chunks.indices) return null
        return Served(h.chunks[index], FileSync.proofFromLevels(h.levels, index))
    }

    fun beginDownload(manifest: FileSync.Manifest) {
        val k = key(manifest.root)
        if (!held.containsKey(k) && !down.containsKey(k)) down[k] = Down(manifest)
    }

    /** Next chunk indices to request for [fileHash], bounded by [maxInFlight]. */
    fun nextBatch(fileHash: ByteArray, maxInFlight: Int, now: Long): List<Int> {
        val d = down[key(fileHash)] ?: return arrayListOf()
        val room = maxInFlight - d.inFlight.size
        if (room <= 0) return arrayListOf()
        val batch = ArrayList<Int>(room)
        var i = 0
        while (i < d.manifest.chunkCount && batch.size < room) {
            if (d.parts[i] == null && !d.inFlight.containsKey(i)) {
                d.inFlight[i] = now; batch.add(i)
            }
            i++
        }
        return batch
    }

    /** Expire in-flight requests older than [timeoutMs]; clear all of them if no chunk arrived within [stallMs]. */
    fun reap(fileHash: ByteArray, now: Long, timeoutMs: Long, stallMs: Long = Long.MAX_VALUE) {
        val d = down[key(fileHash)] ?: return
        if (d.inFlight.isNotEmpty() && now - d.lastChunkAt > stallMs) {
            d.inFlight.clear(); d.lastChunkAt = now; return
        }
        val stale = d.inFlight.filterValues { now - it > timeoutMs }.keys.toList()
        for (i in stale) d.inFlight.remove(i)
    }

    /** Verify and store a chunk; true if accepted. On completion, the file moves to held. */
    fun receiveChunk(fileHash: ByteArray, index: Int, chunk: ByteArray, proof: List<FileSync.Step>): Boolean {
        val k = key(fileHash)
        val d = down[k] ?: return false
        d.inFlight.remove(index); d.lastChunkAt = Clock.nowMs()
        if (index !in 0 until d.manifest.chunkCount) return false
        if (d.parts[index] != null) return false
        if (!proofMatchesIndex(proof, index, d.manifest.chunkCount)) return false
        if (!FileSync.verifyChunk(d.manifest.root, chunk, proof)) return false
        d.parts[index] = chunk
        d.have++
        if (d.have == d.manifest.chunkCount) {
            val chunks = d.parts.map { it!! }
            held[k] = Held(d.manifest, chunks)
            down.remove(k)
        }
        return true
    }

    /** Feed a decoded [FileWire.ChunkData] into [receiveChunk]. */
    fun onChunkData(data: FileWire.ChunkData): Boolean =
        receiveChunk(data.fileHash, data.index, data.chunk, data.proof)

    fun activeDownloads(): List<ByteArray> = down.values.map { it.manifest.root }

    fun isComplete(fileHash: ByteArray): Boolean = held.containsKey(key(fileHash))

    fun assembled(fileHash: ByteArray): ByteArray? =
        held[key(fileHash)]?.let { FileSync.reassemble(it.chunks) }
}
