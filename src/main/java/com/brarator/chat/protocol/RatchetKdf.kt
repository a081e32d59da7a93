package com.brarator.chat.protocol

/**
 * Double-Ratchet KDF helpers, expressed over [Hashes].
 */
object RatchetKdf {
    /** One symmetric-chain step: `chainKey` -> (message key, advanced chainKey). */
    fun chainStep(chainKey: ByteArray): Pair<ByteArray, ByteArray> {
        val mk = Hashes.kdf(chainKey, "brarator/ratchet/msg", 32)
        val ck = Hashes.kdf(chainKey, "brarator/ratchet/chain", 32)
        return mk to ck
    }

    /**
     * Root-key step: KDF(root ‖ dh) -> (new root key, new chain key),
     * split from 64 bytes of output.
     */
    fun rootStep(root: ByteArray, dh: ByteArray): Pair<ByteArray, ByteArray> {
        val out = Hashes.kdf(root + dh, "brarator/ratchet/root", 64)
        return out.copyOfRange(0, 32) to out.copyOfRange(32, 64)
    }
}
