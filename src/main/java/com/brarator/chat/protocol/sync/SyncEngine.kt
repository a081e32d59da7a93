package com.brarator.chat.protocol.sync

/**
 * Change-driven sync loop over a [SyncLink]:
 *
 *  • ANNOUNCE — a HAVE digest per class, sent on local change (debounced
 *    unless forced), on every [tick], and in full to a peer on [greet].
 *  • RECONCILE — on a peer's HAVE, WANT the ids the source says we lack.
 *  • SERVE — answer a WANT with the item's DATA chunks (see [serve]).
 *  • ASSEMBLE & COMMIT — reassemble chunks ([ChunkStore]), run the source's
 *    verify, and commit only what verifies.
 *
 * Bounding the traffic:
 *  • **Re-request** — outstanding items and missing chunks are re-WANTed on
 *    every [tick] until they land.
 *  • **WANT debounce** — at most one WANT per item per [WANT_COOLDOWN].
 *  • **Per-item backoff** — a rejected id is not re-requested from a HAVE
 *    until [REJECT_COOLDOWN] has passed.
 *  • **Serve dedup** — one unforced serve per (peer, item, chunk) per
 *    [SERVE_COOLDOWN].
 *
 * Driven from [onMessage] (ingress) and [tick] (called by the host, which
 * schedules the next pass by the returned delay).
 */
class SyncEngine(
    private val link: SyncLink,
    sources: List<SyncSource>,
    private val receipts: ReceiptGossip? = null,
    private val log: (String) -> Unit = {},
    private val fastIntervalMs: Long = 1_000,
    private val idleIntervalMs: Long = 15_000,
) {
    private val sourcesByCls = sources.associateBy { it.cls }
    private val chunks = ChunkStore()

    /** Items requested and still missing, as (cls, id-hex). */
    private val outstanding = LinkedHashSet<String>()
    /** (peer, cls, id-hex, chunk) → last serve time (bounded). */
    private val served = object : LinkedHashMap<String, Long>(512, 0.75f, true) {
        // The map is access-ordered, so a read of a key also refreshes it; once more than
        // SERVED_MAX keys are stored, the least recently touched one is evicted.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>) =
            size > SERVED_MAX
    }
    /** (cls, id-hex) → last WANT send time (debounce). */
    private val wantedAt = HashMap<String, Long>()
    /** (cls, id-hex) → time the item was rejected (ms). */
    private val rejected = HashMap<String, Long>()
    /** cls → last announce time. */
    private val announcedAt = HashMap<Int, Long>()
    private var lastReceiptGossip = 0L

    private fun now() = System.currentTimeMillis()

    private fun okey(cls: Int, id: ByteArray) = "$cls:${id.hex()}"

    // ---- Ingress ---------------------------------------------------------

    fun onMessage(peerId: String, type: Byte, payload: ByteArray) {
        try {
            when (type) {
                SyncProtocol.MSG_HAVE -> onHave(peerId, payload)
                SyncProtocol.MSG_WANT -> onWant(peerId, payload)
                SyncProtocol.MSG_DATA -> onData(peerId, payload)
                SyncProtocol.MSG_RECEIPT -> receipts?.onReceipt(payload)
            }
        } catch (e: Exception) {
            log("[Sync] drop malformed type=$type: ${e.message}")
        }
    }

    private fun onHave(peerId: String, payload: ByteArray) {
        val (cls, digest) = SyncWire.decodeHave(payload)
        val src = sourcesByCls[cls] ?: return
        val peerHash = link.peerHashOf(peerId)
        val wants = src.wantsFrom(peerHash, digest)
        for (w in wants) {
            val k = okey(cls, w.id)
            val until = rejected[k]
            // Rejected at t=0, an id offered at t=59_999 is skipped and at t=60_000 is wanted
            // again; the entry itself is never removed.
            if (until != null && now() - until < REJECT_COOLDOWN) continue
            // Marked outstanding even when wantOnce is still debounced, so tick keeps
            // re-requesting it.
            outstanding.add(k)
            wantOnce(peerId, cls, w)
        }
        // Push items we hold that this peer lacks.
        for (w in src.pushFor(peerHash, digest)) serve(peerId, cls, w, force = false)
    }

    /**
     * Decode the peer's WANT entries and serve each item's chunks. IDs we
     * don't hold are skipped inside serve().
     */
    private fun onWant(peerId: String, payload: ByteArray) {
        val (cls, wants) = SyncWire.decodeWant(payload)
        for (w in wants) serve(peerId, cls, w, force = true)
        // force: an explicit WANT is served even inside the serve-dedup window.
    }

    /**
     * Take one DATA chunk; once the item is whole, verify and commit it.
     * A failed verify drops the chunks and re-requests the item; a refused
     * commit marks the item rejected.
     */
    private fun onData(peerId: String, payload: ByteArray) {
        val d = SyncWire.decodeData(payload)
        val src = sourcesByCls[d.cls] ?: return
        val acc = chunks.offer(d)
        val whole = acc.assembled ?: return
        val id = d.id
        outstanding.remove(okey(d.cls, id))
        // Clearing the debounce stamp lets the re-request below and any follow-up WANTs go out at
        // once instead of waiting out WANT_COOLDOWN.
        wantedAt.remove(okey(d.cls, id))
        if (!src.verify(id, whole)) {
            log("[Sync] item ${id.hex().take(8)} failed verify - re-requesting")
            // Drop the bad assembly so the re-fetch builds from fresh chunks rather than reusing
            // the failed buffer.
            chunks.drop(d.cls, id)
            outstanding.add(okey(d.cls, id))
            wantOnce(peerId, d.cls, Want(id, null))
            return
        }
        if (src.commit(id, whole)) {
            val follow = src.followUps(id, whole)
            if (follow.isNotEmpty()) {
                log("[Sync] ${id.hex().take(8)} needs ${follow.size} parent(s); walking back")
            }
            for (w in follow) {
                outstanding.add(okey(d.cls, w.id))
                wantOnce(peerId, d.cls, w)
            }
            announceClass(src)
        } else {
            // A false commit also covers an item that was already held, since commit returns true
            // only for a new gain. The stored value is the rejection time, not a deadline.
            rejected[okey(d.cls, id)] = now()
            log("[Sync] REJECTED ${id.hex().take(8)} from $peerId (cls=${d.cls}) - see [Security Block]/[Equivocation] above")
        }
    }

    /**
     * Relay of a held item's bytes, chunked — no security gate; receivers
     * verify what they assemble.
     */
    private fun serve(peerId: String, cls: Int, want: Want, force: Boolean) {
        val src = sourcesByCls[cls] ?: return
        val bytes = src.bytesFor(want.id) ?: return // not held
        val chunks = SyncProtocol.chunkize(bytes)
        val total = chunks.size
        val totalLen = bytes.size
        // indices null → the whole item; else the requested chunks.
        val want2 = want.indices ?: (0 until total).toList()
        val idHex = want.id.hex()
        var burst = 0
        for (index in want2) {
            // Indices come from the peer; out-of-range ones are skipped.
            if (index !in 0 until total) continue
            val key = "$peerId|$cls|$idHex|$index"
            if (!force) {
                val last = served[key]
                if (last != null && now() - last < SERVE_COOLDOWN) continue
            }
            // Forced serves stamp too, so an unforced push of the same chunk within SERVE_COOLDOWN
            // is suppressed.
            served[key] = now()
            link.send(peerId, SyncProtocol.MSG_DATA,
                SyncWire.encodeData(cls, want.id, total, index, totalLen, chunks[index]))
            // Unforced serves stop after one burst; forced ones pause between bursts.
            if (++burst >= SERVE_BURST && !force) break
            // Blocks the calling thread. A forced serve of 100 chunks sleeps after chunks 48 and
            // 96; an unforced serve breaks at 48 before any sleep.
            if (burst % SERVE_BURST == 0) Thread.sleep(SERVE_PACE_MS)
        }
    }

    /**
     * WANT one item, debounced per item — to [peerId], or to every peer when
     * null. Paged so each wire payload stays within a single packet.
     */
    private fun wantOnce(peerId: String?, cls: Int, want: Want) {
        val k = okey(cls, want.id)
        val last = wantedAt[k]
        // The debounce is per item, not per peer or per index set: a WANT to one peer mutes every
        // WANT for that item, whole or partial, for 1.5 s.
        if (last != null && now() - last < WANT_COOLDOWN) return
        wantedAt[k] = now()
        for (payload in pageWant(cls, want)) {
            if (peerId != null) link.send(peerId, SyncProtocol.MSG_WANT, payload)
            else for (p in link.peers()) link.send(p, SyncProtocol.MSG_WANT, payload)
        }
    }

    /**
     * Split one WANT into packet-sized payloads. A whole-item want is a single
     * entry; a targeted batch pages its indices list.
     */
    private fun pageWant(cls: Int, want: Want): List<ByteArray> {
        val idx = want.indices
            ?: return listOf(SyncWire.encodeWant(cls, listOf(want)))
        val out = ArrayList<ByteArray>()
        var i = 0
        while (i < idx.size) {
            var n = idx.size
            // Shrink until the encoded payload fits a single packet.
            var payload = SyncWire.encodeWant(cls, listOf(Want(want.id, idx.subList(i, n))))
            // 1200 equals SyncProtocol.ATOM. Halving finds a fitting prefix, not the largest one;
            // a single index that still exceeds the budget is sent anyway.
            while (payload.size > 1200 && n - i > 1) {
                n = i + (n - i) / 2
                payload = SyncWire.encodeWant(cls, listOf(Want(want.id, idx.subList(i, n))))
            }
            out.add(payload)
            i = n
        }
        // An empty indices list skips the loop and goes out as one entry with an empty list, not
        // as a whole-item want.
        if (out.isEmpty()) out.add(SyncWire.encodeWant(cls, listOf(want)))
        return out
    }

    // ---- Announce --------------------------------------------------------

    /** Send the class digest to all peers now (debounced unless forced). */
    private fun announceClass(src: SyncSource, force: Boolean = false) {
        val last = announcedAt[src.cls]
        // Forced calls bypass the debounce but still stamp, delaying the next unforced announce.
        if (!force && last != null && now() - last < ANNOUNCE_DEBOUNCE) return
        announcedAt[src.cls] = now()
        for (digest in src.buildHave()) {
            link.broadcast(SyncProtocol.MSG_HAVE, SyncWire.encodeHave(src.cls, digest))
        }
    }

    // ---- The cadence -------------------------------------------------------

    /**
     * Run one sync pass. Returns the delay until the next pass (fast while
     * anything is outstanding, slow at rest).
     */
    fun tick(): Long {
        // (a) liveness — re-announce every class's digest on each pass so a
        // peer that missed a change-driven HAVE still converges.
        for (src in sourcesByCls.values) announceClass(src, force = true)
        // (b) heal an in-progress transfer: re-WANT its missing chunks.
        for ((cls, id) in chunks.active()) {
            val missing = chunks.missing(cls, id)
            if (missing.isNotEmpty()) wantOnce(null, cls, Want(id, missing))
        }
        // (c) re-request outstanding items until they land.
        for (o in outstanding.toList()) {
            // limit = 2 splits at the first ':' of an okey key; hex contains none.
            val parts = o.split(":", limit = 2)
            val cls = parts[0].toIntOrNull() ?: continue
            val id = hexToBytes(parts[1])
            // Items already being assembled are left to step (b), which asks only for their
            // missing chunks.
            if (!chunks.known(cls, id)) wantOnce(null, cls, Want(id, null))
        }
        // (d) read-receipt gossip.
        if (now() - lastReceiptGossip >= RECEIPT_INTERVAL) {
            lastReceiptGossip = now()
            receipts?.localReceipts()?.forEach { link.broadcast(SyncProtocol.MSG_RECEIPT, it) }
        }
        // With the default idle interval this passes 30_000 ms.
        chunks.sweep(idleIntervalMs * 2)
        // (e) backoff: poll fast while work is outstanding, slowly at idle.
        return if (outstanding.isNotEmpty() || chunks.active().isNotEmpty())
            fastIntervalMs else idleIntervalMs
    }

    /** Full greeting for a newly-active peer. */
    fun greet(peerId: String) {
        // Sent straight to the peer: ignores ANNOUNCE_DEBOUNCE and leaves announcedAt untouched.
        for (src in sourcesByCls.values) {
            for (digest in src.buildHave()) {
                link.send(peerId, SyncProtocol.MSG_HAVE, SyncWire.encodeHave(src.cls, digest))
            }
        }
        receipts?.localReceipts()?.forEach { link.send(peerId, SyncProtocol.MSG_RECEIPT, it) }
    }

    /** Local change hook — event-driven announce, no timer. */
    fun onLocalChange(cls: Int) { sourcesByCls[cls]?.let { announceClass(it, force = true) } }

    // "%02x" on a Byte gives the unsigned value, so each byte is exactly two lowercase characters.
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
    private fun hexToBytes(s: String) =
        ByteArray(s.length / 2) { ((Character.digit(s[it * 2], 16) shl 4) or
            Character.digit(s[it * 2 + 1], 16)).toByte() }

    private companion object {
        /** Bound on remembered serves. */
        const val SERVED_MAX = 4096
        const val REJECT_COOLDOWN = 60_000L
        /**
         * With a 1_000 ms fast interval, a tick at +1_000 is muted and one at +2_000 resends, so
         * re-WANTs go out about every 2 s.
         */
        const val WANT_COOLDOWN = 1_500L
        const val SERVE_COOLDOWN = 2_500L
        const val RECEIPT_INTERVAL = 10_000L
        /** Minimum gap between unforced announces of one class. */
        const val ANNOUNCE_DEBOUNCE = 400L
        /** Chunks per serve burst; forced serves pause [SERVE_PACE_MS] between bursts. */
        const val SERVE_BURST = 48
        const val SERVE_PACE_MS = 20L
    }
}
