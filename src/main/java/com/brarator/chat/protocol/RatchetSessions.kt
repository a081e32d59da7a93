package com.brarator.chat.protocol

import java.util.Arrays

/**
 * Ratchet state for pairwise direct messages and group channels.
 *
 *  - DM: a [DoubleRatchet] per peer, seeded from a [Ring] base key.
 *  - Group: a [SenderRatchet] send chain per channel and one receive chain
 *    per channel and sender, with skipped message keys kept for out-of-order
 *    delivery (at most [MAX_SKIP] ahead).
 */
internal class RatchetSessions {

    /**
     * Byte arrays can't key a HashMap directly (reference equality), so map
     * on the lowercase hex form. Private, used only for map keys.
     */
    private fun toHex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    private val dm = HashMap<String, DoubleRatchet>()

    // ---- DM ----------------------------------------------------------------

    /** Starts the DM ratchet for [peer] as initiator from a ring base key. */
    fun initDmInitiator(peer: ByteArray, base: ByteArray, peerInitialPub: ByteArray) {
        dm[toHex(peer)] = DoubleRatchet.initInitiator(base, peerInitialPub)
    }

    fun initDmResponder(peer: ByteArray, base: ByteArray, selfInitial: Dh.KeyPairRaw) {
        dm[toHex(peer)] = DoubleRatchet.initResponder(base, selfInitial)
    }

    fun hasDm(peer: ByteArray): Boolean = dm.containsKey(toHex(peer))

    /** Canonical label: both member hashes in hex, in [Ring.canonicalOrder]. */
    fun dmLabel(a: ByteArray, b: ByteArray): String {
        val order = Ring.canonicalOrder(listOf(a, b))
        return "dm:" + toHex(order[0]) + toHex(order[1])
    }

    // Deterministic DH keypair of the responder, derived from the base key so
    // both sides know it without another message.
    private fun responderInitial(base: ByteArray): Dh.KeyPairRaw =
        Dh.deterministic(Hashes.kdf(base, "brarator/dm-responder-init", 32))

    /**
     * Drive a ring setup as the DM initiator and wire the ratchet role.
     */
    fun establishDmInitiator(
        self: ByteArray, peer: ByteArray,
        mcpubOf: (ByteArray) -> ByteArray,
        encaps: (ByteArray) -> Pair<ByteArray, ByteArray>
    ): Ring.Setup {
        val order = Ring.canonicalOrder(listOf(self, peer))
        val (setup, base) = Ring.establish(order, mcpubOf, encaps, dmLabel(self, peer))
        initDmInitiator(peer, base, responderInitial(base).pub)
        return setup
    }

    /** Absorb a ring setup as the DM responder and wire the ratchet. */
    fun establishDmResponder(self: ByteArray, peer: ByteArray, setup: Ring.Setup,
                             decaps: (ByteArray) -> ByteArray): Boolean {
        val order = Ring.canonicalOrder(listOf(self, peer))
        val me = order.indexOfFirst { Arrays.equals(it, self) }
        val base = Ring.derive(setup, me, decaps, dmLabel(self, peer)) ?: return false
        initDmResponder(peer, base, responderInitial(base))
        return true
    }

    /**
     * Framing of a Ring.Setup:
     * uvarint(count) (lenBytes)count uvarint(linkCount) (lenBytes)linkCount.
     */
    fun encodeSetup(s: Ring.Setup): ByteArray {
        val w = WireWriter()
        w.uvarint(s.ct.size)
        for (c in s.ct) w.lenBytes(c)
        w.uvarint(s.link.size)
        for (l in s.link) w.lenBytes(l)
        return w.toByteArray()
    }

    fun decodeSetup(b: ByteArray): Ring.Setup {
        val r = WireReader(b)
        val nc = r.uvarint().toInt()
        require(nc >= 0) { "invalid ciphertext count" }
        // Every entry carries at least its length prefix, so the input size
        // bounds how many entries can actually follow.
        val ct = ArrayList<ByteArray>(minOf(nc, b.size))
        repeat(nc) { ct.add(r.lenBytes()) }
        val nl = r.uvarint().toInt()
        require(nl >= 0) { "invalid link count" }
        val link = ArrayList<ByteArray>(minOf(nl, b.size))
        repeat(nl) { link.add(r.lenBytes()) }
        return Ring.Setup(ct, link)
    }

    fun dmSeal(peer: ByteArray, plaintext: ByteArray): Pair<ByteArray, ByteArray>? {
        val r = dm[toHex(peer)] ?: return null
        val (hdr, mk) = r.encrypt()
        return hdr to Aead.seal(mk, plaintext)
    }

    fun dmOpen(peer: ByteArray, header: ByteArray, ciphertext: ByteArray): ByteArray? {
        val r = dm[toHex(peer)] ?: return null
        return try {
            Aead.open(r.decrypt(header), ciphertext)
        } catch (e: Exception) {
            null   // bad header or tag
        }
    }

    // ---- Group channels ----------------------------------------------------

    private val gSend = HashMap<String, GroupSend>()
    private val gRecv = HashMap<String, GroupRecv>()

    /** Send chain for a channel; the chain is bound to the own sender hash
     *  (SenderRatchet.fromSeed). */
    fun setGroupSendSeed(channel: ByteArray, selfHash: ByteArray, seed: ByteArray) {
        gSend[toHex(channel)] = GroupSend(SenderRatchet.fromSeed(seed, selfHash))
    }

    /** Receive chain for one sender on a channel. */
    fun setGroupRecvSeed(channel: ByteArray, sender: ByteArray, seed: ByteArray) {
        gRecv[toHex(channel) + "|" + toHex(sender)] = GroupRecv(SenderRatchet.fromSeed(seed, sender))
    }

    fun groupSeal(channel: ByteArray, plaintext: ByteArray): Pair<ByteArray, ByteArray>? {
        val g = gSend[toHex(channel)] ?: return null
        val mk = g.ratchet.next()
        val idx = g.index++
        val hdr = WireWriter().apply { uvarint(idx) }.toByteArray()
        return hdr to Aead.seal(mk, plaintext)
    }

    fun groupOpen(channel: ByteArray, sender: ByteArray, header: ByteArray,
                  ciphertext: ByteArray): ByteArray? {
        val g = gRecv[toHex(channel) + "|" + toHex(sender)] ?: return null
        val idx = WireReader(header).uvarint().toInt()
        val mk: ByteArray
        if (idx < g.next) {
            mk = g.skipped.remove(idx) ?: return null      // consumed or popped
        } else {
            if (idx - g.next > MAX_SKIP) return null
            while (g.next < idx) { g.skipped[g.next] = g.ratchet.next(); g.next++ }
            mk = g.ratchet.next()
            g.next++
        }
        return try {
            Aead.open(mk, ciphertext)
        } catch (e: Exception) {
            g.skipped[idx] = mk
            null
        }
    }

    private class GroupSend(val ratchet: SenderRatchet) {
        var index = 0
    }

    private class GroupRecv(val ratchet: SenderRatchet) {
        var next = 0
        val skipped = HashMap<Int, ByteArray>()
    }

    companion object {
        const val MAX_SKIP = 2000
    }
}
