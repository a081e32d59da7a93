package com.brarator.chat.protocol

/**
 * A per-sender symmetric message-key chain: each step yields a message key
 * and the next chain key (see [RatchetKdf]). Each distinct sender in a group
 * has its own chain.
 */
internal class SenderRatchet private constructor(private var chainKey: ByteArray) {

    /** Advance one step and return the message key for that index. */
    fun next(): ByteArray {
        val (mk, ck) = RatchetKdf.chainStep(chainKey)
        chainKey = ck
        return mk
    }

    companion object {
        /**
         * Initialise a sender chain from the common group seed. The seed is
         * mixed with the sender hash so each peer gets its own chain.
         */
        fun fromSeed(seed: ByteArray, senderHash: ByteArray): SenderRatchet {
            val chainKey = Hashes.kdf(seed + senderHash, "brarator/sender-chain", 32)
            return SenderRatchet(chainKey)
        }
    }
}
