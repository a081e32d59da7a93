/*
 * Serves and stores key blobs for sync through the node's key store, with every store access
 * wrapped in node.read. Ids to request come from keys.missing() and outgoing bytes from keys.get.
 * Incoming bytes must pass verify before commit stores them.
 */
package com.brarator.sync

import com.brarator.dag.ChatNode
import com.brarator.protocol.Hashes
import com.brarator.protocol.short6

/**
 * Pull-based class=3 key-material sync. class=3 ignores the have/want/push exchange entirely —
 * `have`, wants and pushes are always empty. `missing()` is read fresh from the node's key store
 * each round.
 */
internal class BlobSyncSource(private val node: ChatNode, private val log: ((String) -> Unit)? = null) :
    ISyncSource, IPullSource {

    override val cls: Int get() = 3

    override fun buildHave(peerHash: ByteArray?, scope: ((ByteArray) -> Boolean)?): List<ByteArray> = mutableListOf()
    override fun wantsFrom(peerHash: ByteArray?, digest: ByteArray): List<Want> = mutableListOf()
    override fun pushFor(peerHash: ByteArray?, digest: ByteArray): List<Want> = mutableListOf()

    /**
     * Copied into a new list, so the caller holds a snapshot that later store changes do not
     * alter.
     */
    override fun missing(): List<ByteArray> = node.read { node.keys.missing() }.toMutableList()

    override fun bytesFor(id: ByteArray, peerHash: ByteArray?): ByteArray? = node.read { node.keys.get(id) }

    /**
     * A blob is accepted only when its content hash equals the id it was requested under.
     */
    override fun verify(id: ByteArray, bytes: ByteArray): Boolean = Hashes.id(bytes).contentEquals(id)

    override fun commit(id: ByteArray, bytes: ByteArray): Boolean {
        // The Boolean from putFromNetwork decides all later behaviour. A duplicate blob returns
        // false, with no log line and no onKeysArrived call.
        val first = node.read { node.keys.putFromNetwork(id, bytes) }
        if (first) {
            log?.invoke("[Keys] received key blob ${short6(id)} (${bytes.size} bytes)")
            // New key material was stored; let the node react to it.
            node.onKeysArrived()
        }
        return first
    }

    override fun followUps(id: ByteArray, bytes: ByteArray, peerHash: ByteArray?): List<Want> = mutableListOf()
}
