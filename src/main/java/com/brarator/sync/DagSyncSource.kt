/*
 * Runs class 0 sync for the main DAG. It advertises each network's frontier as paged HAVE atoms,
 * turns a peer's frontier into wants or pushes, checks and ingests node bodies, and chases missing
 * parents with an optional depth-capped ancestor ask. It also gossips signed tip receipts. The
 * fields own, peerHolds and acceptedAt are shared across link threads and touched only inside
 * receiptGate. The node calls the receipt lookup registered at construction, and receiptsFor signs
 * a round by itself when a fresh request finds no own receipts.
 */
package com.brarator.sync

import com.brarator.dag.ChatNode
import com.brarator.dag.NodeWire
import com.brarator.dag.Ticks
import com.brarator.protocol.Clock
import com.brarator.protocol.KeyCodec
import com.brarator.protocol.LinkProfile
import com.brarator.protocol.WireReader
import com.brarator.protocol.WireWriter
import com.brarator.protocol.hex

/**
 * Main-DAG (class 0) sync source: paged frontier HAVEs, tip-receipt gossip and depth-capped ancestor replies.
 */
class DagSyncSource(private val node: ChatNode) : ISyncSource, IReceiptGossip, IAncestorSource {
    override val cls = 0

    // Receipts are verified against the signer's UoV public key; an unknown signer fails verification.
    private val receipts = TipReceiptStore { signer, content, sig ->
        val u = node.uovPubOf(signer); u != null && KeyCodec.uovVerify(u, content, sig)
    }

    // The receipt book is read and refreshed from other links' threads; own, peerHolds and acceptedAt
    // are all guarded by this gate.
    private val receiptGate = Any()
    /**
     * signRound replaces this map as a whole, so it holds exactly one receipt per network from the
     * latest round.
     */
    private val own = linkedMapOf<String, TipReceipt>() // hex(net) -> own fresh signed receipt
    /** Per-peer replay ledger: what each peer already holds, so only improvements are handed out again. */
    private val peerHolds = HashMap<String, HashMap<String, Long>>()
    /**
     * Written only in onReceipt, when the store accepts a receipt, and stamped with Ticks.now()
     * rather than Clock.nowMs().
     */
    private val acceptedAt = HashMap<String, Long>() // "hex(signer):hex(net)" -> when WE accepted it
    /** When we accepted the receipt of [signer] for [network]. */
    fun receiptAcceptedAt(signer: ByteArray, network: ByteArray): Long? = synchronized(receiptGate) { acceptedAt["${hex(signer)}:${hex(network)}"] }

    /**
     * Registered in init so the node can look up stored receipts as soon as this source exists.
     */
    init { node.receiptOf = { signer, net -> receipts.receiptFor(signer, net) } }

    override fun buildHave(peerHash: ByteArray?, scope: ((ByteArray) -> Boolean)?): List<ByteArray> {
        // HAVE atom = net, page, pages, count, then count tip ids. A frontier larger than one page
        // is split across several atoms.
        val out = mutableListOf<ByteArray>()
        // An unknown peer gets no atoms at all.
        if (peerHash == null) return out
        val byNet = LinkedHashMap<String, List<ByteArray>>()
        for ((n, tips) in node.dagFrontier()) byNet[hex(n)] = tips
        for (net in node.myNetworks()) {
            if (scope != null && !scope(net)) continue
            // Not a current member: advertise the removal (if any) instead of a frontier digest.
            if (!node.isMember(net, peerHash)) {
                val r = node.removalOf(net, peerHash)
                // The removal is shaped like an ordinary one-page frontier (page 0, pages 1, count
                // 1), with the removal's first component as its only id, so parseFrontier reads it
                // unchanged.
                if (r != null) out += WireWriter().bytes(net).uvarint(0).uvarint(1).uvarint(1).bytes(r.first).toByteArray()
                continue
            }
            val tips = byNet[hex(net)] ?: emptyList()
            // Ceiling division with a floor of 1. Zero tips give one empty page, 36 give one page,
            // and 37 give two pages (36 + 1). pages is never 0, which keeps parseFrontier's check
            // satisfied.
            val pages = maxOf(1, (tips.size + TIP_PAGE_SIZE - 1) / TIP_PAGE_SIZE)
            for (p in 0 until pages) {
                val slice = tips.drop(p * TIP_PAGE_SIZE).take(TIP_PAGE_SIZE)
                val w = WireWriter().bytes(net).uvarint(p.toLong()).uvarint(pages.toLong()).uvarint(slice.size.toLong())
                for (t in slice) w.bytes(t)
                out += w.toByteArray()
            }
        }
        return out
    }

    // Digests are accepted for our own groups, or from a sibling device of ours for any group.
    override fun wantsFrom(peerHash: ByteArray?, digest: ByteArray): List<Want> {
        val f = parseFrontier(digest)
        // The digest's network must be one of ours unless the sender is a sibling device.
        if (node.myNetworks().none { it.contentEquals(f.net) } && (peerHash == null || !node.isSiblingDevice(peerHash))) return emptyList()
        val wants = f.tips.filterNot { node.dagKnown(it) }.map { Want(it, null) }
        // Tell the node whether this single-page frontier left us with nothing missing.
        node.noteFrontier(f.net, wants.isEmpty() && f.pages == 1)
        // The not-yet-due filter runs after noteFrontier, so those ids still count as missing
        // there.
        val live = wants.filterNot { node.notYetDue(it.id) }.toMutableList()
        if (live.isNotEmpty()) {
            // Only the first want carries the ancestor ask.
            live[0] = live[0].withAncestors(askFor(peerHash, f.net, Long.MAX_VALUE))
        }
        return live
    }

    override fun pushFor(peerHash: ByteArray?, digest: ByteArray): List<Want> {
        val f = parseFrontier(digest)
        // Pushing needs a member peer and the whole remote frontier. One atom of a multi-page
        // frontier would make tips on the other pages look absent.
        if (peerHash == null || !node.isMember(f.net, peerHash) || f.pages > 1) return emptyList()
        // Ids are compared as hex strings because ByteArray equality is by reference.
        val remote = f.tips.map { hex(it) }.toHashSet()
        var mine: List<ByteArray>? = null
        for ((n, tips) in node.dagFrontier()) if (n.contentEquals(f.net)) { mine = tips; break }
        val ours = mine ?: return emptyList()
        val toPush = ours.filter { hex(it) !in remote }
        if (toPush.isEmpty()) return emptyList()
        // A receipt showing the peer already holds these tips makes the push unnecessary.
        if (receipts.isCaughtUp(peerHash, f.net, toPush)) return emptyList()
        return toPush.map { Want(it, null) }.toMutableList()
    }

    /**
     * No bytes are served to an unknown peer.
     */
    override fun bytesFor(id: ByteArray, peerHash: ByteArray?): ByteArray? = if (peerHash != null) node.dagNodeBytesFor(id, peerHash) else null

    // The node body must hash to `id`; a poisoned id-only want is rejected before it is stored.
    override fun verify(id: ByteArray, bytes: ByteArray): Boolean = node.dagIdOf(bytes)?.contentEquals(id) == true

    override fun commit(id: ByteArray, bytes: ByteArray): Boolean { val c = node.dagIngest(bytes); return c }

    override fun followUps(id: ByteArray, bytes: ByteArray, peerHash: ByteArray?): List<Want> {
        // Request only the parents that are neither known nor quarantined.
        val missing = node.dagParents(bytes).filter { !node.dagKnown(it) && !node.dagQuarantined(it) }
        if (missing.isEmpty()) return emptyList()
        // The ancestor ask rides on the first want only.
        var ask: AncestorAsk? = null
        try {
            val packet = NodeWire.decode(bytes)
            val net = packet.networkIdHash
            // The node's own timestamp bounds the stop list to entries before it.
            if (net != null) ask = askFor(peerHash, net, packet.timestamp)
        } catch (_: Exception) { /* undecodable node: no ancestor ask */ }
        // With three missing parents, only the first Want carries the ask and the other two get
        // null.
        return missing.mapIndexed { i, m -> Want(m, null, if (i == 0) ask else null) }.toMutableList()
    }

    /** Depth-capped ancestor reply for [id], honouring the requester's stop-list; nothing for an unknown peer. */
    override fun ancestorsFor(id: ByteArray, peerHash: ByteArray?, max: Int, stop: List<ByteArray>): List<ByteArray> =
        if (peerHash != null) node.dagAncestorsFor(id, max, stop) else emptyList()

    /** Ask for seeder-side capping only from a peer that is a member of [net], and only while batching is on. */
    private fun askFor(peerHash: ByteArray?, net: ByteArray, beforeTs: Long): AncestorAsk? =
        if (ancestorBatching && peerHash != null && node.isMember(net, peerHash))
            /**
             * The depth cap is 64 under a LAN-sweep profile and 16 otherwise.
             */
            AncestorAsk(if (LinkProfile.current.lanSweep) 64 else 16, node.dagStopList(net, beforeTs)) else null

    /** Switch for the depth-capped ancestor fetch. On by default. */
    var ancestorBatching = true

    /** Re-signs our own receipt for each group. */
    override fun signRound() {
        // The predicate accepts every network.
        val fresh = node.signReceipts { true }
        // Clearing first drops receipts for networks the node no longer returned.
        synchronized(receiptGate) { own.clear(); for (r in fresh) own[hex(r.net)] = r }
    }

    /** Handout: our own receipts plus fresh accepted ones from others, limited to groups the peer is a member
     *  of and in [scope], never the peer's own, and only those that improve on what the peer already holds. */
    override fun receiptsFor(peerHash: ByteArray?, scope: (ByteArray) -> Boolean, fresh: Boolean): List<TipReceipt> {
        val out = mutableListOf<TipReceipt>()
        if (peerHash == null) return out
        // A fresh have with no own receipts yet signs a round first.
        if (fresh && synchronized(receiptGate) { own.isEmpty() }) signRound()
        val now = Clock.nowMs()
        val candidates = synchronized(receiptGate) { own.values.toMutableList() }
            .apply { addAll(receipts.all().filter { now - it.timestamp <= receiptTtlMs && !it.signer.contentEquals(node.myUserHash) }) }
        // Membership and scope are cached per network for this call only.
        val inScope = HashMap<String, Boolean>()
        val sent = ArrayList<TipReceipt>()
        val ph = hex(peerHash)
        synchronized(receiptGate) {
            // A fresh have resets the peer's ledger; a cycle have keeps it.
            if (fresh) peerHolds.remove(ph)
            val holds = holdsOf(ph)
            for (r in candidates) {
            // Because of the continue, the indentation here does not reflect nesting.
            if (r.signer.contentEquals(peerHash)) continue // never its own state back
            val scopeOk = inScope.getOrPut(hex(r.net)) { node.isMember(r.net, peerHash) && scope(r.net) }
            val key = "${hex(r.signer)}:${hex(r.net)}"
            val had = holds[key]
            // Only a strictly newer timestamp is sent, so a receipt equal to what the peer holds
            // is not repeated.
            if (scopeOk && (had == null || had < r.timestamp)) {
                holds[key] = r.timestamp; out.add(r)
                // Only receipts we signed are reported to the node.
                if (r.signer.contentEquals(node.myUserHash)) sent.add(r)
            }
            }
        }
        // Recorded outside the gate.
        for (r in sent) node.noteHandout(r.net, peerHash, r.timestamp)
        return out
    }

    // Returns the peer's ledger, clearing all ledgers once MaxTrackedPeers peers are tracked.
    private fun holdsOf(peerHex: String): HashMap<String, Long> {
        var holds = peerHolds[peerHex]
        if (holds == null) {
            // At the cap every ledger is wiped, so each peer then gets a full handout again.
            if (peerHolds.size >= MaxTrackedPeers) peerHolds.clear()
            holds = HashMap()
            peerHolds[peerHex] = holds
        }
        return holds
    }

    override fun onReceipt(receipt: TipReceipt, fromPeer: ByteArray?) {
        // Any exception drops the receipt silently, including one thrown before the ledger update.
        try {
            // An accepted receipt is time-stamped and passed to the node. A rejected one, when the
            // store's early flag is set, still marks the signer alive.
            if (receipts.accept(receipt)) { synchronized(receiptGate) { acceptedAt["${hex(receipt.signer)}:${hex(receipt.net)}"] = Ticks.now() }; node.onReceipt(receipt) }
            else if (TipReceiptStore.early) node.noteAlive(receipt.signer)
            // The sender demonstrably holds this receipt's state: credit it in its ledger.
            if (fromPeer != null && (receipt.signer.contentEquals(node.myUserHash) || receipts.receiptFor(receipt.signer, receipt.net) != null)) {
                // Crediting applies to our own receipts or ones the store now holds, even if this
                // copy was not the one accepted.
                val key = "${hex(receipt.signer)}:${hex(receipt.net)}"
                synchronized(receiptGate) {
                    val holds = holdsOf(hex(fromPeer))
                    // maxOf keeps an older receipt from lowering the ledger, and Long.MIN_VALUE
                    // stands for no entry.
                    holds[key] = maxOf(holds[key] ?: Long.MIN_VALUE, receipt.timestamp)
                }
            }
        } catch (_: Exception) { /* drop invalid */ }
    }

    companion object {
        /** Max tip ids per HAVE page. */
        private const val TIP_PAGE_SIZE = 36

        /** Cap on the number of peers tracked in [peerHolds]; past it the ledgers are cleared. */
        private const val MaxTrackedPeers = 4096

        /** Freshness window for handing out others' receipts: twice the relay interval, at least 60 s. */
        private val receiptTtlMs get() = maxOf(60_000L, 2 * LinkProfile.current.receiptRelayMs)

        private class Frontier(val net: ByteArray, val page: Int, val pages: Int, val tips: List<ByteArray>)
        private fun parseFrontier(digest: ByteArray): Frontier {
            val r = WireReader(digest)
            // The network id and each tip id are read as fixed 32-byte fields.
            val net = r.bytes(32); val page = r.uvarint().toInt(); val pages = r.uvarint().toInt(); val n = r.uvarint().toInt()
            // Rejects a frontier with zero pages, a page index past the end, or more ids than one
            // page allows.
            require(pages >= 1 && page < pages && n <= TIP_PAGE_SIZE) { "bad frontier page" }
            val tips: ArrayList<ByteArray> = listForCount(n)
            repeat(n) { tips.add(r.bytes(32)) }
            return Frontier(net, page, pages, tips)
        }
    }
}
