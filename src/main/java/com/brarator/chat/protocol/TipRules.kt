package com.brarator.chat.protocol

/** Shared tip acceptance rule: accept only on strict ts increase. */
object TipRules {
    /**
     * Return true if candidate C should become the new tip T.
     * With no current tip any candidate is accepted.
     */
    fun advance(
        current: Tip?,
        candidateId: ByteArray,
        candidateTs: Long,
        isDescendant: (ByteArray, ByteArray) -> Boolean,
    ): Boolean {
        if (current == null) return true
        // Equal timestamps are rejected, so a tie keeps the current tip and the descendant check
        // is never reached.
        if (candidateTs <= current.ts) return false
        // A newer candidate must still descend from the current tip.
        return isDescendant(candidateId, current.idHash)
    }
}
