/*
 * Derives a per-writer chain from an epoch key, scope and writer, then advances it one step per
 * message. Each step makes two KDF calls on the same chain value under different labels, giving a
 * message key and the next chain. The caller holds the chain and replaces it with nextChain after
 * each step. A 4-byte little-endian counter, written by header and read back by counter, travels
 * with each message.
 */
package com.brarator.protocol

/**
 * Per-sender ratchet: a chain is started from
 * KDF(epoch_key || scope || writer), every data message carries a 4-byte LE
 * counter header, and the chain advances by a one-way KDF step.
 */
object Ratchet {
    /** 4-byte LE counter header prepended to every data message. */
    const val HeaderLength = 4

    /**
     * Chain-start:
     * `KDF(epoch_key || scope || writer, "brarator/ratchet-chain0/v1", 32)`.
     */
    fun chainStart(epochKey: ByteArray, scope: ByteArray, writer: ByteArray): ByteArray {
        // The three inputs are concatenated with no length prefixes.
        return Hashes.kdf(
            ByteUtil.concat(epochKey, scope, writer),
            "brarator/ratchet-chain0/v1",
            32
        )
    }

    /**
     * Per-message key and next chain step.
     *
     * Returns `(msgKey, nextChain)` where `msgKey = KDF(chain, "brarator/ratchet-msg/v1", 32)`
     * and `nextChain = KDF(chain, "brarator/ratchet-next/v1", 32)`.
     */
    fun step(chain: ByteArray): StepResult {
        return StepResult(
            messageKey = Hashes.kdf(chain, "brarator/ratchet-msg/v1", 32),
            nextChain = Hashes.kdf(chain, "brarator/ratchet-next/v1", 32)
        )
    }

    /** 4-byte LE counter encoding. */
    fun header(counter: Long): ByteArray {
        // toInt keeps only the low 32 bits, so counter 2^32 + 5 encodes as 05 00 00 00, the same
        // as 5.
        val v = counter.toInt() // uint32 LE
        return byteArrayOf(
            v.toByte(),
            (v ushr 8).toByte(),
            (v ushr 16).toByte(),
            (v ushr 24).toByte()
        )
    }

    /** Decode a 4-byte LE counter; null if [header] is not exactly 4 bytes. */
    fun counter(header: ByteArray?): Long? {
        // A null header, or one of any length other than 4, returns null rather than throwing.
        if (header == null || header.size != HeaderLength) return null
        // Masking each byte with 0xFF stops sign extension, so FF FF FF FF decodes to 4294967295,
        // never a negative value.
        return (header[0].toLong() and 0xFF) or
                ((header[1].toLong() and 0xFF) shl 8) or
                ((header[2].toLong() and 0xFF) shl 16) or
                ((header[3].toLong() and 0xFF) shl 24)
    }

    /** Message key and next chain state (one-way step outputs). */
    class StepResult(val messageKey: ByteArray, val nextChain: ByteArray) {
        /**
         * These operators let callers write val (key, next) = Ratchet.step(chain).
         */
        operator fun component1(): ByteArray = messageKey

        operator fun component2(): ByteArray = nextChain
    }
}
