package com.brarator.chat.protocol.sync

/**
 * A class's pull-sync surface — one per message class. A source enumerates
 * what it HAS, asks what it LACKS, serves the exact stored bytes, and runs
 * the security gate on assemble-and-commit. It knows nothing about links,
 * chunking, or transport — that's [SyncEngine]'s job — and it does not
 * fetch follow-ups itself; the engine requests them.
 */
interface SyncSource {
    /**
     * Key in SyncEngine's class map; with two sources of the same cls only the later is reachable.
     * The engine calls verify before commit and commits only what verified.
     */
    val cls: Int
    /** Compact digests of everything this node has. */
    fun buildHave(): List<ByteArray>
    /** What the peer says it has that we might lack (items only). */
    fun wantsFrom(peerHash: ByteArray?, digest: ByteArray): List<Want>
    /** Items we hold that this peer lacks (may be []). */
    fun pushFor(peerHash: ByteArray?, digest: ByteArray): List<Want>
    /** Exact stored bytes for an id this node holds, else null. */
    fun bytesFor(id: ByteArray): ByteArray?
    /** Parse + security-gate; true only if safe to store. */
    fun verify(id: ByteArray, bytes: ByteArray): Boolean
    /** Store a verified item; true if newly gained (drives re-HAVE). */
    fun commit(id: ByteArray, bytes: ByteArray): Boolean
    /**
     * After committing (id, bytes), the items this node is now missing that
     * must be fetched too. Empty when nothing here references absent items.
     */
    fun followUps(id: ByteArray, bytes: ByteArray): List<Want>
}
