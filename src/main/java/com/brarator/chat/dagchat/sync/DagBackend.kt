package com.brarator.chat.dagchat.sync

import java.util.concurrent.ExecutionException

/**
 * The storage and crypto boundary that [DagSyncSource] needs from the node.
 */
interface DagBackend {
    /** (networkIdHash, frontier node ids) for every network this node knows. */
    fun tipsByNetwork(): List<Pair<ByteArray, List<ByteArray>>>
    fun hasNode(id: ByteArray): Boolean
    /** The stored node's bytes, or null if not held. */
    fun nodeBytes(id: ByteArray): ByteArray?
    /** A node's id from [bytes], or null if it cannot be derived. */
    fun idOf(bytes: ByteArray): ByteArray?
    /** A node's declared parent ids from [bytes] (for follow-ups). */
    fun parentsOf(bytes: ByteArray): List<ByteArray>
    /** Ingests a node from its bytes. */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun accept(bytes: ByteArray): Boolean
    /**
     * Stamped as signer on local receipts, and used to avoid re-serving this node's own receipts.
     */
    val myUserHash: ByteArray
    fun sign(content: ByteArray): ByteArray
    /**
     * Checks a peer receipt's signature; the receipt store relies on this to accept or refuse
     * receipts.
     */
    fun uovVerify(signer: ByteArray, content: ByteArray, sig: ByteArray): Boolean
}
