/*
 * Passes every DagBackend call straight to the ChatNode and keeps no state of its own. Frontier,
 * lookup, id and parent derivation and ingest go to its dag* methods. Signing goes to its
 * identity, and receipt checks go to a UOV key lookup plus KeyCodec.
 */
package com.brarator.chat.dagchat.sync

import com.brarator.chat.dagchat.crypto.KeyCodec
import com.brarator.chat.dagchat.dag.ChatNode
import java.util.concurrent.ExecutionException

/**
 * [DagBackend] adapter over a [ChatNode]. Receipt signatures are checked in [uovVerify] against the
 * signer's UOV public key as known to the node.
 */
class ChatNodeDagBackend(private val node: ChatNode) : DagBackend {
    override fun tipsByNetwork(): List<Pair<ByteArray, List<ByteArray>>> = node.dagFrontier()
    override fun hasNode(id: ByteArray): Boolean = node.dagHas(id)
    override fun nodeBytes(id: ByteArray): ByteArray? = node.dagNodeBytes(id)
    override fun idOf(bytes: ByteArray): ByteArray? = node.dagIdOf(bytes)
    override fun parentsOf(bytes: ByteArray): List<ByteArray> = node.dagParents(bytes)
    @Throws(InterruptedException::class, ExecutionException::class)
    override fun accept(bytes: ByteArray): Boolean = node.dagIngest(bytes)
    override val myUserHash: ByteArray get() = node.myUserHash
    override fun sign(content: ByteArray): ByteArray = node.identity.sign(content)

    override fun uovVerify(s: ByteArray, c: ByteArray, sig: ByteArray): Boolean {
        // If the node holds no UOV public key for signer s, the result is false without any
        // verification attempt, so receipts from unknown signers are rejected.
        val pub = node.uovPubOf(s) ?: return false
        return KeyCodec.uovVerify(pub, c, sig)
    }
}
