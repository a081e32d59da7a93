/*
 * Splits a byte array into fixed-size chunks, builds a Merkle tree over them, produces and checks
 * per-chunk sibling proofs, and joins chunks back together. The root, levels and proof functions
 * all apply the same combine rule: adjacent pairs are hashed left then right, and an odd trailing
 * node moves up to the next level unchanged. proofFromLevels must receive the output of levels for
 * the same chunk list. verifyChunk folds proof steps in order from the leaf up to the root.
 */
package com.brarator.protocol

import java.util.Arrays

object FileSync {
    const val DefaultChunk = 16384
    const val AutoPropagateMax = 10 * 1024 * 1024

    class Manifest(val root: ByteArray, val totalSize: Long, val chunkSize: Int, val chunkCount: Int)
    class Step(val hash: ByteArray, val siblingOnRight: Boolean)

    /**
     * Leaf and node hashes get different one-byte prefixes, so an internal node hash cannot be
     * passed off as the hash of a chunk.
     */
    private val Leaf = byteArrayOf(0)
    private val Node = byteArrayOf(1)

    /** Split raw data into fixed-size chunks. An empty file still yields one empty chunk. */
    fun chunk(data: ByteArray, chunkSize: Int): List<ByteArray> {
        if (data.isEmpty()) return arrayListOf(ByteArray(0))
        /**
         * Ceiling division: 40000 bytes with a chunk size of 16384 gives 3 chunks of 16384, 16384
         * and 7232 bytes.
         */
        val n = (data.size + chunkSize - 1) / chunkSize
        val outList = ArrayList<ByteArray>(n)
        var i = 0
        while (i < data.size) {
            val end = minOf(i + chunkSize, data.size)
            outList.add(slice(data, i, end))
            i = end
        }
        return outList
    }

    private fun leafHash(chunk: ByteArray): ByteArray = Hashes.id(ByteUtil.concat(Leaf, chunk))
    private fun nodeHash(l: ByteArray, r: ByteArray): ByteArray = Hashes.id(ByteUtil.concat(Node, l, r))

    /** Merkle root over chunk leaves; promote the odd trailing node. */
    fun root(chunks: List<ByteArray>): ByteArray {
        var level: List<ByteArray> = chunks.map { leafHash(it) }
        if (level.size == 1) return level[0]
        while (level.size > 1) {
            val next = ArrayList<ByteArray>((level.size + 1) / 2)
            var i = 0
            while (i < level.size) {
                // With 5 leaves a,b,c,d,e the levels shrink 5 → 3 (ab, cd, e) → 2 (abcd, e) → 1.
                if (i + 1 < level.size) next.add(nodeHash(level[i], level[i + 1])) else next.add(level[i])
                i += 2
            }
            level = next
        }
        return level[0]
    }

    fun buildManifest(data: ByteArray, chunkSize: Int): Manifest {
        val chunks = chunk(data, chunkSize)
        return Manifest(root(chunks), data.size.toLong(), chunkSize, chunks.size)
    }

    /** Sibling proof for one chunk; same leaf/node combine rule as [root]. */
    fun proof(chunks: List<ByteArray>, index: Int): List<Step> {
        var level: List<ByteArray> = chunks.map { leafHash(it) }
        var idx = index; val steps = ArrayList<Step>()
        while (level.size > 1) {
            val next = ArrayList<ByteArray>((level.size + 1) / 2)
            var i = 0
            while (i < level.size) {
                if (i + 1 < level.size) {
                    // A promoted trailing node adds no step, so leaf e of 5 gets a single proof
                    // step (abcd on the left).
                    if (i == idx) steps.add(Step(level[i + 1], true)) else if (i + 1 == idx) steps.add(Step(level[i], false))
                    next.add(nodeHash(level[i], level[i + 1]))
                } else next.add(level[i])
                i += 2
            }
            // Halving idx keeps it pointing at the node that contains the target leaf on the next
            // level up.
            level = next; idx /= 2
        }
        return steps
    }

    /** All Merkle levels from leaves to root; compute once, then proofFromLevels per chunk without rebuilding. */
    fun levels(chunks: List<ByteArray>): List<List<ByteArray>> {
        val levels = ArrayList<List<ByteArray>>()
        levels.add(chunks.map { leafHash(it) })
        while (levels[levels.size - 1].size > 1) {
            val level = levels[levels.size - 1]
            val next = ArrayList<ByteArray>((level.size + 1) / 2)
            var i = 0
            while (i < level.size) {
                next.add(if (i + 1 < level.size) nodeHash(level[i], level[i + 1]) else level[i])
                i += 2
            }
            levels.add(next)
        }
        return levels
    }

    /** Sibling proof for chunk [index] from prebuilt [levels]; O(log n). */
    fun proofFromLevels(levels: List<List<ByteArray>>, index: Int): List<Step> {
        val steps = ArrayList<Step>(); var idx = index
        for (l in 0 until levels.size - 1) {
            val level = levels[l]
            // XOR with 1 flips to the pair partner; if that partner is past the level's end, the
            // node was promoted and contributes no step.
            val sib = idx xor 1
            if (sib < level.size) steps.add(Step(level[sib], (idx and 1) == 0))
            idx /= 2
        }
        return steps
    }

    /** Recompute the root from a leaf chunk and its proof, then compare. */
    fun verifyChunk(root: ByteArray, chunk: ByteArray, proof: List<Step>): Boolean {
        var cur = leafHash(chunk)
        // The sibling's side decides the hash argument order; swapping it yields a different root.
        for (s in proof) cur = if (s.siblingOnRight) nodeHash(cur, s.hash) else nodeHash(s.hash, cur)
        return Arrays.equals(cur, root)
    }

    fun reassemble(chunks: List<ByteArray>): ByteArray {
        var total = 0
        // addExact throws ArithmeticException once the total passes Int.MAX_VALUE, before any
        // output array is allocated.
        for (c in chunks) total = Math.addExact(total, c.size)
        val output = ByteArray(total); var offset = 0
        for (c in chunks) { c.copyInto(output, offset); offset += c.size }
        return output
    }
}
