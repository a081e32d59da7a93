/*
 * Keeps at most one receipt per signer and network. A held receipt is replaced only by one with a
 * strictly newer timestamp that passes the supplied verify function and is not ahead of
 * Clock.nowMs(). accept compares timestamps under the lock, verifies outside it, then checks again
 * before storing. This means a receipt stored by another thread in between is never overwritten by
 * an older one. To learn why a receipt was rejected, read early on the same thread right after
 * accept returns.
 */
package com.brarator.sync

import com.brarator.protocol.Clock
import com.brarator.protocol.hex

/** Keeps the newest receipt per (signer, net). Signatures are verified only when a receipt is newer
 *  than what's held; future-dated receipts are dropped.
 */
class TipReceiptStore(private val verify: (signer: ByteArray, content: ByteArray, signature: ByteArray) -> Boolean) {
    private val byKey = LinkedHashMap<String, TipReceipt>()
    private val gate = Any()

    companion object {
        private val earlyFlag: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }
        private fun key(signer: ByteArray, net: ByteArray): String = hex(signer) + ":" + hex(net)

        /** Per-thread flag read after `accept`: true when the dropped receipt was timestamped in the
         *  future. Thread-local so concurrent accept callers can't clobber each other's verdict. */
        var early: Boolean
            get() = earlyFlag.get()
            set(value) {
                earlyFlag.set(value)
            }
    }

    /** Accept if newer than the held receipt for its (signer, net) and the signature verifies;
     *  false → drop. */
    fun accept(receipt: TipReceipt): Boolean {
        // Cleared first so that a true left over from an earlier call on this thread never leaks
        // into this call's verdict.
        early = false
        synchronized(gate) {
            val held = byKey[key(receipt.signer, receipt.net)]
            if (held != null && held.timestamp >= receipt.timestamp) {
                return false
            }
        }
        // The signature check runs outside the lock so slow checks don't block other callers. The
        // second locked block handles the race this leaves open.
        val content = TipReceipt.signedContent(receipt.signer, receipt.net, receipt.timestamp, receipt.tips)
        if (!verify(receipt.signer, content, receipt.signature)) {
            return false
        }
        // Future-dated receipts are dropped and flagged.
        if (receipt.timestamp > Clock.nowMs()) {
            early = true
            return false
        }
        synchronized(gate) {
            val k = key(receipt.signer, receipt.net)
            val currentNow = byKey[k]
            if (currentNow == null || currentNow.timestamp < receipt.timestamp) {
                byKey[k] = receipt
                return true
            }
        }
        return false
    }

    /** The newest held receipt for this (signer, net). */
    fun receiptFor(signer: ByteArray, net: ByteArray): TipReceipt? = synchronized(gate) { byKey[key(signer, net)] }

    /** True iff the stored receipt for (peer, net) covers [frontier]. */
    fun isCaughtUp(peer: ByteArray, net: ByteArray, frontier: Collection<ByteArray>): Boolean =
        receiptFor(peer, net)?.covers(frontier) == true

    fun all(): List<TipReceipt> = synchronized(gate) { byKey.values.toMutableList() }
}
