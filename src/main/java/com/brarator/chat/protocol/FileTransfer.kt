/*
 * Keeps chunked files for both ends of a transfer, keyed by their manifest's Merkle root. A sender
 * calls offer, then serve for each requested index. A receiver calls beginDownload, then
 * repeatedly nextBatch to plan requests and reap to free stale ones, passing replies to
 * receiveChunk. Each chunk's proof is checked for shape and against the root before storing. The
 * last accepted chunk moves the file from the download table to the held table, where serve and
 * assembled can use it.
 */
package com.brarator.chat.protocol

class FileTransfer {
    private class Held(val manifest: FileSync.Manifest, val chunks: List<ByteArray>)

    private class Down(val manifest: FileSync.Manifest) {
        /**
         * Null slots mark chunks not yet accepted, and have counts the filled ones, so the
         * download is complete when have reaches chunkCount.
         */
        val parts = arrayOfNulls<ByteArray>(manifest.chunkCount)
        var have = 0
        /**
         * Maps a chunk index to its request time, so nextBatch skips it and reap can expire it.
         */
        val inFlight = HashMap<Int, Long>()
    }

    private val held = HashMap<String, Held>()
    private val down = HashMap<String, Down>()

    /**
     * Hex strings are the map keys because ByteArray equality and hashing go by identity, not
     * content.
     */
    private fun hx(b: ByteArray): String = b.joinToString("") { h -> "%02x".format(h) }

    // true if the proof's length and sibling sides are exactly those of leaf [index] in a tree of [count] leaves
    private fun proofMatchesIndex(proof: List<FileSync.Step>, index: Int, count: Int): Boolean {
        // Each pass climbs one tree level, and a node with no sibling adds no step. For count 3
        // and index 2, level one has no sibling and level two has idx 1 with its sibling on the
        // left, so only a single step with siblingOnRight false passes.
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

    // --- sender: offer ---
    fun offer(data: ByteArray, chunkSize: Int = 16384): FileSync.Manifest {
        val chunks = FileSync.chunk(data, chunkSize)
        val m = FileSync.manifest(data, chunkSize)
        held[hx(m.root)] = Held(m, chunks)
        return m
    }

    fun have(fileHash: ByteArray): Boolean = held.containsKey(hx(fileHash))

    fun manifestOf(fileHash: ByteArray): FileSync.Manifest? = held[hx(fileHash)]?.manifest

    // --- sender: serve ---
    fun serve(fileHash: ByteArray, index: Int): Pair<ByteArray, List<FileSync.Step>>? {
        val h = held[hx(fileHash)] ?: return null
        if (index !in h.chunks.indices) return null
        return h.chunks[index] to FileSync.proof(h.chunks, index)
    }

    // --- receiver: begin ---
    fun beginDownload(manifest: FileSync.Manifest) {
        if (!consistent(manifest)) return
        // A file already held is not fetched again, and getOrPut keeps an existing download's
        // progress on a repeated call.
        if (!held.containsKey(hx(manifest.root)))
            down.getOrPut(hx(manifest.root)) { Down(manifest) }
    }

    // chunk count must match the declared size split into chunks of the declared size
    private fun consistent(m: FileSync.Manifest): Boolean {
        if (m.chunkSize <= 0 || m.chunkCount < 0 || m.totalSize < 0) return false
        val size = m.chunkSize.toLong()
        if (m.chunkCount.toLong() * size < m.totalSize) return false
        // With chunkSize 10 and totalSize 25, only chunkCount 3 passes, since 30 covers 25 and 20
        // does not.
        return m.chunkCount <= 1 || (m.chunkCount - 1).toLong() * size < m.totalSize
    }

    fun isDownloading(fileHash: ByteArray): Boolean = down.containsKey(hx(fileHash))

    // --- receiver: request planning ---
    fun neededChunks(fileHash: ByteArray): List<Int> {
        val d = down[hx(fileHash)] ?: return emptyList()
        return (0 until d.manifest.chunkCount).filter { d.parts[it] == null }
    }

    // up to (maxInFlight - already in flight) not-yet-received, not-in-flight indices, marked in flight at [now]
    fun nextBatch(fileHash: ByteArray, maxInFlight: Int, now: Long): List<Int> {
        val d = down[hx(fileHash)] ?: return emptyList()
        // With maxInFlight 4 and one request outstanding, at most 3 indices come back, lowest
        // first.
        val room = maxInFlight - d.inFlight.size
        if (room <= 0) return emptyList()
        val batch = ArrayList<Int>(room)
        for (i in 0 until d.manifest.chunkCount) {
            if (batch.size == room) break
            if (d.parts[i] == null && !d.inFlight.containsKey(i)) { d.inFlight[i] = now; batch.add(i) }
        }
        return batch
    }

    fun reap(fileHash: ByteArray, now: Long, timeoutMs: Long) {
        val d = down[hx(fileHash)] ?: return
        // Removed indices become eligible for nextBatch again, while a request exactly timeoutMs
        // old is kept.
        d.inFlight.entries.removeIf { now - it.value > timeoutMs }
    }

    // --- receiver: receive (Merkle-proof-verified) ---
    fun receiveChunk(fileHash: ByteArray, index: Int, chunk: ByteArray, proof: List<FileSync.Step>): Boolean {
        val d = down[hx(fileHash)] ?: return false
        // The slot is freed even if the chunk is then rejected, so it can be requested again.
        d.inFlight.remove(index)
        if (index !in 0 until d.manifest.chunkCount) return false
        if (d.parts[index] != null) return false
        if (!proofMatchesIndex(proof, index, d.manifest.chunkCount)) return false
        if (!FileSync.verifyChunk(d.manifest.root, chunk, proof)) return false
        d.parts[index] = chunk
        d.have += 1
        if (d.have == d.manifest.chunkCount) {
            // complete: promote to held
            val chunks = d.parts.map { part: ByteArray? -> part!! }
            held[hx(fileHash)] = Held(d.manifest, chunks)
            down.remove(hx(fileHash))
        }
        return true
    }

    fun onChunkData(cd: FileWire.ChunkData): Boolean = receiveChunk(cd.fileHash, cd.index, cd.chunk, cd.proof)

    // download lifecycle
    fun activeDownloads(): List<ByteArray> = down.values.map { it.manifest.root }
    fun progress(fileHash: ByteArray): Pair<Int, Int> {
        val h = held[hx(fileHash)]
        if (h != null) return h.manifest.chunkCount to h.manifest.chunkCount
        val d = down[hx(fileHash)]
        if (d != null) return d.have to d.manifest.chunkCount
        return 0 to 0
    }
    fun isComplete(fileHash: ByteArray): Boolean = held.containsKey(hx(fileHash))
    fun assembled(fileHash: ByteArray): ByteArray? = held[hx(fileHash)]?.let { FileSync.reassemble(it.chunks) }
}
