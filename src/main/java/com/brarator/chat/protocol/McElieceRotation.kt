/*
 * Signs and checks replacement McEliece public keys: create signs the new key's hash plus
 * timestamp, and accept refuses disabled or non-newer rotations before verifying that signature
 * over the same bytes.
 */
package com.brarator.chat.protocol

/** McEliece public-key rotation, signed by the sender's identity. */
data class McElieceRotation(val newPub: ByteArray, val timestamp: Long, val signature: ByteArray) {
    fun newHash() = Hashes.id(newPub)

    companion object {
        // Bound = new McEliece public-key hash ‖ timestamp.
        private fun bound(newPubHash: ByteArray, ts: Long) = newPubHash + Params.leLong(ts)

        fun create(id: TelaIdentity, newPub: ByteArray, ts: Long): McElieceRotation =
            McElieceRotation(newPub, ts, id.sign(bound(Hashes.id(newPub), ts)))

        fun accept(
            rot: McElieceRotation,
            peerUovVerify: (ByteArray, ByteArray) -> Boolean,
            currentTs: Long,
            allowRotation: Boolean = true,
        ): Boolean {
            if (!allowRotation) return false
            // Equal timestamps fail too; with currentTs 100, only 101 or later passes.
            if (rot.timestamp <= currentTs) return false // stale / replay
            // Rebuilds the same hash‖timestamp bytes that create signed, so a changed newPub or
            // timestamp fails verification.
            return peerUovVerify(Hashes.uovTarget(bound(rot.newHash(), rot.timestamp), Params.UOV_O), rot.signature)
        }
    }
}
