package com.brarator.chat.dagchat.sync

import com.brarator.chat.protocol.WireReader
import com.brarator.chat.protocol.WireWriter
import com.brarator.chat.protocol.sync.ReceiptGossip
import com.brarator.chat.protocol.sync.SyncSource
import com.brarator.chat.protocol.sync.TipReceipt
import com.brarator.chat.protocol.sync.TipReceiptStore
import com.brarator.chat.protocol.sync.Want
import java.util.concurrent.ExecutionException

/**
 * [SyncSource] implementation over a [DagBackend]: tips-based reconciliation, one Frontier per known
 * network in `buildHave`.
 *
 * @param receiptTtlMs how long a stored peer receipt stays fresh enough to be re-served.
 */
class DagSyncSource(
    private val be: DagBackend,
    private val receiptTtlMs: Long = 60_000,
) : SyncSource, ReceiptGossip {

    override val cls: Int = 0
    private val receiptStore = TipReceiptStore { signer, content, sig -> be.uovVerify(signer, content, sig) }

    /** One Frontier per known network: `netHash ‖ count ‖ tip[]`. */
    override fun buildHave(): List<ByteArray> =
        be.tipsByNetwork().map { (net, tips) -> WireWriter().bytes(net).uvarint(tips.size).apply { for (t in tips) bytes(t) }.toByteArray() }

    private data class Frontier(val net: ByteArray, val tips: List<ByteArray>)

    /**
     * The network hash and every tip are read as 32 bytes, so buildHave round-trips only for
     * 32-byte ids. Two tips give 32 + 1 + 64 = 97 bytes.
     */
    private fun parse(digest: ByteArray): Frontier {
        val r = WireReader(digest)
        val net = r.bytes(32)
        val n = r.uvarint().toInt()
        return Frontier(net, (0 until n).map { r.bytes(32) })
    }

    /** Pull: every peer tip not held locally. */
    override fun wantsFrom(peerHash: ByteArray?, digest: ByteArray): List<Want> =
        parse(digest).tips.filter { !be.hasNode(it) }.map { Want(it, null) }

    /**
     * Push: each local tip of the digest's network that the peer's frontier lacks, unless the stored
     * receipts show this peer is already caught up on them.
     */
    override fun pushFor(peerHash: ByteArray?, digest: ByteArray): List<Want> {
        val (net, peerTips) = parse(digest)
        // ByteArray equality is by identity, so tips are compared as hex strings.
        val peerSet = peerTips.map { it.hex() }.toHashSet()
        // A network this node does not know gives nothing to push.
        val mine = be.tipsByNetwork().firstOrNull { it.first.contentEquals(net) }?.second ?: return emptyList()
        val missingFromPeer = mine.filter { it.hex() !in peerSet }
        if (missingFromPeer.isEmpty()) return emptyList()
        // Without a peer hash no receipts can be consulted, so every missing tip is pushed.
        if (peerHash != null && receiptStore.isCaughtUp(peerHash, net, missingFromPeer)) return emptyList()
        return missingFromPeer.map { Want(it, null) }
    }

    override fun bytesFor(id: ByteArray): ByteArray? = be.nodeBytes(id)
    /**
     * The id is re-derived from the received bytes; bytes yielding no id, or a different one,
     * fail.
     */
    override fun verify(id: ByteArray, bytes: ByteArray): Boolean = be.idOf(bytes)?.contentEquals(id) == true
    @Throws(InterruptedException::class, ExecutionException::class)
    override fun commit(id: ByteArray, bytes: ByteArray): Boolean = be.accept(bytes)
    /**
     * Parents not held locally become new wants, so sync walks back through missing history.
     */
    override fun followUps(id: ByteArray, bytes: ByteArray): List<Want> =
        be.parentsOf(bytes).filter { !be.hasNode(it) }.map { Want(it, null) }

    // ── Receipts (ReceiptGossip) ────────────────────────────────────────────────────────────────────

    override fun localReceipts(): List<ByteArray> {
        val now = System.currentTimeMillis()
        val out = mutableListOf<ByteArray>()
        for ((net, tips) in be.tipsByNetwork()) {
            // All receipts from one call share the same timestamp.
            val content = TipReceipt.signedContent(be.myUserHash, net, now, tips)
            out.add(TipReceipt.encode(TipReceipt(be.myUserHash, net, now, tips, be.sign(content))))
        }
        for (r in receiptStore.all()) {                                  // re-serve fresh peer receipts
            // Own stored receipts are skipped because fresh ones are signed above; peer receipts
            // older than receiptTtlMs are dropped.
            if (now - r.timestamp <= receiptTtlMs && !r.signer.contentEquals(be.myUserHash)) out.add(TipReceipt.encode(r))
        }
        return out
    }

    override fun onReceipt(bytes: ByteArray) {
        // Undecodable receipts are dropped silently.
        val r = try { TipReceipt.decode(bytes) } catch (e: Exception) { return }
        receiptStore.accept(r)
    }

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
}
