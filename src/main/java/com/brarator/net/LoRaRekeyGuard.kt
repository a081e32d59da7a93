/*
 * Decides whether a LoRa rekey frame may be sent. The static allowed check rejects empty or
 * oversized frames, and any frame sent within one day of the last send for the same network.
 * tryAdmit runs that check against the caller's stored time and records the new time only when the
 * check passes.
 */
package com.brarator.net

/**
 * Size-checks and rate-limits LoRa rekey frames per network. The last-send time is read through
 * [lastSent] and updated through [recordSent], so the caller decides where it is stored.
 */
class LoRaRekeyGuard(
    private val lastSent: (ByteArray) -> Long?,
    private val recordSent: (ByteArray, Long) -> Unit
) {
    private val gate = Any()

    /** Returns true and records the send time if a rekey frame of [framedBytes] for [network] is allowed. */
    fun tryAdmit(network: ByteArray, framedBytes: Int, nowMs: Long): Boolean = synchronized(gate) {
        // The lock covers the read, the check and the record together, so two concurrent calls for
        // one network cannot both pass before either records.
        val allowed = allowed(framedBytes, lastSent(network), nowMs)
        if (allowed) recordSent(network, nowMs)
        allowed
    }

    companion object {
        /** One rekey per network per this many ms. */
        const val MinIntervalMs = 24L * 60 * 60 * 1000
        /** Largest accepted rekey frame; anything larger is rejected. */
        const val MaxBytes = 32 * 1024 // same as LoRaSerialTransport.LoRaMax

        /** Pure policy: a rekey frame by size and rate limit, independent of the persistence backend. */
        fun allowed(framedBytes: Int, lastSentMs: Long?, nowMs: Long): Boolean {
            if (framedBytes <= 0 || framedBytes > MaxBytes) return false
            // A null time means the network has never been sent to. Example: with a last send at
            // 0, a now of 86,400,000 passes because the difference equals MinIntervalMs, and one
            // ms earlier fails.
            return lastSentMs == null || nowMs - lastSentMs >= MinIntervalMs
        }
    }
}
