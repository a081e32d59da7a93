/*
 * Collects chunks under a key built from class and id until every index below the declared count
 * has arrived. It then joins them in index order and forgets the entry. Every public method locks
 * the same instance, so the map stays consistent across threads. The missing method reports the
 * indexes still lacking data. Entries are only expired when sweep is called.
 */
package com.brarator.chat.protocol.sync

/**
 * Reassembly buffers for chunked messages. The index is bounded by the
 * declared count, the count is capped, and partial assemblies that have been
 * idle too long are removed by [sweep].
 */
class ChunkStore {
    class Accept(val accepted: Boolean, val assembled: ByteArray?)

    private class Pending(val cls: Int, val id: ByteArray, val count: Int, val total: Int) {
        val parts = arrayOfNulls<ByteArray>(count)
        var have = 0
        var firstSeen = System.currentTimeMillis()
        var lastChunk = firstSeen
    }

    private val pending = HashMap<String, Pending>()

    /**
     * Hex-encodes the id so that equal byte contents map to the same key; class 1 with id {0x0a,
     * 0xff} gives "1:0aff".
     */
    private fun key(cls: Int, id: ByteArray) = "$cls:" + id.joinToString("") { "%02x".format(it) }

    /** Offer a chunk; returns the assembled payload once complete. */
    @Synchronized
    fun offer(d: SyncWire.Data): Accept {
        if (d.count <= 0 || d.count > MAX_CHUNKS) return Accept(false, null)
        if (d.index < 0 || d.index >= d.count) return Accept(false, null)
        val k = key(d.cls, d.id)
        val p = pending.getOrPut(k) { Pending(d.cls, d.id, d.count, d.total) }
        // A chunk whose count disagrees with the stored count discards the whole partial assembly,
        // including chunks already received.
        if (p.count != d.count) { pending.remove(k); return Accept(false, null) } // disagreement
        p.lastChunk = System.currentTimeMillis()
        // A repeated index keeps its first chunk and does not raise have, so have reaches count
        // only once every slot is filled.
        if (p.parts[d.index] == null) {
            p.parts[d.index] = d.chunk
            p.have++
        }
        if (p.have < p.count) return Accept(true, null)
        pending.remove(k)
        // The non-null assertions hold because have equals count only after each slot has been
        // set.
        val full = ByteArray(p.parts.sumOf { it!!.size })
        var o = 0
        for (part in p.parts) { System.arraycopy(part!!, 0, full, o, part.size); o += part.size }
        return Accept(true, full)
    }

    @Synchronized
    fun missing(cls: Int, id: ByteArray): List<Int> {
        val p = pending[key(cls, id)] ?: return emptyList()
        return (0 until p.count).filter { p.parts[it] == null }
    }

    @Synchronized fun known(cls: Int, id: ByteArray): Boolean = pending.containsKey(key(cls, id))

    /** Active partial assemblies. */
    @Synchronized
    fun active(): List<Pair<Int, ByteArray>> = pending.values.map { it.cls to it.id }

    @Synchronized fun drop(cls: Int, id: ByteArray) { pending.remove(key(cls, id)) }

    @Synchronized
    fun sweep(idleMs: Long) {
        val cutoff = System.currentTimeMillis() - idleMs
        // Idle time is measured from the latest chunk, so a slow transfer that is still receiving
        // chunks survives.
        pending.entries.removeIf { it.value.lastChunk < cutoff }
    }

    private companion object {
        const val MAX_CHUNKS = 65536
    }
}
