package com.brarator.chat.protocol

/**
 * Symmetric Double Ratchet with hybrid DH steps.
 * Each sending run under one DH epoch chains from a fresh root step; receiving
 * rotates when the peer's header key changes.
 */
class DoubleRatchet private constructor(
    private var root: ByteArray,
    private var dhSelf: Dh.KeyPairRaw,
    private var dhRemote: ByteArray?,  // remote header pub; null until first received
    private var sendCK: ByteArray?,
    private var recvCK: ByteArray?,
) {
    /** Advance the send chain; returns (our current header pub, message key). */
    fun encrypt(): Pair<ByteArray, ByteArray> {
        // The first send in an epoch starts a new chain from a root step on our current key and
        // the peer's latest header key. On the responder, calling this before any decrypt throws,
        // because dhRemote is still null.
        if (sendCK == null) {
            val ss = Dh.hybrid(Dh.agree(dhSelf.priv, dhRemote!!))
            val (nr, ck) = RatchetKdf.rootStep(root, ss)
            root = nr; sendCK = ck
        }
        val (mk, next) = RatchetKdf.chainStep(sendCK!!)
        sendCK = next
        return dhSelf.pub to mk
    }

    /** Advance the receive chain for a message carrying [headerPub]; returns the message key. */
    fun decrypt(headerPub: ByteArray): ByteArray {
        // The first header key, or any new one, triggers a root step. A repeated key only advances
        // the current receive chain.
        if (dhRemote == null || !dhRemote!!.contentEquals(headerPub)) {
            // remote DH rotation: derive receive root
            dhRemote = headerPub
            val ss = Dh.hybrid(Dh.agree(dhSelf.priv, headerPub))
            val (nr, ck) = RatchetKdf.rootStep(root, ss)
            root = nr; recvCK = ck
            // our epoch rotates after a peer rotation
            dhSelf = Dh.generate()
            sendCK = null
        }
        // recvCK is set whenever dhRemote is, so it is non-null here.
        val (mk, next) = RatchetKdf.chainStep(recvCK!!)
        recvCK = next
        return mk
    }

    companion object {
        /** Initiator knows the responder's initial DH pub. */
        fun initInitiator(sharedRoot: ByteArray, responderInitialPub: ByteArray) =
            DoubleRatchet(sharedRoot, Dh.generate(), responderInitialPub, null, null)

        /** Responder waits for the initiator's first header key. */
        fun initResponder(sharedRoot: ByteArray, selfInitial: Dh.KeyPairRaw) =
            DoubleRatchet(sharedRoot, selfInitial, null, null, null)
    }
}
