/*
 * Rebuilds objects that arrive as numbered chunks, keeping one entry per class-and-id in a single
 * map behind gate. offer fills chunk slots and, once every slot is filled, removes the entry and
 * returns the concatenated bytes. missing, lastPeer, holders, known and active let the caller
 * decide what to request and from whom, and they return copies rather than live state. drop and
 * sweep remove entries early.
 */
package com.brarator.sync

import com.brarator.protocol.Clock
import com.brarator.protocol.hex

/**
 * Reassembles chunked objects from incoming [SyncData]. Each pending object remembers the peer who
 * most recently sent a chunk for it ([lastPeer]) and every peer that sent one ([holders]).
 * All access is guarded by a single lock.
 */
class ChunkStore {
    private val pending = LinkedHashMap<String, Pending>()
    private val gate = Any()

    /**
     * Accept one chunk. [Accept.assembled] holds the reassembled bytes when this chunk completes the
     * object. Caps the declared chunk count; drops the pending object on count mismatch (count change
     * mid-object).
     */
    fun offer(data: SyncData, peerId: String? = null): Accept {
        synchronized(gate) {
            // Valid chunks have count between 1 and 65536 and index between 0 and count-1. Count 3
            // with index 3 is rejected before any entry is created.
            if (data.count <= 0 || data.count > MaxChunks)
                return Accept(false, null)
            if (data.index < 0 || data.index >= data.count)
                return Accept(false, null)
            val key = key(data.cls, data.id)
            // The first chunk of an object fixes its count, and later chunks must match it.
            val st = pending.getOrPut(key) { Pending(data.cls, data.id, data.count) }
            if (st.count != data.count) {
                // Count mismatch: drop the pending object so a later pull starts clean.
                pending.remove(key)
                return Accept(false, null)
            }
            st.lastChunk = Clock.nowMs()
            // A chunk with a null peerId keeps the previous lastPeer and adds no holder.
            st.lastPeer = peerId ?: st.lastPeer
            peerId?.let { st.holders.add(it) }
            // A repeated index keeps the first bytes and does not raise have, so have counts
            // distinct slots. The repeat still refreshes lastChunk and the peer records.
            if (st.parts[data.index] == null) {
                st.parts[data.index] = data.chunk
                st.have++
            }
            // With count 3 and slots 0 and 2 filled, have is 2, so the chunk is accepted without
            // output.
            if (st.have < st.count) return Accept(true, null)
            pending.remove(key)
            // Since have equals count, every slot is filled and the !! calls hold. Chunks are
            // joined in index order, whatever order they arrived in.
            val whole = ByteArray(st.parts.sumOf { it!!.size })
            var off = 0
            for (p in st.parts) {
                p!!.copyInto(whole, off); off += p.size
            }
            return Accept(true, whole)
        }
    }

    /** Indices still missing for an object. */
    fun missing(cls: Int, id: ByteArray): List<Int> {
        synchronized(gate) {
            // An unknown or already completed object gives an empty list, the same result as one
            // that needs nothing.
            val st = pending[key(cls, id)] ?: return mutableListOf()
            val out = mutableListOf<Int>()
            for (i in 0 until st.count) if (st.parts[i] == null) out.add(i)
            return out
        }
    }

    /** Most-recent sender for an object (the single-peer cursor). */
    fun lastPeer(cls: Int, id: ByteArray): String? = synchronized(gate) { pending[key(cls, id)]?.lastPeer }

    /** Peers who have sent us a chunk of this object. */
    fun holders(cls: Int, id: ByteArray): List<String> = synchronized(gate) {
        pending[key(cls, id)]?.holders?.toMutableList() ?: mutableListOf()
    }

    /** True if we're already holding chunks for this object (don't double-request). */
    fun known(cls: Int, id: ByteArray): Boolean = synchronized(gate) { pending.containsKey(key(cls, id)) }

    /** (cls,id) of every object still being reassembled. */
    fun active(): List<Pair<Int, ByteArray>> = synchronized(gate) { pending.values.map { it.cls to it.id }.toMutableList() }

    /** Forget a pending object. */
    fun drop(cls: Int, id: ByteArray) {
        synchronized(gate) {
            pending.remove(key(cls, id))
        }
    }

    /**
     * Drop partial objects that haven't seen a chunk within [idleMs] — a sender that vanished
     * mid-object must not pin [pending] memory forever. The stale object is forgotten so a later
     * want starts clean.
     */
    fun sweep(idleMs: Long) {
        synchronized(gate) {
            val cutoff = Clock.nowMs() - idleMs
            // With now at 10000 and idleMs at 3000, entries whose last chunk arrived before 7000
            // are removed.
            pending.entries.removeAll { it.value.lastChunk < cutoff }
        }
    }

    /** Result of [offer]: [assembled] non-null exactly when [accepted] and the object just completed. */
    class Accept(val accepted: Boolean, val assembled: ByteArray?)

    private class Pending(val cls: Int, val id: ByteArray, val count: Int) {
        val parts = arrayOfNulls<ByteArray>(count)
        var have = 0
        var lastPeer: String? = null
        /**
         * Set when the entry is created, so an entry whose first chunk is rejected for a count
         * mismatch never exists long enough to be swept.
         */
        var lastChunk = Clock.nowMs()
        /** Peers who have sent us a chunk of this object. */
        val holders = LinkedHashSet<String>()
    }

    companion object {
        /** Max chunks an object may declare. */
        private const val MaxChunks = 65536
        /**
         * The id is hex-encoded because arrays compare by identity as map keys. The class prefix
         * keeps the same id under different classes as separate entries.
         */
        private fun key(cls: Int, id: ByteArray) = "$cls:${hex(id)}"
    }
}
