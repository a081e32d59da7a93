/*
 * Keeps, for every tree network the host reports, a set of sync partners among linked members, and
 * trades partner asks, accepts, declines and releases with peers as message type 28 encoded by
 * TreeWire. tick drives the periodic work: it updates peer usability, re-advertises local flags
 * and expires pending asks and declines. Then, per network, it drops lapsed partners, refreshes
 * ours and runs choose, which prunes, may raise a partition alarm and refills partners by random,
 * leaf, mesh and bridge rules. onMessage, onGap and greet feed peer flags, round-trip samples and
 * greeting times into the same maps, which are changed while holding gate; network sends happen
 * after gate is released.
 */
package com.brarator.sync

import com.brarator.dag.Ticks
import com.brarator.protocol.ByteUtil
import com.brarator.protocol.Hashes
import com.brarator.protocol.LinkProfile
import com.brarator.protocol.hex
import com.brarator.protocol.short6
import java.security.SecureRandom

/**
 * Tree membership: per tree network, picks and keeps sync partners among
 * the linked members, answers partner asks from other members, and raises
 * a partition alarm when an online member stays silent.
 *
 * Threading: callers may come from several threads, so every shared field
 * is behind one [gate].
 */
class SyncTree(
    private val link: ISyncLink,
    private val host: ITreeHost,
    private val me: ByteArray,
    private val log: (String) -> Unit,
) {
    /**
     * Limits and timers; the profile-dependent ones are recomputed from LinkProfile.current on
     * every read, so a profile change takes effect without rebuilding this object.
     */
    companion object {
        /**
         * Backbone size a non-leaf fills toward, counting held plus pending partners; wanted uses
         * it too.
         */
        const val MeshTarget = 5
        /**
         * Cap on partners a non-leaf accepts from plain asks; urgent asks add 4. onGap also stops
         * asking at this many.
         */
        const val HardLimit = 8
        /**
         * Leaf counterpart of HardLimit: 3 partners from plain asks, 7 from urgent ones.
         */
        const val LeafHardLimit = 3
        /**
         * A pending ask blocks re-asking the same peer and counts as pending for this long; tick
         * expires it afterwards.
         */
        const val AskTimeoutMs = 10_000L
        /**
         * After a decline, plain asks to that peer in that network wait this long; urgent asks
         * ignore it.
         */
        const val DeclineBackoffMs = 60_000L
        /**
         * Two gaps from one peer in one network within this window trigger an ask.
         */
        const val GapWindowMs = 3 * 60_000L

        /**
         * This device acts as bridge only when fewer than this many Free pool partners outrank it.
         */
        const val BridgeElect = 2

        /**
         * Minimum spacing between unforced tick runs.
         */
        const val TickEveryMs = 2000L

        /** Profile-scaled keepalive interval for our own partners, floored at 60 s. */
        val refreshMs: Long get() = kotlin.math.max(60_000L, 2 * LinkProfile.current.haveAntiEntropyMs)
        /**
         * A partner not confirmed for this long is dropped by tickNetwork; e.g. refreshMs 90000
         * gives 300000, three and a third refresh intervals.
         */
        val confirmLapseMs: Long get() = refreshMs * 10 / 3
        /** An "alarm" or "gap" partner is never pruned inside this window. */
        fun repairHoldMs(): Long = kotlin.math.max(600_000L, 2 * alarmMs())
        /** Profile-scaled partition alarm window. */
        fun alarmMs(): Long =
            3 * LinkProfile.current.receiptEveryMs + LinkProfile.current.receiptRelayMs
        /**
         * Summary spacing: half the anti-entropy interval, never under one second; e.g. 45000
         * gives 22500, while 1500 gives 1000.
         */
        fun summaryEveryMs(): Long = kotlin.math.max(1_000L, LinkProfile.current.haveAntiEntropyMs / 2)
    }

    /** Quiet period after greeting a peer during which its gaps are ignored. */
    var firstContactMs: Long =
        kotlin.math.max(60_000L, 2 * LinkProfile.current.haveAntiEntropyMs)
    /** Per-peer hash -> Ticks.now() of this node's most recent greeting. */
    private val greetedAt = HashMap<String, Long>()

    // -- per-network state (all behind [gate]) ---------------------------
    private class Partner(
        var why: String,
        var since: Long,
        var confirmed: Long,
        var refreshed: Long,
        var mine: Boolean = false,
    )
    /**
     * Single lock object for the per-network and per-peer maps below.
     */
    private val gate = Any()
    /**
     * Network hex -> (peer hex -> Partner). Insertion order is kept, so the alternatives offered
     * in a decline are the oldest partners still held.
     */
    private val partnersByNet = LinkedHashMap<String, LinkedHashMap<String, Partner>>()
    /**
     * Entries younger than AskTimeoutMs block new asks and count as pending; tick removes older
     * ones.
     */
    private val asked = LinkedHashMap<String, Long>()       // net|peer -> asked at
    /**
     * Reason recorded at ask time; it is removed with the asked entry and becomes the partner's
     * why on accept.
     */
    private val askWhy = HashMap<String, String>()    // net|peer -> WHY
    private val declined = LinkedHashMap<String, Long>()    // net|peer -> backoff until
    /**
     * Timestamps of recent gaps per network and peer, trimmed to GapWindowMs on each new gap.
     */
    private val gaps = HashMap<String, ArrayList<Long>>() // net|peer -> gap times
    /**
     * Smoothed ask-to-answer time, updated in noteAnswer and read by rttBucket.
     */
    private val rtt = HashMap<String, Long>()         // peer -> smoothed ms
    /**
     * Last flags each peer sent in any tree message; unknown peers read as 0.
     */
    private val flags = HashMap<String, Int>()        // peer hash hex -> advertised flags
    /**
     * Last flags advertised by tick; -1 makes the first tick advertise unless localFlags itself
     * returns -1.
     */
    private var lastFlags = -1
    /**
     * First tick that saw the peer linked. The entry is removed when the peer disappears, so a
     * reconnect starts a new usability window.
     */
    private val usableSince = HashMap<String, Long>() // peer hash hex -> usable since
    /**
     * Leaf decision cached by choose and read by onAsk and wanted; before the first choose, onAsk
     * falls back to local flags.
     */
    private val leafOf = HashMap<String, Boolean>()   // net -> leaf role
    /**
     * Network hexes set by pin; choose skips leaf, mesh and bridge asks for them.
     */
    private val pinned = HashSet<String>()
    /** Partition-alarm rate limit per network. */
    private val alarmAt = HashMap<String, Long>()

    /**
     * Rotating index into the peer list, so successive summaries visit different peers.
     */
    private var summaryCursor = 0
    /**
     * Time of the last summaryDue decision, set even when no peer qualified.
     */
    private var lastSummary = 0L
    /**
     * Half of Long.MIN_VALUE makes now - lastTick large without overflowing for ordinary clock
     * values, so the first call is not throttled.
     */
    private var lastTick = Long.MIN_VALUE / 2

    /** Overrides the partition alarm window when set. */
    @Volatile var alarmWindowOverrideMs: Long? = null

    private fun now(): Long = Ticks.now()
    /**
     * Composite key for asked, askWhy, declined and gaps; wanted and choose find a network's
     * entries by the "net|" prefix.
     */
    private fun key(net: String, peer: String) = "$net|$peer"

    // -- the engine's questions ------------------------------------------

    fun myFlags(): Int = host.localFlags()

    /**
     * Read under gate; a peer never heard from counts as advertising no flags.
     */
    private fun flagsOf(peerHex: String): Int = synchronized(gate) { flags[peerHex] ?: 0 }

    /** The policy cost class for a peer. A peer advertising flag 8 is
     *  always SlowPrecious; one advertising flag 1 is at least Precious
     *  unless its link is Free. */
    fun costOf(peerHash: ByteArray): LinkCost {
        // Starts from the host's link cost and only raises it, relying on LinkCost's ordering.
        // E.g. Cheap with flag 1 becomes Precious, Free with flag 1 stays Free, a class at or
        // above Precious is kept, and any class with flag 8 becomes SlowPrecious.
        val c0 = host.linkCostOf(peerHash)
        val f = flagsOf(peerHash.hex())
        if ((f and 8) != 0) return LinkCost.SlowPrecious
        if ((f and 1) != 0
            && c0 != LinkCost.Free && c0 < LinkCost.Precious) return LinkCost.Precious
        return c0
    }

    /** True when a peer gets eager sends in a network: always while the
     *  network has no partners, otherwise only when it is a partner. */
    fun eager(peerHash: ByteArray?, network: ByteArray): Boolean {
        // A peer with no known hash is never eager.
        if (peerHash == null) return false
        synchronized(gate) {
            val p = partnersByNet[network.hex()]
            if (p.isNullOrEmpty()) return true           // partnerless: everyone is eager
            return p.containsKey(peerHash.hex())
        }
    }

    /** True when a peer is eager in any tree network. */
    fun anyEager(peerHash: ByteArray?): Boolean {
        if (peerHash == null) return false
        val peer = peerHash.hex()
        val networks = host.treeNetworks()
        synchronized(gate) {
            for (net in networks) {
                val p = partnersByNet[net.hex()]
                // Same rule as eager, applied per network: one partnerless network is enough to
                // return true.
                if (p.isNullOrEmpty()) return true
                if (p.containsKey(peer)) return true
            }
        }
        return false
    }

    /**
     * Exact membership only; unlike eager, a partnerless network yields false.
     */
    fun isPartner(peerHash: ByteArray, network: ByteArray): Boolean =
        synchronized(gate) { partnersByNet[network.hex()]?.containsKey(peerHash.hex()) == true }

    /** Summary peer choice + the tree networks it should cover (those it
     *  is a member of but not eager in). `force` skips the interval. */
    fun summaryDue(peers: List<String>, force: Boolean = false): Pair<String, List<ByteArray>>? {
        val now = now()
        // Throttled by summaryEveryMs unless forced. lastSummary also advances when nothing
        // qualifies, so a fruitless scan waits a full interval as well.
        if (!force && now - lastSummary < summaryEveryMs()) return null
        if (peers.isEmpty()) return null
        val nets = host.treeNetworks()
        // Round-robin over the peers, starting where the last pick left off.
        for (i in peers.indices) {
            // toUInt before rem keeps the index in range after summaryCursor wraps past
            // Int.MAX_VALUE: cursor -1 becomes 4294967295u, and mod 3 that is 0.
            val peerId = peers[summaryCursor++.toUInt().rem(peers.size.toUInt()).toInt()]
            // Each pass advances the cursor even when skipped, so at most peers.size picks are
            // tried per call.
            val hash = link.peerHashOf(peerId) ?: continue
            if (!summaryAllowed(hash)) continue   // dear links lose summaries
            // A summary covers networks where the peer is a member but not eager, so a partner, or
            // any peer of a partnerless network, gets none for that network.
            val due = nets.filter { !eager(hash, it) && host.isMember(it, hash) }
            if (due.isEmpty()) continue
            lastSummary = now; return Pair(peerId, due)
        }
        lastSummary = now
        return null
    }

    /** Cost-gated summaries: only Free and Cheap links get them. */
    private fun summaryAllowed(peerHash: ByteArray): Boolean =
        costOf(peerHash) <= LinkCost.Cheap

    /** Gap noted: two gaps from a peer within [GapWindowMs] ask it to be
     *  a partner. */
    fun onGap(peerId: String, peerHash: ByteArray, network: ByteArray) {
        // Gap pairs are counted per network and per peer.
        val k = key(network.hex(), peerHash.hex())
        val now = now()
        val pass: Boolean
        val havePartners: Int
        synchronized(gate) {
            // Post-greeting quiet: gaps right after a greeting are ignored.
            val g = greetedAt[peerHash.hex()]
            // Within firstContactMs of our greeting the gap is dropped without being recorded.
            if (g != null && now - g < firstContactMs) return
            // Partner count is taken here; the HardLimit check below uses this value.
            havePartners = partnersByNet[network.hex()]?.size ?: 0
            val list = gaps.getOrPut(k) {
                // Bounded: a runaway map is cleared rather than grown.
                if (gaps.size > 4096) gaps.clear()
                ArrayList()
            }
            // Older times are dropped before adding this one: gaps at 0 and 100000 ms pass with
            // the 180000 window, while 0 and 200000 leave only the newer.
            list.removeAll { now - it > GapWindowMs }
            list.add(now)
            pass = list.size >= 2
            // Clearing after a pass means the next ask needs two fresh gaps.
            if (pass) list.clear()
        }
        // Asks only a non-partner and only while fewer than HardLimit partners were held; ask
        // still skips pending or declined peers.
        if (pass && !isPartner(peerHash, network) && havePartners < HardLimit) {
            log("[Tree] ${network.short6()}: summaries from ${peerHash.short6()} " +
                "showed gaps twice - asking it to be a partner")
            ask(peerId, peerHash, network, "gap", urgent = false)
        }
    }

    // -- protocol handling -----------------------------------------------

    /** One tree message: decode, update sender state, answer/record. */
    fun onMessage(peerId: String, payload: ByteArray) {
        // Messages from peers without a hash are ignored before any state changes.
        val peer = link.peerHashOf(peerId) ?: return
        val msg = TreeWire.decode(payload)
        synchronized(gate) {
            // Flags are recorded from every decoded message, greetings included, before the
            // network checks.
            if (flags.size > 4096 && !flags.containsKey(peer.hex())) flags.clear()
            flags[peer.hex()] = msg.flags
        }
        // Greetings carry no network and stop after the flag update.
        val net = msg.network ?: return
        // Only tree networks we are in, and only from their members.
        if (host.treeNetworks().none { it.contentEquals(net) }) return
        if (!host.isMember(net, peer)) return
        val p = peer.hex()
        val now = now()
        // Dispatch on op: 1 and 5 ask, 2 accepts, 3 declines, 4 releases; other ops only update
        // flags.
        when (msg.op) {
            1, 5 -> {
                // Ask, plain (1) or urgent (5).
                onAsk(peerId, peer, net, urgent = msg.op == 5)
            }
            2 -> {
                // Accept: only for an ask of ours, or from an existing partner.
                synchronized(gate) {
                    // noteAnswer clears our pending ask and returns its reason only if one was
                    // open; an accept from an existing partner confirms it either way.
                    val why = noteAnswer(net.hex(), p, now)
                    val partners = partnersOf(net.hex())
                    var partner = partners[p]
                    if (partner == null) {
                        if (why == null) return   // never asked: noise
                        // Accepted asks become partners we chose (mine), so tickNetwork refreshes
                        // them and prune may release them.
                        partner = Partner(why = why, since = now, confirmed = now,
                            refreshed = now, mine = true)
                        partners[p] = partner
                        log("[Tree] ${net.short6()}: ${peer.short6()} is a partner (${partner.why})")
                    }
                    partner.confirmed = now
                }
            }
            3 -> {
                // Declined: back off and drop them as a partner.
                synchronized(gate) {
                    // The pending ask is cleared and yields an rtt sample, though its reason is
                    // discarded.
                    noteAnswer(net.hex(), p, now)
                    // Plain asks to this peer wait until now + 60 s; candidates also leaves the
                    // peer out until then.
                    declined[key(net.hex(), p)] = now + DeclineBackoffMs
                    partnersOf(net.hex()).remove(p)
                }
                // Suggested alternatives: members only, and only while we
                // still want partners.
                for (alt in msg.alternatives) {
                    // Our own hash, non-members and existing partners are skipped. wanted is
                    // rechecked per alternative, and each ask adds a pending entry, so each ask
                    // lowers the room for the next.
                    if (alt.contentEquals(me)) continue
                    if (!host.isMember(net, alt) || isPartner(alt, net)) continue
                    // An alternative that is not currently linked has no peer id and is skipped.
                    val altId = peerIdOf(alt)
                    if (altId != null && wanted(net) > 0) ask(altId, alt, net, "suggested", urgent = false)
                }
            }
            4 -> {
                // Release: a partner we chose is asked again; any other is dropped.
                var stillMine = false
                synchronized(gate) {
                    val partner = partnersOf(net.hex())[p]
                    if (partner != null && partner.mine) stillMine = true
                    if (!stillMine && partnersOf(net.hex()).remove(p) != null) {
                        log("[Tree] ${net.short6()}: ${peer.short6()} left as a partner")
                    }
                }
                if (stillMine) {
                    link.send(peerId, 28.toByte(), TreeWire.encode(1, myFlags(), net))
                }
            }
            else -> Unit
        }
    }

    /**
     * Called with gate held. Consumes the pending ask for this pair and, if it was sent no later
     * than now, folds now - at into rtt with weight 1/4: old 100 ms and sample 20 ms give (300 +
     * 20) / 4 = 80. Returns the ask's reason, "asked" when none was recorded, or null when no ask
     * was pending.
     */
    private fun noteAnswer(net: String, p: String, now: Long): String? {
        val k = key(net, p)
        val why = askWhy.remove(k)
        val at = asked.remove(k)
        if (at != null && now >= at) {
            val sample = now - at
            // Bounded: a runaway map is cleared rather than grown.
            if (rtt.size > 4096 && !rtt.containsKey(p)) rtt.clear()
            rtt[p] = if (rtt[p] == null) sample else (rtt[p]!! * 3 + sample) / 4
            return why ?: "asked"
        }
        return null
    }

    /**
     * Answers an ask with op 2 (accept), or op 3 (decline) carrying up to four current partners as
     * alternatives.
     */
    private fun onAsk(peerId: String, peer: ByteArray, net: ByteArray, urgent: Boolean) {
        val n = net.hex(); val p = peer.hex(); val now = now()
        var accept: Boolean
        var alternatives: List<ByteArray> = emptyList()
        synchronized(gate) {
            val partners = partnersOf(n)
            val partner = partners[p]
            if (partner != null) {
                // An ask from an existing partner is confirmation, never a refusal.
                partner.confirmed = now
                accept = true
            } else {
                // Uses the leaf role cached by choose; before any choose ran for this network, any
                // of flags 1, 2 or 8 counts as leaf.
                val leaf = leafOf[n] ?: ((host.localFlags() and 0xb) != 0)
                // Urgency widens willingness beyond the usual cap.
                val hard = if (leaf) LeafHardLimit else HardLimit
                // E.g. a non-leaf holding 8 declines a plain ask, yet accepts an urgent one while
                // holding fewer than 12.
                accept = partners.size < hard + (if (urgent) 4 else 0)
                if (accept) {
                    val why = if (urgent) "alarm (theirs)" else "asked by them"
                    // Partners they asked for start as not mine: prune releases only partners
                    // marked mine, and marks one mine only when it decides to keep it.
                    partners[p] = Partner(why, now, now, now, mine = false)
                    log("[Tree] ${net.short6()}: ${peer.short6()} is a partner (${partners[p]!!.why})")
                } else {
                    // Alternatives are the first four partners in insertion order, decoded back
                    // from hex.
                    alternatives = partners.keys.map { ByteUtil.fromHex(it) }.take(4)
                }
            }
        }
        link.send(peerId, 28.toByte(), TreeWire.encode(if (accept) 2 else 3, myFlags(), net, alternatives))
    }

    /**
     * Creates the network's map on first use; callers hold gate.
     */
    private fun partnersOf(net: String): LinkedHashMap<String, Partner> =
        partnersByNet.getOrPut(net) { LinkedHashMap() }

    /**
     * Linear scan of linked peers; null when the hash is not currently linked.
     */
    private fun peerIdOf(peerHash: ByteArray): String? =
        link.peers().firstOrNull { link.peerHashOf(it)?.contentEquals(peerHash) == true }

    /** Asks a peer to be a partner, recording why; skipped while an ask to
     *  it is pending or, unless urgent, while it is in decline backoff. */
    private fun ask(peerId: String, peer: ByteArray, net: ByteArray, why: String, urgent: Boolean) {
        val k = key(net.hex(), peer.hex())
        val now = now()
        synchronized(gate) {
            // Urgent asks override a decline backoff.
            if (asked[k]?.let { now - it < AskTimeoutMs } == true) return
            if (!urgent && declined[k]?.let { now < it } == true) return
            // Recorded before sending, so concurrent calls for this pair see the pending ask.
            asked[k] = now
            askWhy[k] = why
        }
        // Urgent asks use op 5, which lets the receiver accept beyond its usual cap.
        link.send(peerId, 28.toByte(), TreeWire.encode(if (urgent) 5 else 1, myFlags(), net))
    }

    /**
     * More partners this network wants: target 1 for a leaf, else MeshTarget, minus held partners
     * and pending asks. E.g. 3 held and 1 pending gives 1; the result can go negative.
     */
    private fun wanted(net: ByteArray): Int {
        val n = net.hex()
        synchronized(gate) {
            val have = partnersOf(n).size
            val pending = asked.count { it.key.startsWith("$n|") && now() - it.value < AskTimeoutMs }
            return (if (leafOf[n] == true) 1 else MeshTarget) - have - pending
        }
    }

    /** Greet a fresh peer with our flags and note the greeting time. */
    fun greet(peerId: String) {
        // The greeting time is noted only for peers with a known hash, but the greeting is sent
        // regardless.
        val peerHash = link.peerHashOf(peerId)
        if (peerHash != null) synchronized(gate) {
            // Bounded: a runaway map is cleared rather than grown.
            if (greetedAt.size >= 4096) greetedAt.clear()
            // onGap ignores this peer's gaps for firstContactMs from here.
            greetedAt[peerHash.hex()] = now()
        }
        // Op 0 with no network: the receiver only records our flags.
        link.send(peerId, 28.toByte(), TreeWire.encode(0, myFlags(), null))
    }

    /** Drive everything: usability tracking, flag re-advertising, state
     *  expiry, then per-network lapse detection and partner choice. */
    fun tick(force: Boolean = false) {
        val now = now()
        // Unforced calls closer than TickEveryMs apart do nothing.
        if (!force && now - lastTick < TickEveryMs) return
        lastTick = now

        // Only linked peers with a known hash take part in this tick.
        val peers = link.peers().mapNotNull { id -> link.peerHashOf(id)?.let { id to it } }

        // Peer usability tracking (alarm input).
        synchronized(gate) {
            val alive = peers.map { it.second.hex() }.toHashSet()
            // Unlinked peers lose their usability start; newly seen ones get now, and existing
            // ones keep theirs.
            usableSince.keys.removeAll { it !in alive }
            for (h in alive) usableSince.putIfAbsent(h, now)
        }

        // Our flags changed: re-advertise them to every linked peer.
        val f = myFlags()
        if (f != lastFlags) {
            lastFlags = f
            for ((peerId, _) in peers) {
                link.send(peerId, 28.toByte(), TreeWire.encode(0, f, null))
            }
        }

        val networks = host.treeNetworks()
        synchronized(gate) {
            // Forget networks we left, timed-out asks and expired declines.
            val mine = networks.map { it.hex() }.toHashSet()
            // Partner sets of networks no longer reported are dropped; partnersOf recreates an
            // empty one on demand.
            partnersByNet.keys.removeAll { it !in mine }
            // Timed-out asks are forgotten with their reason, so a late accept finds no ask and is
            // ignored unless the peer is already a partner.
            val stale = asked.filter { now - it.value >= AskTimeoutMs }.keys.toList()
            for (k in stale) {
                asked.remove(k)
                askWhy.remove(k)
            }
            declined.entries.removeAll { now >= it.value }
        }

        for (net in networks) {
            // The host is asked about membership for every linked peer in each network.
            val members = peers.filter { host.isMember(net, it.second) }
            tickNetwork(net, members, now)
        }
    }

    /**
     * Per network: drop lapsed partners, refresh ours, then choose new ones, using the tick's time
     * throughout.
     */
    private fun tickNetwork(net: ByteArray, members: List<Pair<String, ByteArray>>, now: Long) {
        val n = net.hex()
        val memberHashes = members.map { it.second.hex() }.toHashSet()

        // Lapse detection + keepalive refresh of partners we chose.
        val refresh = ArrayList<Pair<String, ByteArray>>()
        synchronized(gate) {
            val partners = partnersOf(n)
            for (p in partners.keys.toList()) {
                val partner = partners[p]!!
                // A partner stays only while linked as a member and confirmed within
                // confirmLapseMs; their asks, accepts and answers to our refreshes reset
                // confirmed.
                val alive = p in memberHashes && now - partner.confirmed <= confirmLapseMs
                if (!alive) {
                    partners.remove(p)
                    log("[Tree] ${net.short6()}: dropped partner ${p.substring(0, 12)} " +
                        (if (p in memberHashes) "(never confirmed)" else "(gone)"))
                    continue
                }
                // Only partners we chose are refreshed, once per refreshMs, by re-sending a plain
                // ask.
                if (partner.mine && now - partner.refreshed >= refreshMs) {
                    partner.refreshed = now
                    // first cannot fail here: p passed the memberHashes check, which was built
                    // from members.
                    refresh.add(members.first { it.second.hex() == p })
                }
            }
        }
        for ((peerId, _) in refresh) {
            link.send(peerId, 28.toByte(), TreeWire.encode(1, myFlags(), net))
        }

        choose(net, members, now)
    }

    /**
     * Decides one tick's partner changes for a network: leaf role, retention, alarm, then random,
     * leaf, mesh and bridge asks. Each ask still goes through ask's own pending and backoff
     * checks.
     */
    private fun choose(net: ByteArray, members: List<Pair<String, ByteArray>>, now: Long) {
        val n = net.hex()
        // Cost classes known once per tick; every comparator below reads
        // this table, unknown peers count as Cheap.
        val cost = members.associate { it.second.hex() to costOf(it.second) }
        fun costOfPeer(peer: String): LinkCost = cost[peer] ?: LinkCost.Cheap
        val myF = host.localFlags()
        val anyFree = cost.values.any { it == LinkCost.Free }
        // Leaf role: flag 8 or 2 always makes us a leaf, flag 1 does unless
        // a Free link is around.
        val leaf = (myF and 0xa) != 0
            || ((myF and 1) != 0 && !anyFree)
        // Caches the leaf role for onAsk and wanted, and takes the held partners and the peers
        // with live asks, stripped of the "net|" prefix.
        val here: Pair<Set<String>, Set<String>> = synchronized(gate) {
            leafOf[n] = leaf
            val partners = partnersOf(n).keys.toHashSet()
            val pend = asked.filter { it.key.startsWith("$n|") && now - it.value < AskTimeoutMs }
                .keys.map { it.substring(n.length + 1) }.toHashSet()
            partners to pend
        }
        val (partnerSet, pendingSet) = here
        // Candidates are members that are neither held, asked nor in backoff.
        val cands = candidates(net, members)

        // Re-evaluate retention first, then alarm, then refill.
        prune(net, partnerSet, cost, leaf, anyFree, myF)
        // Read again after prune, which may have released partners.
        val partnerSet2 = synchronized(gate) { partnersOf(n).keys.toHashSet() }
        // The alarm runs only once the network holds at least one partner.
        if (partnerSet2.isNotEmpty()) alarm(net, cands, now)
        val pinnedHere = synchronized(gate) { pinned.contains(n) }
        var poolCands = cands

        // A non-leaf keeps one "random" partner, picked at random among the
        // cheapest candidates, whenever none is held or pending.
        if (!leaf && (partnerSet2 + pendingSet).none { whyOf(n, it) == "random" }) {
            // The random pick is limited to Free or Cheap candidates, then to the cheapest tier
            // present: with one Free and two Cheap candidates, only the Free one can be drawn.
            val strangers = cands.filter { costOfPeer(it.second.hex()) <= LinkCost.Cheap }
            if (strangers.isNotEmpty()) {
                val tier = strangers.minOf { costOfPeer(it.second.hex()) }
                val pool = strangers.filter { costOfPeer(it.second.hex()) == tier }
                val pick = pool[SecureRandom().nextInt(pool.size)]
                ask(pick.first, pick.second, net, "random", urgent = false)
                // The picked peer leaves the pool, so later steps in this tick do not also pick
                // it.
                poolCands = cands.filterNot { it.second.contentEquals(pick.second) }
            }
        }

        // Pinned networks skip leaf, mesh and bridge asks; the random ask above still runs for
        // them.
        if (pinnedHere) return
        if (leaf) {
            // A leaf asks for one partner only while it has none.
            if (partnerSet2.size + pendingSet.size == 0) {
                // Ranks by cost, awake before sleeping (false sorts first), flag-4 peers first,
                // rtt bucket, then hash text; only the top one is asked.
                poolCands.sortedWith(compareBy<Pair<String, ByteArray>>(
                    { costOfPeer(it.second.hex()) },
                    { sleeping(it.second.hex()) },
                    { notBridge(it.second.hex()) },
                    { rttBucket(it.second.hex()) },
                    { it.second.hex() },
                ))
                    .firstOrNull()
                    ?.let { ask(it.first, it.second, net, "leaf", urgent = false) }
            }
            return
        }

        // Mesh backbone: Free links where any exist, else Free or Cheap
        // ones, up to MeshTarget held or pending.
        val classCeiling = if (anyFree) LinkCost.Free else LinkCost.Cheap
        // E.g. with no Free link, 2 held and 1 pending Cheap partners count 3, so 5 - 3 = 2 more
        // are asked.
        val backbone = (partnerSet2 + pendingSet).count { costOfPeer(it) <= classCeiling }
        // The last sort key is a per-pair hash, so members that see the same candidates rank them
        // differently.
        val backboneCands = poolCands
            .filter { costOfPeer(it.second.hex()) <= classCeiling }
            .sortedWith(compareBy<Pair<String, ByteArray>>(
                { costOfPeer(it.second.hex()) },
                { sleeping(it.second.hex()) },
                { rttBucket(it.second.hex()) },
                { mixed(it.second) },
            ))
        // max(0, ...) keeps the count passed to take from going negative when more than MeshTarget
        // are held, since take rejects a negative count.
        for ((peerId, hash) in backboneCands.take(kotlin.math.max(0, MeshTarget - backbone))) {
            ask(peerId, hash, net, if (anyFree) "pool" else "mesh", urgent = false)
        }

        // Bridge: with a Free pool and no outward (Cheap or Slow) partner
        // held or pending, an elected member asks one outward candidate.
        if (anyFree) {
            // The bridge step runs only when no Cheap or Slow partner is held or pending.
            if ((partnerSet2 + pendingSet).none { outward(costOfPeer(it)) }) {
                val outside = poolCands.filter { outward(costOfPeer(it.second.hex())) }
                if (outside.isNotEmpty()) {
                    // Only Free partners take part in the election against this device.
                    val poolHere = partnerSet2.filter { costOfPeer(it) == LinkCost.Free }
                    if (bridgeElected(poolHere, myF))
                        outside.sortedWith(compareBy<Pair<String, ByteArray>>(
                            { costOfPeer(it.second.hex()) },
                            { notBridge(it.second.hex()) },
                            { sleeping(it.second.hex()) },
                            { rttBucket(it.second.hex()) },
                            { mixed(it.second) },
                        )).firstOrNull()
                            ?.let { ask(it.first, it.second, net, "bridge", urgent = false) }
                }
            }
        }
    }

    /** Peer advertises flag 2; such peers sort after the others. */
    private fun sleeping(peerHex: String): Boolean = (flagsOf(peerHex) and 2) != 0

    /** Peer does not advertise flag 4; such peers sort after those that do. */
    private fun notBridge(peerHex: String): Boolean =
        (flagsOf(peerHex) and 4) == 0

    /** Per-pair hash tie-break, so different members spread their choices. */
    private fun mixed(peer: ByteArray): String = Hashes.id(ByteUtil.concat(me, peer)).hex()

    /**
     * Cheap and Slow count as outward; every other class does not.
     */
    private fun outward(c: LinkCost): Boolean =
        c == LinkCost.Cheap || c == LinkCost.Slow

    /** Partition alarm: among candidates usable for at least a full window,
     *  the one without a receipt for longest (at least a window) is asked
     *  urgently. At most once per half window per network; a candidate
     *  whose receipt time is -1 suppresses the alarm. */
    private fun alarm(net: ByteArray, candidates: List<Pair<String, ByteArray>>, now: Long) {
        val n = net.hex()
        // When set, the override replaces the profile window and with it the alarm spacing, which
        // is half the window.
        val window = alarmWindowOverrideMs ?: alarmMs()
        synchronized(gate) {
            // One alarm per half window.
            alarmAt[n]?.let { if (now - it < window / 2) return }
        }
        var victim: Pair<String, ByteArray>? = null
        var victimSilence = 0L
        for ((peerId, hash) in candidates) {
            // Peers without a usability start from tick are skipped.
            val usable = synchronized(gate) { usableSince[hash.hex()] } ?: continue
            if (now - usable < window) continue   // too new to judge
            val heard = host.receiptHeardAt(hash, net)
            // A -1 receipt time from the host ends this pass with no ask.
            if (heard == -1L) return
            // Never heard counts from when the peer became usable.
            val silence = heard?.let { now - it } ?: (now - usable)
            // E.g. with window 210000, a peer usable for 400000 ms and last heard 250000 ms ago
            // qualifies, while one heard 100000 ms ago does not.
            if (silence < window) continue
            // Longest-silent usable candidate.
            if (silence > victimSilence) { victim = Pair(peerId, hash); victimSilence = silence }
        }
        val (peerId, hash) = victim ?: return
        // The spacing starts only when a victim is asked, so a pass that finds none does not delay
        // the next.
        synchronized(gate) { alarmAt[n] = now }
        log("[Tree] ${net.short6()}: no receipt from ${hash.short6()} " +
            "for ${victimSilence / 1000} s though it is online - partition alarm, asking it to be a partner")
        // Urgent asks bypass decline backoff and let the receiver exceed its cap; the "alarm"
        // reason makes prune keep the partner for repairHoldMs.
        ask(peerId, hash, net, "alarm", urgent = true)
    }

    /**
     * Reason of a held partner, else of a pending ask; choose uses it to find an existing "random"
     * partner.
     */
    private fun whyOf(net: String, p: String): String? = synchronized(gate) {
        partnersOf(net)[p]?.why ?: askWhy[key(net, p)]
    }

    /** Pins a network's partners to exactly [peers]: others are released,
     *  and automatic leaf/mesh/bridge asks stop for that network. */
    fun pin(network: ByteArray, peers: List<ByteArray>) {
        val n = network.hex()
        val now = now()
        val losing: List<String>
        synchronized(gate) {
            pinned.add(n)
            val partners = partnersOf(n)
            val keep = peers.map { it.hex() }.toHashSet()
            // Partners outside the list are removed and then sent a release; listed peers not yet
            // held are added with reason "pinned", which prune always keeps.
            losing = partners.keys.filter { it !in keep }
            for (p in losing) partners.remove(p)
            // putIfAbsent keeps an existing partner's record and reason.
            for (p in keep) partners.putIfAbsent(p, Partner("pinned", now, now, now, mine = false))
        }
        // Releases go out after the lock, and only to peers that are currently linked.
        for (p in losing) {
            peerIdOf(ByteUtil.fromHex(p))?.let {
                link.send(it, 28.toByte(), TreeWire.encode(4, myFlags(), network))
            }
        }
    }

    // -- Bridge election: lower rank wins; only the best BridgeElect
    // members of a pool act as bridges.

    private fun bridgeElectedRank(flags: Int, id: String): List<Comparable<*>> =
        listOf(
            if ((flags and 4) != 0) 0 else 1,
            if ((flags and 1) != 0) 1 else 0,
            if ((flags and 2) == 0) 0 else 1,
            id,                                                  // smaller id wins
        )

    /** True when fewer than `BridgeElect` poolPartners outrank this device. */
    private fun bridgeElected(poolPartners: List<String>, myFlags: Int): Boolean {
        // Lexicographic comparison of rank lists; each element is compared as its own Comparable
        // type.
        val cmp: Comparator<List<Comparable<*>>> = Comparator { a, b ->
            for (i in a.indices) {
                @Suppress("UNCHECKED_CAST")
                val c = (a[i] as Comparable<Any>).compareTo(b[i])
                if (c != 0) return@Comparator c
            }
            0
        }
        // E.g. this device with flag 4 ranks [0, 0, 0, id]. A partner with flags 0 ranks [1, 0, 0,
        // id] and does not outrank it, while two flag-4 partners with smaller ids do and block the
        // election.
        val mine = bridgeElectedRank(myFlags, me.hex())
        return poolPartners.count { cmp.compare(bridgeElectedRank(flagsOf(it), it), mine) < 0 } < BridgeElect
    }

    /**
     * Packs the first three rank terms into one number with the same order, lower winning: flags 4
     * give 0, flags 0 give 4, flags 1 give 6.
     */
    private fun bridgeElectedLockedRank(f: Int, id: String): Pair<Int, String> =
        Pair(
            (if ((f and 4) != 0) 0 else 1) * 4 + (if ((f and 1) != 0) 1 else 0) * 2 +
                (if ((f and 2) == 0) 0 else 1),
            id,
        )

    /** Like [bridgeElected], reading [flags] directly; called with [gate] held. */
    private fun bridgeElectedLocked(poolPartners: List<String>, myFlags: Int): Boolean {
        // Ties on the packed value fall back to the id string, as in bridgeElected.
        val mine = bridgeElectedLockedRank(myFlags, me.hex())
        return poolPartners.count { peer ->
            val other = bridgeElectedLockedRank(flags[peer] ?: 0, peer)
            other.first < mine.first || (other.first == mine.first && other.second < mine.second)
        } < BridgeElect
    }

    /** Re-evaluate the partners of a network that are still present: the
     *  ones worth keeping become ours, ours that are not are released. */
    private fun prune(
        net: ByteArray, currentPeers: Set<String>,
        cost: Map<String, LinkCost>, leaf: Boolean, anyFree: Boolean, myFlags: Int,
    ) {
        val n = net.hex()
        val now = now()
        val dropped = ArrayList<String>()
        synchronized(gate) {
            val partners = partnersOf(n)
            // Only partners in the set choose passed in are judged; others stay as they are.
            val present = partners.keys.filter { it in currentPeers }
            // Peers missing from the cost table count as Cheap, as in choose.
            fun classIdx(p: String): LinkCost = cost.getOrElse(p) { LinkCost.Cheap }
            // Pinned partners always stay; an alarm or gap repair holds
            // until repairHoldMs; a non-leaf keeps a cheap "random" partner.
            val keep = present.filter { p ->
                val why = partners[p]!!.why
                // A gap or alarm partner is held for repairHoldMs from its since time, e.g. 600000
                // ms when alarmMs is 210000.
                why == "pinned" ||
                    (why in setOf("alarm", "gap") &&
                        (now - partners[p]!!.since) < repairHoldMs()) ||
                    (!leaf && why == "random" && classIdx(p) <= LinkCost.Cheap)
            }.toHashSet()
            if (leaf) {
                // A leaf keeps the best ONE present partner.
                keep.addAll(present.sortedWith(compareBy<String>(
                    { if (partners[it]!!.mine) 0 else 1 },
                    { classIdx(it) },
                    { sleeping(it) },
                    { rttBucket(it) },
                    { it },
                )).take(1))
            } else {
                val classCeiling0 = if (anyFree) LinkCost.Free else LinkCost.Cheap
                // Ranking ours first means a held partner is not swapped out for an equally good
                // or slightly better newcomer.
                val rankedPeers = { pp: List<String> -> pp.sortedWith(compareBy<String>(
                    // Hysteresis: a partner already ours ranks first.
                    { if (partners[it]!!.mine) 0 else 1 },
                    { classIdx(it) },
                    { sleeping(it) },
                    { rttBucket(it) },
                    { it },
                )) }
                // Up to MeshTarget partners within the ceiling are kept, on top of those kept for
                // their reason above.
                keep.addAll(rankedPeers(present
                    .filter { classIdx(it) <= classCeiling0 })
                    .take(MeshTarget))
                if (anyFree) {
                    // An elected bridge keeps its best outward partner.
                    val poolHere = present.filter { classIdx(it) == LinkCost.Free }
                    // The locked variant reads flags directly, since gate is held here.
                    if (bridgeElectedLocked(poolHere, myFlags)) keep.addAll(
                        rankedPeers(present
                            .filter { outward(classIdx(it)) })
                            .take(1))
                }
            }
            // Kept partners become ours, so they are refreshed and may later be released; unkept
            // ones we chose are removed and released, and unkept ones they chose stay.
            for (p in present) {
                val partner = partners[p]!!
                if (p in keep) {
                    partner.mine = true
                    continue
                }
                if (partner.mine) {
                    partners.remove(p)
                    dropped.add(p)
                }
            }
        }
        for (p in dropped) {
            log("[Tree] ${net.short6()}: ${p.substring(0, 12)} no longer needed as a partner")
            peerIdOf(ByteUtil.fromHex(p))?.let {
                // Release is op 4; the receiver re-asks if it chose us and otherwise drops us.
                link.send(it, 28.toByte(), TreeWire.encode(4, myFlags(), net))
            }
        }
    }

    /** Members that are not partners, not asked, and not in decline backoff. */
    private fun candidates(net: ByteArray, members: List<Pair<String, ByteArray>>): List<Pair<String, ByteArray>> {
        val n = net.hex()
        val now = now()
        synchronized(gate) {
            val partners = partnersOf(n)
            return members.filter { (_, hash) ->
                val p = hash.hex()
                if (partners.containsKey(p)) return@filter false
                // Any entry in asked excludes the peer; tick clears timed-out asks before choose
                // runs.
                if (asked.containsKey(key(n, p))) return@filter false
                val until = declined[key(n, p)]
                if (until != null && now < until) return@filter false
                true
            }
        }
    }

    /** Smoothed rtt bucketed to 20 ms (40 ms assumed when unknown). */
    private fun rttBucket(peerHex: String): Long = (rtt[peerHex] ?: 40L) / 20

    /** (net hex -> [(peer hex, why)]) for display. */
    fun describe(): Map<String, List<Pair<String, String>>> {
        // Built under gate as new collections, so callers get a snapshot of partners and reasons.
        synchronized(gate) {
            return partnersByNet.mapValues { it.value.map { (p, partner) -> p to partner.why } }
        }
    }
}
