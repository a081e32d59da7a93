/*
 * Replicates items between peers over a link: peers advertise HAVE digests, ask for whole items or
 * chunk indices with WANTs, and answer with DATA chunks that a chunk store reassembles before
 * per-class sources verify and commit them. Inbound frames enter through onMessage and are
 * dispatched by type byte, while tick() is the periodic driver that re-announces, re-wants
 * incomplete or outstanding items, swarms, pulls, gossips receipts and tree summaries, and returns
 * the delay for the caller's loop. That loop waits in sleep(), and kick() ends the wait early. All
 * bookkeeping maps share one lock, gate, and serving runs on a single daemon worker fed by a
 * bounded queue. An optional tree limits which networks go to which peers.
 */
package com.brarator.sync

import com.brarator.protocol.ByteUtil
import com.brarator.protocol.Clock
import com.brarator.protocol.Hashes
import com.brarator.protocol.LinkProfile
import com.brarator.protocol.hex
import com.brarator.protocol.take
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min

/**
 * Each source's cls must be unique. tick() returns fastIntervalMs when busy and idleIntervalMs
 * when idle, and twice idleIntervalMs is also the age passed to the chunk sweep.
 */
class SyncEngine(
    private val link: ISyncLink,
    sources: List<ISyncSource>,
    private val receipts: IReceiptGossip?,
    private val log: (String) -> Unit,
    private val fastIntervalMs: Long = 1000,
    private val idleIntervalMs: Long = 15000
) {
    /**
     * Sources are keyed by cls in the given order, so tick(), greet and summaries visit them in
     * that order. A duplicate cls fails construction through require with
     * IllegalArgumentException.
     */
    private val sources = LinkedHashMap<Int, ISyncSource>().apply {
        for (s in sources) {
            require(!containsKey(s.cls)) { "An item with the same key has already been added. Key: ${s.cls}" }
            put(s.cls, s)
        }
    }

    // When set, drives the summary exchange and scopes sends to eager peers;
    // null sends to every peer unscoped.
    @Volatile var tree: SyncTree? = null

    /**
     * Sets a sticky flag under wakeLock before notifying. A kick that arrives while no one sleeps
     * is therefore not lost: the next sleep() sees wakeSet at once and clears it.
     */
    fun kick() = synchronized(wakeLock) { wakeSet = true; wakeLock.notifyAll() }

    // Waits until kick() or the delay elapses. With a cancel latch it waits in
    // CancelPollMs slices so a released latch ends the wait; otherwise it
    // blocks in one wait.
    fun sleep(delayMs: Long, cancel: CountDownLatch? = null) {
        // Uses nanoTime, which is monotonic, so wall-clock jumps don't stretch the wait. A zero or
        // negative delay is clamped to 1 ms.
        val deadline = System.nanoTime() + max(1L, delayMs) * 1_000_000L
        synchronized(wakeLock) {
            // The loop re-checks after every wakeup, so spurious wakeups and finished poll slices
            // just recompute remainingMs.
            while (!wakeSet) {
                // Early returns happen only while no kick is pending, so the clear below is
                // reached only by a kick that was actually seen.
                if (cancel != null && cancel.count == 0L) return
                val remainingMs = (deadline - System.nanoTime()) / 1_000_000L
                if (remainingMs <= 0L) return
                // remainingMs is positive here, so wait never gets 0, which in Object.wait means
                // waiting forever. Example: with 1000 ms left and a latch, it waits 100 ms at a
                // time, up to ten slices; without a latch it does one 1000 ms wait.
                wakeLock.wait(if (cancel != null) min(remainingMs, CancelPollMs) else remainingMs)
            }
            wakeSet = false
        }
    }

    /**
     * Frames with unknown types are ignored. Receipts and bundles are ignored when no gossip is
     * configured, and summaries when no tree is set.
     */
    fun onMessage(peerId: String, type: Byte, payload: ByteArray) {
        // Malformed input drops the frame instead of throwing to the caller.
        try {
        when (type) {
            TypeHave -> onHave(peerId, payload)
            TypeWant -> onWant(peerId, payload)
            TypeData -> onData(peerId, payload)
            // The receipt is credited to the sender's peer hash, which is nullable and passed on
            // as is.
            TypeReceipt -> receipts?.onReceipt(TipReceipt.decode(payload), link.peerHashOf(peerId))
            TypeSummary -> tree?.onMessage(peerId, payload)
            TypeBundle -> receipts?.let { g ->
                val from = link.peerHashOf(peerId)
                // Every receipt in a bundle is credited to the same sender.
                for (r in ReceiptBundle.decode(payload)) g.onReceipt(r, from)
            }
        }
        } catch (e: Exception) {
            // The type is printed as 0-255 because Kotlin's Byte is signed.
            log("[Sync] dropped malformed type=${type.toInt() and 0xFF}: ${messageOf(e)}")
        }
    }

    /**
     * Every item the source wants is marked outstanding with this peer as newest offerer, and a
     * WANT goes out unless the item was rejected recently. The method may start a Merkle gap walk,
     * then pushes whatever the peer lacks.
     */
    private fun onHave(peerId: String, payload: ByteArray) {
        val (cls, ids) = SyncWire.decodeHave(payload)
        val src = sources[cls] ?: return
        val peerHash = link.peerHashOf(peerId)
        // Merkle gap-fill (cls 0 only): the digest's top prefix is kept when we
        // are not eager toward this peer for it, and handed to the tree when
        // any of the peer's items is new to us.
        var top: ByteArray? = null
        val t = tree
        // Only a cls-0 digest of at least 32 bytes has a prefix; take(ids, 32) yields the prefix
        // that eager is asked about.
        if (t != null && peerHash != null && cls == 0 && ids.size >= 32) {
            top = take(ids, 32)
            if (t.eager(peerHash, top)) top = null
        }
        var gap = false
        // gate is held only for bookkeeping; wantOnce sends outside the lock.
        for (want in src.wantsFrom(peerHash, ids)) {
            val cooling = synchronized(gate) {
                val k = itemKey(cls, want.id)
                val rejectedAt = rejected[k]
                // Within RejectCooldownMs of a failed commit, the item is skipped entirely: it is
                // not marked outstanding, and the peer is not recorded as an offerer.
                if (rejectedAt != null && now() - rejectedAt < RejectCooldownMs) return@synchronized true
                // A gap means an item that is neither outstanding nor partly held. This test must
                // come before outstanding.add, or every item would look known.
                if (!(k in outstanding || chunks.known(cls, want.id))) gap = true
                outstanding.add(k)
                noteOfferLocked(k, peerId)
                false
            }
            if (cooling) continue
            wantOnce(peerId, cls, want)
        }
        // top stays non-null only if t and peerHash were non-null at the check above, so both
        // assertions hold.
        if (gap && top != null) t!!.onGap(peerId, peerHash!!, top)
        // Push only without a tree, or when no gap walk is pending and the
        // class is 0 or the peer is eager for some network.
        val lineageLoaded = t == null || (top == null && (cls == 0 || t.anyEager(peerHash)))
        if (!lineageLoaded) return
        // Push: send what the peer lacks without waiting for per-item wants.
        for (want in src.pushFor(peerHash, ids)) serve(peerId, cls, want, false)
    }

    /**
     * Every requested item is served with force set. This allows ancestor serving and uses the
     * link profile's resend spacing instead of ServeCooldownMs.
     */
    private fun onWant(peerId: String, payload: ByteArray) {
        val (cls, wants) = SyncWire.decodeWant(payload)
        for (w in wants) serve(peerId, cls, w, true)
    }

    /**
     * Until an item is fully assembled, this only stores the chunk. Once whole, the item's
     * bookkeeping is cleared, then it is verified, committed, and its follow-ups are requested.
     */
    private fun onData(peerId: String, payload: ByteArray) {
        val data = SyncWire.decodeData(payload)
        val src = sources[data.cls] ?: return
        // Read before offer, so it reflects the state before this chunk.
        val fresh = !chunks.known(data.cls, data.id)
        val accept = chunks.offer(data, peerId)
        val whole = accept.assembled
        if (whole == null) {
            // The first accepted chunk of an unknown item kicks the loop, so tick() re-wants the
            // rest sooner.
            if (fresh && accept.accepted) kick()
            return
        }
        val key = itemKey(data.cls, data.id)
        // All four maps are cleared together, so tick() stops re-asking, re-pulling and cooling
        // down this item.
        synchronized(gate) {
            outstanding.remove(key)
            offers.remove(key)
            wantedAt.remove(key)
            pulls.remove(key)
        }
        // After a failed verify, the assembled data is dropped and the whole item is re-wanted
        // from the same peer, subject to the want cooldown.
        if (!src.verify(data.id, whole)) {
            log("[Sync] item ${hex(data.id).substring(0, 8)} failed verify - re-requesting")
            chunks.drop(data.cls, data.id)
            synchronized(gate) {
                outstanding.add(key)
                noteOfferLocked(key, peerId)
            }
            wantOnce(peerId, data.cls, Want(data.id, null))
            return
        }
        // Only a false commit counts as a rejection, which onHave then honours for
        // RejectCooldownMs.
        if (src.commit(data.id, whole)) {
            // Each follow-up is marked outstanding with this peer as offerer, so tick() keeps
            // re-asking if the first WANT is lost.
            val follow = src.followUps(data.id, whole, link.peerHashOf(peerId))
            if (follow.isNotEmpty()) {
                log("[Sync] ${hex(data.id).substring(0, 8)} needs ${follow.size} parent(s); walking back")
            }
            for (up in follow) {
                synchronized(gate) {
                    val parentKey = itemKey(data.cls, up.id)
                    outstanding.add(parentKey)
                    noteOfferLocked(parentKey, peerId)
                }
                wantOnce(peerId, data.cls, up)
            }
            // Not forced, so commits arriving within AnnounceDebounceMs of the last announce send
            // nothing here; the next tick() forces one.
            announceClass(src, false)
        } else {
            val first = synchronized(gate) {
                val isFirst = !rejected.containsKey(key)
                // The timestamp is refreshed on every rejection, so repeated bad data extends the
                // cooldown, but only the first rejection is logged.
                rejected[key] = now()
                isFirst
            }
            if (!first) return
            log("[Sync] REJECTED ${hex(data.id).substring(0, 8)} from $peerId (cls=${data.cls})")
        }
    }

    // Queues a serve for the single background worker; a full queue drops it.
    private fun serve(peerId: String, cls: Int, want: Want, force: Boolean) {
        // offer never blocks. The caller that wins the compareAndSet starts the worker. The worker
        // never exits, so the token stays 1 and no second worker starts.
        if (!serveQueue.offer(ServeItem(peerId, cls, want, force))) return
        if (serveWorker.compareAndSet(0, 1)) {
            Thread {
                while (true) {
                    val item = serveQueue.take()
                    try {
                        // A failing serve is logged and the worker moves on to the next item; the
                        // pauses in serveItem hold up only this worker.
                        serveNow(item.peerId, item.cls, item.want, item.force)
                    } catch (e: Exception) {
                        log("[Sync] serve error: ${messageOf(e)}")
                    }
                }
            }.apply { isDaemon = true; name = "sync-serve" }.start()
        }
    }

    /**
     * Ends silently if the class is unknown or the source returns no bytes for this peer.
     */
    private fun serveNow(peerId: String, cls: Int, want: Want, force: Boolean) {
        val src = sources[cls] ?: return
        val peerHash = link.peerHashOf(peerId)
        val bytes = src.bytesFor(want.id, peerHash) ?: return
        // The ancestors and the item share one burst counter, so ServeBurst applies to the whole
        // serve.
        val burst = intArrayOf(0)
        // Ancestors are served before the item, only for a force want of a
        // whole item, and capped at 64.
        val an = want.ancestors
        if (force && want.indices == null && an != null && an.max > 0 &&
            src is IAncestorSource
        ) {
            // Asks for up to an.max ancestors, never more than 64. Ancestors without bytes are
            // skipped, and each found one is served whole with force.
            val chain = src.ancestorsFor(want.id, peerHash, min(an.max, 64), an.stop)
            for (anc in chain) {
                val ab = src.bytesFor(anc, peerHash) ?: continue
                serveItem(peerId, cls, anc, ab, null, true, burst)
            }
        }
        serveItem(peerId, cls, want.id, bytes, want.indices, force, burst)
    }

    /**
     * Each DATA frame carries the chunk count, the index and the total byte length, so the
     * receiver can place the chunk and tell when the item is complete.
     */
    private fun serveItem(
        peerId: String, cls: Int, id: ByteArray, bytes: ByteArray,
        wanted: List<Int>?, force: Boolean, burst: IntArray
    ) {
        val pieces = SyncProtocol.chunkize(bytes)
        val count = pieces.size
        val total = bytes.size
        // A null list means every chunk. Indices from a peer that are out of range are skipped
        // below.
        val indices = wanted ?: List(count) { it }
        val hex = hex(id)
        for (i in indices) {
            if (i !in 0 until count) continue
            // Cooldowns apply per peer, class, item and chunk index.
            val cooldownKey = "$peerId|$cls|$hex|$i"
            // Force serves are spaced by the link profile's resend spacing,
            // pushes by ServeCooldownMs.
            var cooling = false
            val cooldownMs = if (force) LinkProfile.current.resendSpacingMs else ServeCooldownMs
            if (cooldownMs > 0L) {
                synchronized(gate) {
                    val last = served[cooldownKey]
                    cooling = last != null && now() - last < cooldownMs
                }
            }
            if (cooling) continue
            synchronized(gate) {
                // Past ServedMax the whole map is cleared rather than trimmed, which lifts every
                // cooldown at once.
                if (served.size > ServedMax) served.clear()
                served[cooldownKey] = now()
            }
            link.send(peerId, TypeData, SyncWire.encodeData(cls, id, count, i, total, pieces[i]))
            burst[0]++
            // At the burst cap a push stops; a force serve pauses and goes on.
            if (burst[0] >= ServeBurst) {
                if (!force) break
                Thread.sleep(ServePaceMs.toLong())
                burst[0] = 0
            }
        }
    }

    // Records peerId as the newest offerer of key, keeping at most
    // OfferersKept. Called under gate.
    private fun noteOfferLocked(key: String, peerId: String) {
        // Example: offerers [a,b,c,d] with b offering again gives [b,a,c,d]; a new e gives
        // [e,a,b,c]. The re-ask count in the pair's second value is kept, or starts at 0.
        val cur = offers[key]
        val list = cur?.first?.toMutableList() ?: mutableListOf()
        list.remove(peerId)
        list.add(0, peerId)
        if (list.size > OfferersKept) list.removeAt(list.size - 1)
        offers[key] = cur?.second.let { list to (it ?: 0) }
    }

    /**
     * Rate-limits per item, not per target: one WANT per wantCooldownMs whichever peer is asked. A
     * null peer broadcasts every page to all peers. It returns false when suppressed, and tick()
     * counts only true results as re-asks.
     */
    private fun wantOnce(peerId: String?, cls: Int, want: Want): Boolean {
        val key = itemKey(cls, want.id)
        synchronized(gate) {
            val last = wantedAt[key]
            if (last != null && now() - last < wantCooldownMs()) return false
            // The timestamp is set before sending, so a send that throws still starts the
            // cooldown.
            wantedAt[key] = now()
        }
        for (page in pageWant(cls, want)) {
            if (peerId != null) { link.send(peerId, TypeWant, page) }
            else for (p in link.peers()) link.send(p, TypeWant, page)
        }
        return true
    }

    // Advertises a class's HAVE digests to each peer: debounced unless forced,
    // throttled per peer by fingerprint, and sent as deltas by IDeltaHave
    // sources inside the anti-entropy window.
    private fun announceClass(src: ISyncSource, force: Boolean) {
        synchronized(gate) {
            val last = announcedAt[src.cls]
            // tick() and onLocalChange force the announce; only commits in onData are debounced.
            if (!force && last != null && now() - last < AnnounceDebounceMs) return
            announcedAt[src.cls] = now()
        }
        // With a tree, only peers eager for some network get HAVEs here.
        val t = tree
        for (peer in link.peers()) {
            val ph = link.peerHashOf(peer)
            if (t != null && !t.anyEager(ph)) continue
            // scope limits digests to networks this peer is eager for; a null scope means every
            // network.
            val scope: ((ByteArray) -> Boolean)? = t?.let { tt -> { net: ByteArray -> tt.eager(ph, net) } }
            val key = "${src.cls}|$peer"
            if (src is IDeltaHave) {
                // For a delta source before the anti-entropy deadline, only the delta is sent, and
                // the fingerprint throttle below is skipped.
                val deadlineDue = synchronized(gate) {
                    val lastSent = lastHave[key]
                    lastSent == null || now() - lastSent.second >= LinkProfile.current.haveAntiEntropyMs
                }
                if (!deadlineDue) {
                    for (digest in src.buildDelta(ph, scope)) {
                        link.send(peer, TypeHave, SyncWire.encodeHave(src.cls, digest))
                    }
                    continue
                }
            }
            var digests = src.buildHave(ph, scope)
            if (digests.isEmpty()) continue
            // Volume throttle: a list whose fingerprint we already sent this
            // peer is repeated only on the anti-entropy deadline.
            val fingerprint = hex(Hashes.id(ByteUtil.concat(*digests.toTypedArray())))
            val deadlineDue = synchronized(gate) {
                val last = lastHave[key]
                if (last != null && last.first == fingerprint &&
                    now() - last.second < LinkProfile.current.haveAntiEntropyMs) return@synchronized null
                // Delta mode inside the anti-entropy window; past it a full list.
                val full = src !is IDeltaHave ||
                    last == null || now() - last.second >= LinkProfile.current.haveAntiEntropyMs
                // In delta mode the time of the last full send is kept, so the anti-entropy window
                // counts from the last full list, not from the latest send.
                val keepSince = if (!full && last != null) last.second else now()
                lastHave[key] = fingerprint to keepSince
                full
            } ?: continue
            if (src is IDeltaHave) {
                // A full send resets the source's delta baseline; otherwise the full list built
                // above is replaced by the delta.
                if (deadlineDue) src.noteFull(ph, scope) else digests = src.buildDelta(ph, scope)
            }
            for (digest in digests) {
                link.send(peer, TypeHave, SyncWire.encodeHave(src.cls, digest))
            }
        }
    }

    // Re-wants everything still incomplete and runs the periodic gossip.
    // Returns the next delay: fast while any transfer or pull is pending,
    // idle otherwise.
    fun tick(): Long {
        // Forced on every tick; the per-peer fingerprint throttle still holds back unchanged
        // lists.
        for (src in sources.values) announceClass(src, force = true)
        for ((cls, id) in chunks.active()) {
            // Example: with SwarmMinChunks at 16, a pull-source item missing 20 chunks is striped
            // across holders, while one missing 5 is re-wanted from the last peer that sent it.
            val missing = chunks.missing(cls, id)
            val src = sources[cls]
            // Large items of pull sources are striped across holders; the rest
            // are re-wanted from the last peer that sent a chunk.
            if (missing.size >= SwarmMinChunks && src is IPullSource) swarm(cls, id, missing)
            else if (missing.isNotEmpty()) wantOnce(chunks.lastPeer(cls, id), cls, Want(id, missing))
        }
        // Runs before the outstanding scan and sets pullPending, which busy reads below.
        pullMissing()
        // Re-ask every outstanding item that is still unknown, routed by
        // reAskTarget and bounded by the want cooldown.
        val pending = synchronized(gate) { outstanding.toList() }
        val usable = link.peers().toHashSet()
        for (key in pending) {
            // Keys come from itemKey as cls:hex. limit 2 keeps the hex whole, and a non-numeric
            // class skips the key.
            val parts = key.split(":", limit = 2)
            val cls = parts[0].toIntOrNull() ?: continue
            val id = ByteUtil.fromHex(parts[1])
            if (chunks.known(cls, id)) continue
            val (offerers, asked) = synchronized(gate) {
                val cur = offers[key]
                if (cur != null) cur.first.toList() to cur.second else (emptyList<String>() to 0)
            }
            // The attempt count advances only when wantOnce actually sends, so ticks suppressed by
            // the cooldown don't rotate the target.
            val target = reAskTarget(offerers, usable, asked)
            if (wantOnce(target, cls, Want(id, null))) {
                synchronized(gate) {
                    val cur = offers[key]
                    if (cur != null) offers[key] = cur.first to (cur.second + 1)
                }
            }
        }
        // Tip receipts: a signing round every receiptEveryMs, and everything
        // held re-forwarded to every peer on each round or every receiptRelayMs.
        receipts?.let { g ->
            val t = now()
            // lastReceiptGossip starts at 0, so the first tick always signs and relays.
            val signRound = t - lastReceiptGossip >= LinkProfile.current.receiptEveryMs
            if (signRound) { lastReceiptGossip = t; g.signRound() }
            if (signRound || t - lastReceiptRelay >= LinkProfile.current.receiptRelayMs) {
                lastReceiptRelay = t
                for (p in link.peers()) sendReceipts(p, fresh = false)
            }
        }
        // Tree maintenance and summary propagation, then chunk reaping.
        tree?.let { t ->
            t.tick()
            val due = t.summaryDue(link.peers())
            if (due != null) sendSummary(due.first, due.second)
        }
        // The sweep is given twice the idle interval, 30000 ms with the defaults.
        chunks.sweep(idleIntervalMs * 2)
        // Stays on fastIntervalMs while anything is outstanding, backing off, awaiting a pull or
        // partly received.
        val busy = synchronized(gate) { outstanding.isNotEmpty() || pulls.isNotEmpty() || pullPending } ||
                chunks.active().isNotEmpty()
        return if (busy) fastIntervalMs else idleIntervalMs
    }

    // Demand striping: split the missing indices across the live holders plus
    // up to SwarmProbes non-holders, each target cooled down per (item, target).
    private fun swarm(cls: Int, id: ByteArray, missing: List<Int>) {
        val linked = link.peers()
        val holders = chunks.holders(cls, id).filter { it in linked }
        val nonHolders = linked.filterNot { it in holders }
        val targets = ArrayList<String>(holders)
        for (i in 0 until minOf(SwarmProbes, nonHolders.size))
            // probeCursor rotates which non-holders are probed across calls; unsignedMod keeps the
            // index valid after the counter wraps.
            targets.add(nonHolders[unsignedMod(probeCursor.incrementAndGet(), nonHolders.size)])
        // distinct removes a non-holder picked twice, so the stripe count can be smaller than
        // holders plus SwarmProbes.
        val eligible = targets.distinct().toMutableList()
        if (eligible.isEmpty()) return
        val now = now()
        for (ti in eligible.indices) {
            val key = itemKey(cls, id) + "@" + eligible[ti]
            val cooling = synchronized(gate) {
                val last = stripeAt[key]
                if (last != null && now - last < wantCooldownMs()) return@synchronized true
                stripeAt[key] = now
                if (stripeAt.size > ServedMax)
                    // Pruning happens only past ServedMax and drops entries older than 60 s.
                    stripeAt.entries.removeIf { now - it.value > 60_000 }
                false
            }
            if (cooling) continue
            // Stripes are by position in missing, not by chunk number. Example: missing
            // [3,4,5,6,7] over two targets gives [3,5,7] and [4,6].
            val stripe = missing.filterIndexed { i, _ -> i % eligible.size == ti }
            for (page in pageWant(cls, Want(id, stripe))) link.send(eligible[ti], TypeWant, page)
        }
        // Logs only with more than one holder, and once per holder count for each item.
        if (holders.size > 1 && swarmLogged.add(itemKey(cls, id) + "#" + holders.size))
            log("[Sync] swarming ${hex(id).substring(0, 8)} from ${holders.size} holders (${missing.size} chunks to go)")
    }

    // Requests what pull sources still miss from one peer per attempt, in
    // round-robin, with an exponential per-item backoff.
    private fun pullMissing() {
        val self = link.peers()
        var due = false
        for (src in sources.values) {
            if (src !is IPullSource) continue
            // due is set even when no peers are linked, so tick() stays on the fast interval while
            // something is missing.
            val accepted = src.missing()
            due = due || accepted.isNotEmpty()
            if (self.isEmpty()) continue
            for (id in accepted) {
                if (chunks.known(src.cls, id)) continue
                val key = itemKey(src.cls, id)
                val now = now()
                val waiting = synchronized(gate) {
                    val st = pulls[key]
                    if (st != null && now < st.first) return@synchronized true
                    val n = (st?.second ?: 0) + 1
                    // Example: the first attempt waits 1500 shl 1 = 3000 ms, then 6000, 12000 and
                    // 24000; from the fifth attempt, 1500 shl 5 = 48000 is capped to 30000.
                    val cooldownMs = min(PullRetryBaseMs shl min(n, PullRetryMaxShift), PullRetryCapMs)
                    pulls[key] = (now + cooldownMs) to n
                    false
                }
                if (waiting) continue
                val peer = self[unsignedMod(pullCursor.incrementAndGet(), self.size)]
                log("[Sync] pulling ${hex(id).substring(0, 8)} (cls ${src.cls}) from $peer")
                // Only chunk 0 is asked for; once the store reports the item active, tick's chunk
                // loop re-wants the remaining indices.
                link.send(peer, TypeWant, SyncWire.encodeWant(src.cls, listOf(Want(id, listOf(0)))))
            }
        }
        // Latch the flag tick() reads to stay on the fast interval while pulls
        // are pending.
        synchronized(gate) { pullPending = due }
    }

    /**
     * Sends HAVEs for every class, limited to the listed networks, compared by byte content.
     */
    private fun sendSummary(peerId: String, networks: List<ByteArray>) {
        val peerHash = link.peerHashOf(peerId)
        for (src in sources.values) {
            for (d in src.buildHave(peerHash) { net -> networks.any { it.contentEquals(net) } }) {
                link.send(peerId, TypeHave, SyncWire.encodeHave(src.cls, d))
            }
        }
    }

    // Hands a newly linked peer our full HAVE lists and receipts.
    fun greet(peerId: String) {
        // The tree greets first, then the unscoped HAVE lists are sent.
        tree?.greet(peerId)
        for (src in sources.values) {
            for (d in src.buildHave(link.peerHashOf(peerId))) {
                link.send(peerId, TypeHave, SyncWire.encodeHave(src.cls, d))
            }
            // A full list was just sent, so the delta baseline restarts here.
            (src as? IDeltaHave)?.noteFull(link.peerHashOf(peerId), null)
        }
        sendReceipts(peerId, fresh = true)
    }

    // Forwards stored receipts to a peer, bundled per network. `fresh` lifts
    // the eager-peer scoping.
    private fun sendReceipts(peerId: String, fresh: Boolean) {
        // Does nothing without a receipt gossip.
        val g = receipts ?: return
        val ph = link.peerHashOf(peerId)
        val t = tree
        val stored = g.receiptsFor(ph, { net -> fresh || t == null || t.eager(ph, net) }, fresh)
        // Groups by the network's hex so byte arrays compare by content. Each group is encoded
        // with its own network and may span several messages.
        for ((_, list) in stored.groupBy { hex(it.net) }) {
            for (msg in ReceiptBundle.encode(list[0].net, list)) {
                link.send(peerId, TypeBundle, msg)
            }
        }
    }

    /**
     * Forces an announce past the debounce; an unknown class is ignored.
     */
    fun onLocalChange(cls: Int) {
        val src = sources[cls] ?: return
        announceClass(src, true)
    }

    companion object {
        /**
         * Read on each call, so a change to the link profile applies at once.
         */
        private fun wantCooldownMs(): Long = LinkProfile.current.wantCooldownMs

        /**
         * onMessage ignores type bytes other than these six.
         */
        private const val TypeHave: Byte = 21

        private const val TypeWant: Byte = 22

        private const val TypeData: Byte = 23

        private const val TypeReceipt: Byte = 24

        private const val TypeBundle: Byte = 25

        private const val TypeSummary: Byte = 28

        private const val AnnounceDebounceMs = 400L

        private const val SwarmProbes = 2

        private const val SwarmMinChunks = 16

        /**
         * Size bound for served and stripeAt before they are cleared or pruned.
         */
        private const val ServedMax = 4096

        /**
         * Minimum gap in milliseconds between pushes of the same chunk to the same peer.
         */
        private const val ServeCooldownMs = 2500L

        // Accepted offerers kept per item (re-ask targets, bookkeeping).
        private const val OfferersKept = 4
        // Pull backoff: the base doubles per attempt up to PullRetryMaxShift
        // and is capped at PullRetryCapMs.
        private const val PullRetryBaseMs = 1500L

        private const val PullRetryMaxShift = 5

        private const val PullRetryCapMs = 30_000L

        // A rejected item is not re-wanted for this long.
        private const val RejectCooldownMs = 60_000L

        /**
         * Pause in milliseconds between force-serve bursts.
         */
        private const val ServePaceMs = 20

        // Datagrams sent before a push stops or a force serve pauses.
        private const val ServeBurst = 48

        private const val CancelPollMs = 100L

        // The offerer to re-ask, or null to fan out to every peer: only
        // offerers in `usable`, rotated by the attempt count; from the fourth
        // attempt on, power-of-two attempts fan out.
        @JvmStatic
        fun reAskTarget(offerers: List<String>, usable: Collection<String>, asked: Int): String? {
            val live = offerers.filter { it in usable }
            // Example: with offerers [a,b], attempts 0 to 3 pick a, b, a, b; attempt 4 fans out, 5
            // to 7 rotate, and 8 fans out. No live offerer means fanning out to every peer.
            return if (live.isEmpty() || (asked >= 4 && (asked - 1) and asked == 0)) null
                   else live[asked % live.size]
        }

        private fun itemKey(cls: Int, id: ByteArray): String = "$cls:${hex(id)}"

        private fun now(): Long = Clock.nowMs()

        /**
         * Reads the Int as unsigned 32-bit before the modulo, so a wrapped counter still gives a
         * valid index: -1 becomes 4294967295, which mod 3 is 0.
         */
        internal fun unsignedMod(value: Int, count: Int): Int = ((value.toLong() and 0xFFFFFFFFL) % count).toInt()

        internal fun messageOf(e: Throwable): String = e.message ?: e::class.java.name

        // Splits an indexed want into payloads of at most 1200 bytes, halving
        // the index range until each page fits.
        internal fun pageWant(cls: Int, w: Want): List<ByteArray> {
            // A whole-item want is never paged.
            val idxs = w.indices ?: return listOf(SyncWire.encodeWant(cls, listOf(w)))
            val out = mutableListOf<ByteArray>()
            var i = 0
            while (i < idxs.size) {
                var j = idxs.size
                var payload = SyncWire.encodeWant(cls, listOf(Want(w.id, idxs.subList(i, j).toList())))
                // Example: if 300 indices encode to more than 1200 bytes, the range halves to 150,
                // then 75, until it fits, and the next page starts where that one ended. A single
                // index is sent even if it is too large.
                while (payload.size > 1200 && j - i > 1) {
                    j = i + (j - i) / 2
                    payload = SyncWire.encodeWant(cls, listOf(Want(w.id, idxs.subList(i, j).toList())))
                }
                out.add(payload)
                i = j
            }
            // An empty index list produces no pages in the loop, so one want with the empty list
            // is sent instead.
            return out.ifEmpty { listOf(SyncWire.encodeWant(cls, listOf(w))) }
        }
    }

    private val chunks = ChunkStore()
    /**
     * Guarded by wakeLock, not gate.
     */
    private var wakeSet = false
    /**
     * Written by pullMissing and read by tick(), both under gate.
     */
    private var pullPending = false
    @Volatile private var lastReceiptGossip = 0L
    /**
     * Read and written only in tick().
     */
    private var lastReceiptRelay = 0L
    /**
     * Item keys wanted but not yet assembled; insertion order sets the order of tick's re-asks.
     */
    private val outstanding = LinkedHashSet<String>()
    // item -> (accepted offerers newest-first, re-asks issued): drives the
    // re-ask target for items that never become whole.
    private val offers = HashMap<String, Pair<MutableList<String>, Int>>()
    // Serving runs on one background worker, off the caller's thread.
    private class ServeItem(val peerId: String, val cls: Int, val want: Want, val force: Boolean)
    /**
     * Bounded at 4096; when full, serve() drops the request.
     */
    private val serveQueue = ArrayBlockingQueue<ServeItem>(4096)
    private val serveWorker = AtomicInteger(0) // role token - one worker at a time
    /**
     * peer|cls|hex|index mapped to the last send time, read by serveItem's cooldown.
     */
    private val served = LinkedHashMap<String, Long>()
    /**
     * Item key mapped to the last WANT time, used by wantOnce's cooldown.
     */
    private val wantedAt = LinkedHashMap<String, Long>()
    /**
     * Item key mapped to the last rejection time, checked by onHave.
     */
    private val rejected = LinkedHashMap<String, Long>()
    private val announcedAt = LinkedHashMap<Int, Long>()
    // HAVE throttle: last fingerprint and time sent per cls|peer; repeats go
    // out again after the anti-entropy interval.
    private val lastHave = LinkedHashMap<String, Pair<String, Long>>()
    // Pull backoff: item -> (next eligible time, attempts).
    private val pulls = LinkedHashMap<String, Pair<Long, Int>>()
    /**
     * Rotates the peer each pull attempt goes to.
     */
    private val pullCursor = AtomicInteger(0)
    // One entry per "item#holder-count", so each holder-count change logs once.
    private val swarmLogged = LinkedHashSet<String>()
    private val probeCursor = AtomicInteger(0)
    // Swarm stripe bookkeeping keyed (item@requestee).
    private val stripeAt = LinkedHashMap<String, Long>()
    /**
     * Guards every bookkeeping map and pullPending. It is never held across a send or a sleep.
     */
    private val gate = Any()
    /**
     * Used only by kick() and sleep().
     */
    private val wakeLock = Object()
}
