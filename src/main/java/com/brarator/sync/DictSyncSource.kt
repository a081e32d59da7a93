/*
 * Keeps dictionary entries in step with a peer by trading inventories of (32-byte hash, clock)
 * pairs, limited to networks the peer may carry according to isMember. buildHave and pages write
 * each atom as a uvarint count followed by a hash and a uvarint clock per pair, and parse reads
 * that layout back so wantsFrom can pick entries to fetch and pushFor can pick entries to send
 * back. bytesFor serves one encoded entry, and commit decodes and stores one received entry.
 * noteFull and buildDelta share the per-peer told map under toldGate, so once a full inventory is
 * recorded, later rounds advertise only changed pairs.
 */
package com.brarator.sync

import com.brarator.dag.DictEntry
import com.brarator.dag.DictStore
import com.brarator.protocol.WireReader
import com.brarator.protocol.WireWriter
import com.brarator.protocol.hex

/**
 * [ISyncSource] for dictionary entries: inventories (hash, clock) pairs and
 * serves entries whose network the peer may carry.
 *
 * No follow-ups: entries are leaves.
 */
class DictSyncSource(
    private val store: DictStore,
    /** May the peer (second argument) carry the network (first argument)? */
    private val isMember: (ByteArray, ByteArray) -> Boolean,
) : ISyncSource, IDeltaHave {
    override val cls = SyncProtocol.ClassDict

    /**
     * Builds a per-peer network filter: with no peer hash nothing is shared, otherwise isMember
     * decides for each network.
     */
    private fun shareWith(peerHash: ByteArray?): (ByteArray) -> Boolean =
        { network -> peerHash != null && isMember(network, peerHash) }

    override fun buildHave(peerHash: ByteArray?, scope: ((ByteArray) -> Boolean)?): List<ByteArray> {
        val share = shareWith(peerHash)
        // A scope only narrows what the peer may already carry; it never widens it.
        val filter: (ByteArray) -> Boolean =
            if (scope == null) share else { n -> share(n) && scope(n) }
        val pairs = store.digestPairs(filter)
        // A scoped inventory with nothing in it sends no atoms at all.
        if (scope != null && pairs.isEmpty()) return emptyList()
        val atoms = mutableListOf<ByteArray>()
        // With Atom at 1200 this gives (1200 - 4) / 42 = 28 pairs per atom, and maxOf keeps it at
        // least 1.
        val perAtom = maxOf(1, (SyncProtocol.Atom - 4) / 42)
        var i = 0
        // The do-while always emits at least one atom, so an unscoped empty inventory still sends
        // a single atom with count 0; 60 pairs give atoms of 28, 28 and 4.
        do {
            // With no pairs, take is 0 and the loop below writes nothing after the count.
            val take = (minOf(perAtom, pairs.size - i)).coerceAtLeast(0)
            val w = WireWriter().uvarint(take.toLong())
            for (k in 0 until take) {
                w.bytes(pairs[i + k].first); w.uvarint(pairs[i + k].second) // hash, then clock — must match parse
            }
            atoms.add(w.toByteArray()); i += take
        } while (i < pairs.size)
        return atoms
    }

    /**
     * Each advertised pair is compared with our createdAt clock: with ours at 5, a peer clock of 7
     * is wanted, 5 is skipped, and 3 is wanted only if clockSignerOf for that hash matches
     * peerHash.
     */
    override fun wantsFrom(peerHash: ByteArray?, digest: ByteArray): List<Want> {
        val out = mutableListOf<Want>()
        for ((h, ct) in parse(digest)) {
            val local = store.createdAtOf(h)
            // This check runs before the clock comparison, so an already-sampled pair is skipped
            // whatever the local clock is.
            if (store.alreadySampled(h, ct)) continue // already sampled at this clock
            // An unknown hash or a newer body is wanted. An equal clock is
            // skipped; an older body only when the clock on our copy was
            // signed by this same peer.
            if (local == null
                || ct > local
                || (ct < local && peerHash != null
                    && store.clockSignerOf(h)?.contentEquals(peerHash) == true)
            ) out.add(Want(h, null))
        }
        return out
    }

    override fun pushFor(peerHash: ByteArray?, digest: ByteArray): List<Want> {
        // Push back entries the peer already knows, where our clock is newer,
        // or where theirs is newer but the clock on our copy is our own.
        val remote = mutableMapOf<String, Long>()
        // Keys are hex strings because ByteArray keys compare by identity, so two copies of the
        // same hash would not match.
        for ((h, ct) in parse(digest)) remote[hex(h)] = ct
        val out = mutableListOf<Want>()
        // Only pairs shareable with this peer are checked, and a hash the peer did not list is
        // never pushed.
        for ((h, ours) in store.digestPairs(shareWith(peerHash))) {
            val theirs = remote[hex(h)]
            // Example: ours 9 and theirs 4 pushes; ours 4 and theirs 9 pushes only when our copy's
            // clock signer is store.myHash.
            if (theirs != null && (ours > theirs
                    || (theirs > ours && store.clockSignerOf(h)?.contentEquals(store.myHash) == true))
            ) out.add(Want(h, null))
        }
        return out
    }

    override fun bytesFor(id: ByteArray, peerHash: ByteArray?): ByteArray? {
        // An id with no known network gets null, the same answer as an entry this peer may not
        // carry.
        val nw = store.networkOf(id) ?: return null
        // Serve only entries whose network this peer may carry.
        return if (shareWith(peerHash)(nw)) store.encodedEntry(id) else null
    }

    override fun verify(id: ByteArray, bytes: ByteArray): Boolean {
        // No separate check; commit() decodes and stores the entry.
        return true
    }

    override fun commit(id: ByteArray, bytes: ByteArray): Boolean {
        // Success also covers a clock-suppressed entry and an id already present.
        return try {
            // Any exception from decoding or storing makes commit return false instead of
            // propagating.
            val e = DictEntry.fromWire(bytes)
            // The branches are tried in order: storeEntry first, then isSampledClock, then
            // presence of the requested id, which is looked up by id rather than by the decoded
            // entry.
            when {
                store.storeEntry(e) -> true
                // Committed but clock-suppressed.
                store.isSampledClock(e) -> true
                // Otherwise succeed only if this id is already present locally.
                else -> store.createdAtOf(id) != null
            }
        } catch (_: Exception) { false }
    }

    override fun followUps(id: ByteArray, bytes: ByteArray, peerHash: ByteArray?): List<Want> = emptyList()

    // ── Delta inventories ────────────────────────────────────────────
    // The delta carries only bodies whose clock changed since we last
    // told this peer; a full inventory re-anchors the watermark via noteFull.

    companion object {
        private fun pages(pairs: List<Pair<ByteArray, Long>>): List<ByteArray> {
            val atoms = mutableListOf<ByteArray>()
            // Same paging as buildHave but with a while loop, so an empty list yields no atoms.
            val perAtom = maxOf(1, (SyncProtocol.Atom - 4) / 42)
            var i = 0
            while (i < pairs.size) {
                val take = minOf(perAtom, pairs.size - i)
                val w = WireWriter().uvarint(take.toLong())
                for (k in 0 until take) { w.bytes(pairs[i + k].first); w.uvarint(pairs[i + k].second) }
                atoms.add(w.toByteArray()); i += take
            }
            return atoms
        }

        private fun parse(digest: ByteArray): List<Pair<ByteArray, Long>> {
            val r = WireReader(digest)
            // The count comes from the wire; listForCount caps the preallocation at 1024 and
            // throws on a count that is negative after toInt.
            val n = r.uvarint().toInt()
            val out = listForCount<Pair<ByteArray, Long>>(n)
            for (i in 0 until n) {
                // Each hash is read as exactly 32 bytes, so hashes written by buildHave are
                // assumed to be that long.
                val h = r.bytes(32)
                val ct = r.uvarint()
                out.add(h to ct)
            }
            return out
        }
    }

    /**
     * Maps peer hash (hex) to each entry hash (hex) and the clock last advertised to that peer;
     * every read and write holds toldGate.
     */
    private val told = HashMap<String, HashMap<String, Long>>()
    private val toldGate = Any()

    override fun noteFull(peerHash: ByteArray?, scope: ((ByteArray) -> Boolean)?) {
        if (peerHash == null) return
        val idKey = hex(peerHash)
        val now = HashMap<String, Long>()
        // The live pairs are read before taking the lock, so the store is not queried while
        // toldGate is held.
        for ((h, ct) in pairs(peerHash, scope)) now[hex(h)] = ct
        synchronized(toldGate) {
            // With 4096 peers already tracked, a new peer clears every mark, so each peer's next
            // buildDelta ships its whole live set again.
            if (told.size >= 4096 && idKey !in told) told.clear()
            told[idKey] = now
        }
    }

    override fun buildDelta(peerHash: ByteArray?, scope: ((ByteArray) -> Boolean)?): List<ByteArray> {
        if (peerHash == null) return emptyList()
        val idKey = hex(peerHash)
        val live = pairs(peerHash, scope)
        val changed = synchronized(toldGate) {
            // Absent entry ⇒ never told ⇒ ships whole (first contact self-anchors).
            val before = told[idKey] ?: HashMap()
            // A pair is in the delta when its hash is new or its clock differs, e.g. before {a:3}
            // and live {a:4, b:1} yields both; hashes gone from the live set are simply dropped
            // from the mark.
            val delta = live.filter { (h, ct) -> before[hex(h)] != ct }
            if (told.size >= 4096 && idKey !in told) told.clear() // bounded
            // The mark becomes the whole live set.
            val now = HashMap<String, Long>()
            for ((h, ct) in live) now[hex(h)] = ct
            // The mark is replaced under the same lock as the comparison, so a second delta for
            // the same peer compares against what the first one advertised.
            told[idKey] = now
            delta
        }
        if (changed.isEmpty()) return emptyList() // steady-state no-op
        return pages(changed)
    }

    /** The live (hash, clock) pairs this source may share with [peerHash]
     *  within [scope]. */
    private fun pairs(peerHash: ByteArray, scope: ((ByteArray) -> Boolean)?): List<Pair<ByteArray, Long>> {
        val share = shareWith(peerHash)
        val filter: (ByteArray) -> Boolean =
            if (scope == null) share else { n -> share(n) && scope(n) }
        return store.digestPairs(filter)
    }
}
