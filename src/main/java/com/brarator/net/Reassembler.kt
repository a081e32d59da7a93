/*
 * Rebuilds multi-part messages per peer and message id, delivering the joined payload through
 * onComplete outside the lock. offer validates a parsed frame and passes single-part frames
 * straight through. For multi-part messages it creates a Pending after makeRoom has evicted older
 * entries, indexes it in three maps, stores parts until every slot is filled, and then
 * concatenates them. All maps, bytes and hostBytes are shared state changed only under gate.
 * remove is the single path that unindexes an entry and returns its bytes to both counters.
 */
package com.brarator.net

import com.brarator.dag.hexUpper
import com.brarator.protocol.Clock

/**
 * Rebuilds one logical frame from the chunks sharing a message id.
 *
 * Memory is capped at several layers (pending messages, bytes per host, bytes
 * overall). Each pending entry belongs to exactly one of the trusted and
 * untrusted sets plus a per-host set, so the eviction order of every set is its
 * insert order and every eviction pick is O(1).
 */
class Reassembler(private val onComplete: (peerId: String, payload: ByteArray, msgId: ByteArray) -> Unit) {

    /** Current trust decision per stream, evaluated at offer time. */
    @Volatile
    var trusted: ((peerId: String) -> Boolean)? = null

    /**
     * Master index: remove treats a key missing here as already removed.
     */
    private val pending = LinkedHashMap<String, Pending>()
    private val trustedOrder = LinkedHashMap<String, Pending>()
    private val untrustedOrder = LinkedHashMap<String, Pending>()
    /**
     * Inner maps keep per-host insert order; remove drops an inner map once it is empty, so its
     * size counts live entries only.
     */
    private val byHost = HashMap<String, LinkedHashMap<String, Pending>>()
    /**
     * Sum of stored part sizes over all pending entries; hostBytes splits the same sum by host.
     */
    private var bytes = 0L
    private val hostBytes = HashMap<String, Long>()

    /**
     * Guards the pending-message maps together with the byte accounting.
     * [offer], [remove] and [sweep] all touch this state as one.
     */
    private val gate = Any()

    fun offer(peerId: String, frame: ByteArray) {
        val parsed = FrameWire.parse(frame) ?: return
        val msgId = parsed.msgId
        val total = parsed.total
        val index = parsed.index
        val payload = parsed.payload
        // Bounds index to 0 until total so parts[index] cannot overflow; for example total=3
        // rejects index 3.
        if (total <= 0 || total > MaxFrames || index < 0 || index >= total) return

        // A one-part message needs no buffering and is delivered without taking gate.
        if (total == 1) {
            onComplete(peerId, payload, msgId)
            return
        }

        // Including the peer id keeps equal message ids from different peers apart.
        val key = peerId + "|" + hexUpper(msgId)

        // Classify a new message before taking the lock, so the trust callback
        // never runs under [gate].
        val trust = if (synchronized(gate) { !pending.containsKey(key) }) {
            // Without a callback every new message is untrusted; for an existing key the value is
            // ignored because getOrPut keeps the stored Pending.
            trusted?.invoke(peerId) ?: false
        } else false

        val ready: ByteArray? = synchronized(gate) {
            val p = pending.getOrPut(key) {
                val host = hostOf(peerId)
                // Evicting before the insert means the new entry cannot be chosen as a victim.
                makeRoom(host, trust)
                Pending(key, host, total, trust, Clock.nowMs())
                    .also {
                        pending[key] = it
                        (if (trust) trustedOrder else untrustedOrder)[key] = it
                        byHost.getOrPut(host) { LinkedHashMap() }[key] = it
                    }
            }
            // A part that disagrees on the total drops the whole pending message
            // instead of being written by index into a buffer of another size.
            if (p.total != total) { remove(p); return@synchronized null }

            // A duplicate index adds no bytes but still reaches the completion check below.
            if (p.parts[index] == null) {
                // Evicts this host's oldest entries until the part fits. With 7.9 MiB held and a
                // 200 KiB part, one or more entries go.
                while ((hostBytes[p.host] ?: 0L) + payload.size > MaxBytesPerHost) {
                    val oldest = byHost[p.host]?.values?.firstOrNull() ?: break
                    remove(oldest)
                    // If p itself was evicted it is no longer indexed, so storing the part would
                    // count bytes nobody releases.
                    if (oldest === p) return@synchronized null
                }
                // The global cap sacrifices untrusted entries before trusted ones.
                while (bytes + payload.size > MaxBytes) {
                    val oldest = untrustedOrder.values.firstOrNull()
                        ?: trustedOrder.values.firstOrNull()
                        ?: break
                    remove(oldest)
                    if (oldest === p) return@synchronized null
                }
                p.parts[index] = payload
                p.have++
                p.bytes += payload.size
                bytes += payload.size
                hostBytes[p.host] = (hostBytes[p.host] ?: 0L) + payload.size
            }
            if (p.have < p.total) return@synchronized null
            // Removing first releases the byte counters; p still holds its parts for the copy.
            remove(p)
            // Copy each part straight into one right-sized buffer.
            var n = 0; for (part in p.parts) n += part!!.size
            val out = ByteArray(n); var off = 0
            for (part in p.parts) { val q = part!!; q.copyInto(out, off); off += q.size }
            out
        }
        ready?.let { onComplete(peerId, it, msgId) }
    }

    /** Evicts until a new pending message fits; the caller holds [gate]. */
    private fun makeRoom(host: String, trusted: Boolean) {
        // The non-null assertion holds because a size of at least MaxPerHost means the host entry
        // exists.
        while ((byHost[host]?.size
                ?: 0) >= MaxPerHost
        ) remove(byHost[host]!!.values.first())
        // Only a new untrusted message triggers this cap, so trusted arrivals never evict
        // untrusted ones here.
        while (!trusted && untrustedOrder.size >= MaxUntrusted)
            remove(untrustedOrder.values.first())
        while (pending.size >= MaxPending)
            remove(
                untrustedOrder.values.firstOrNull()
                    ?: trustedOrder.values.firstOrNull()
                    ?: return
            )
    }

    /** Drop a pending message from every index and return its bytes. */
    private fun remove(p: Pending) {
        // Makes repeat calls harmless, which the eviction loops rely on when p may already be
        // gone.
        if (pending.remove(p.key) == null) return
        trustedOrder.remove(p.key)
        untrustedOrder.remove(p.key)
        byHost[p.host]?.let {
            it.remove(p.key)
            if (it.isEmpty()) byHost.remove(p.host)
        }
        bytes -= p.bytes
        // Drops the host key at zero so hostBytes holds only hosts with buffered data.
        val left = (hostBytes[p.host] ?: 0L) - p.bytes
        if (left <= 0) hostBytes.remove(p.host) else hostBytes[p.host] = left
    }

    /**
     * Drop pendings first seen more than [idleMs] before [now], or more than
     * [idleMs] after it.
     */
    @JvmOverloads
    fun sweep(idleMs: Long, now: Long = Clock.nowMs()) {
        val cutoff = now - idleMs
        synchronized(gate) {
            // With idleMs=30000 and now=100000, entries first seen from 70000 through 130000
            // survive.
            val stale = pending.values.filter { it.firstSeen < cutoff || it.firstSeen > now + idleMs }
            for (p in stale) remove(p)
        }
    }

    /** Number of pending entries. */
    val pendingCount: Int get() = synchronized(gate) { pending.size }

    private class Pending(
        val key: String,
        val host: String,
        val total: Int,
        val trusted: Boolean,
        val firstSeen: Long,
    ) {
        /**
         * Slot count comes from the validated total; bytes sums stored slots so remove can
         * subtract it.
         */
        val parts = arrayOfNulls<ByteArray>(total)
        var have = 0
        var bytes = 0L
    }

    companion object {
        /** Parts one message may claim in total. `total` arrives on the wire,
         *  so it caps the per-message array. */
        const val MaxFrames = 4096

        /** Simultaneously pending messages, across all peers. */
        const val MaxPending = 2048

        /** Simultaneously pending messages per source host. */
        const val MaxPerHost = 64

        /** Untrusted messages allowed before the oldest untrusted one is evicted. */
        const val MaxUntrusted = 1536

        /** Buffered bytes allowed per source host. */
        const val MaxBytesPerHost = 8L * 1024 * 1024

        /** Pending bytes allowed across the whole process. */
        const val MaxBytes = 32L * 1024 * 1024

        /** Host part of a `host:port` peer id; a value without a colon after
         *  its first character is returned whole. */
        @JvmStatic
        fun hostOf(peerId: String): String {
            val colon = peerId.lastIndexOf(':')
            return if (colon <= 0) peerId else peerId.substring(0, colon)
        }
    }
}
