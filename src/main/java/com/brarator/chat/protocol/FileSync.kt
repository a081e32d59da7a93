package com.brarator.chat.protocol

/**
 * Content-addressed file chunking. Integrity is a binary Merkle root over the
 * chunk hashes (the root is the file hash). Each received chunk can be verified
 * against the root with a Merkle proof; a tampered chunk is rejected.
 */
object FileSync {

    const val DEFAULT_CHUNK = 16 * 1024
    /** Files smaller than this auto-propagate. */
    const val AUTO_PROPAGATE_MAX = 10 * 1024 * 1024

    /**
     * Distinct prefixes for leaves and nodes keep a leaf hash from ever matching an inner node
     * hash.
     */
    private val LEAF = byteArrayOf(0x00)
    private val NODE = byteArrayOf(0x01)

    /** Split into fixed-size chunks (an empty file is one empty chunk). */
    fun chunk(data: ByteArray, chunkSize: Int = DEFAULT_CHUNK): List<ByteArray> {
        // An empty file still gets one chunk, so its root is the leaf hash of no bytes and
        // chunkCount is 1.
        if (data.isEmpty()) return listOf(ByteArray(0))
        // This is ceiling division: 40 KiB in 16 KiB chunks gives 3 chunks of 16, 16 and 8 KiB.
        val out = ArrayList<ByteArray>((data.size + chunkSize - 1) / chunkSize)
        var i = 0
        while (i < data.size) {
            val end = minOf(i + chunkSize, data.size)
            out.add(data.copyOfRange(i, end)); i = end
        }
        return out
    }

    private fun leafHash(chunk: ByteArray) = Hashes.id(LEAF + chunk)
    private fun nodeHash(l: ByteArray, r: ByteArray) = Hashes.id(NODE + l + r)

    /** Binary Merkle root; an odd leaf is promoted unchanged. */
    fun root(chunks: List<ByteArray>): ByteArray {
        var level: List<ByteArray> = chunks.map { leafHash(it) }
        if (level.size == 1) return level[0]
        while (level.size > 1) {
            val next = ArrayList<ByteArray>((level.size + 1) / 2)
            var i = 0
            while (i < level.size) {
                // With 3 leaves a, b and c, the root is node(node(a, b), c).
                if (i + 1 < level.size) next.add(nodeHash(level[i], level[i + 1])) else next.add(level[i])
                i += 2
            }
            level = next
        }
        return level[0]
    }

    data class Manifest(
        val root: ByteArray,
        val totalSize: Long,
        val chunkSize: Int,
        val chunkCount: Int,
    ) {
        val fileHash: ByteArray get() = root          // the canonical file reference
        /**
         * This is a strict bound, so a file of exactly 10 MiB does not auto-propagate.
         */
        val autoPropagates: Boolean get() = totalSize < AUTO_PROPAGATE_MAX
    }

    fun manifest(data: ByteArray, chunkSize: Int = DEFAULT_CHUNK): Manifest {
        val c = chunk(data, chunkSize)
        return Manifest(root(c), data.size.toLong(), chunkSize, c.size)
    }

    /** One proof step: sibling hash + which side the sibling sits on. */
    data class Step(val hash: ByteArray, val siblingOnRight: Boolean)

    /** Merkle proof that chunk [index] belongs under the root. */
    fun proof(chunks: List<ByteArray>, index: Int): List<Step> {
        var level: List<ByteArray> = chunks.map { leafHash(it) }
        var idx = index
        val steps = ArrayList<Step>()
        while (level.size > 1) {
            val next = ArrayList<ByteArray>((level.size + 1) / 2)
            var i = 0
            while (i < level.size) {
                if (i + 1 < level.size) {
                    // No step is added at a level where idx is the unpaired last node. For 3
                    // chunks, index 2 gets a single step.
                    if (i == idx) steps.add(Step(level[i + 1], true))
                    else if (i + 1 == idx) steps.add(Step(level[i], false))
                    next.add(nodeHash(level[i], level[i + 1]))
                } else next.add(level[i])
                i += 2
            }
            // Halving idx gives the node's position on the next level, including a promoted one.
            idx /= 2; level = next
        }
        return steps
    }

    /** True iff [chunk] + [proof] authenticate under [root] (tampered chunk → false). */
    fun verifyChunk(root: ByteArray, chunk: ByteArray, proof: List<Step>): Boolean {
        var h = leafHash(chunk)
        // siblingOnRight means the running hash is the left input.
        for (s in proof) h = if (s.siblingOnRight) nodeHash(h, s.hash) else nodeHash(s.hash, h)
        return h.contentEquals(root)
    }

    /** Reassemble verified chunks. */
    fun reassemble(chunks: List<ByteArray>): ByteArray {
        var total = 0; for (c in chunks) total += c.size
        val out = ByteArray(total); var o = 0
        // Chunks are joined in list order, so they must arrive sorted by index.
        for (c in chunks) { c.copyInto(out, o); o += c.size }
        return out
    }

    /**
     * Authorized-distribution rule (pure; the caller supplies the DAG check). A file
     * is shared only if the peer can already see its hash in its DAG.
     */
    fun canShare(peerCanSeeFileHashInDag: Boolean): Boolean = peerCanSeeFileHashInDag
}
