package com.brarator.chat.protocol.sync

/** Per-(signer, net) TipReceipts, with newest-by-creation replacement for a fixed
 *  signer: a receipt only replaces an existing one if its timestamp is
 *  strictly newer. Pure logic — signature verification is injected. */
class TipReceiptStore(private val verify: (signer: ByteArray, message: ByteArray, signature: ByteArray) -> Boolean) {
    /**
     * Keys are hex strings because ByteArray keys would hash by reference.
     */
    private val byKey = HashMap<String, TipReceipt>()

    /**
     * Hex has no ':', so distinct signer and net pairs never produce the same key.
     */
    private fun key(signer: ByteArray, net: ByteArray) = signer.hex() + ":" + net.hex()

    /** Verify and accept a receipt. Returns true if it replaced/was added. */
    @Synchronized
    fun accept(r: TipReceipt): Boolean {
        // Content is rebuilt from the fields so the signature is checked against what gets stored.
        val content = TipReceipt.signedContent(r.signer, r.net, r.timestamp, r.tips)
        if (!verify(r.signer, content, r.signature)) return false
        val k = key(r.signer, r.net)
        val cur = byKey[k]
        // On equal timestamps the stored receipt wins, so a resent copy returns false.
        if (cur != null && cur.timestamp >= r.timestamp) return false   // not strictly newer
        byKey[k] = r
        return true
    }

    @Synchronized
    fun receiptFor(signer: ByteArray, net: ByteArray): TipReceipt? = byKey[key(signer, net)]

    /** Is `peer` caught up to the local frontier in `net`? */
    @Synchronized
    fun isCaughtUp(peer: ByteArray, net: ByteArray, frontier: Collection<ByteArray>): Boolean =
        byKey[key(peer, net)]?.covers(frontier) == true

    /**
     * A copy is returned so callers can iterate outside the lock.
     */
    @Synchronized
    fun all(): List<TipReceipt> = byKey.values.toList()
}
