/*
 * Defines what the engine needs from each item class: buildHave makes inventory atoms, the
 * receiving side turns each atom into fetches with wantsFrom and into items to send back with
 * pushFor, and bytesFor supplies an item's bytes. Received bytes go through verify, then commit,
 * then followUps, whose wants feed further requests.
 */
package com.brarator.sync

/**
 * A synchroniser for one class of item: answers two questions — inventory,
 * and bytes for an ID. The engine is generic over these.
 */
interface ISyncSource {
    /**
     * Class id from the SyncProtocol registry, e.g. ClassDict for dictionary sources.
     */
    val cls: Int
    /**
     * Chunked inventory we send to [peerHash], one atom per list entry.
     * A non-null [scope] further restricts to IDs it accepts; null = the whole
     * inventory.
     */
    fun buildHave(peerHash: ByteArray?, scope: ((ByteArray) -> Boolean)? = null): List<ByteArray>
    /** Parse a peer's have atom into IDs we want from it. */
    fun wantsFrom(peerHash: ByteArray?, digest: ByteArray): List<Want>
    /**
     * Parse a peer's have atom and return the IDs to push BACK: entries we
     * hold that the peer knows in another version.
     */
    fun pushFor(peerHash: ByteArray?, digest: ByteArray): List<Want>
    /**
     * Item bytes for [id], iff we may carry that item for [peerHash]; null
     * otherwise.
     */
    fun bytesFor(id: ByteArray, peerHash: ByteArray?): ByteArray?
    /** Do [bytes] actually match [id]? */
    fun verify(id: ByteArray, bytes: ByteArray): Boolean
    /**
     * Commit verified bytes into our mirror; `true` on success, `false` when
     * rejected or undecodable.
     */
    fun commit(id: ByteArray, bytes: ByteArray): Boolean
    /** Follow-ups after commit (e.g. missing parents to want) — empty for leaves. */
    fun followUps(id: ByteArray, bytes: ByteArray, peerHash: ByteArray?): List<Want>
}
