package com.brarator.chat.protocol.sync

/**
 * The sync loop's outbound surface — four methods over the host's per-peer
 * links.
 */
interface SyncLink {
    /** Currently active peer ids. */
    fun peers(): List<String>
    /** Send one sync/receipt message to a peer (type = MSG_* ). */
    fun send(peerId: String, type: Byte, payload: ByteArray)
    /** Send to every active link. */
    fun broadcast(type: Byte, payload: ByteArray)
    /** The peer's address hash, handed to the sources; null while the peer is not identified. */
    fun peerHashOf(peerId: String): ByteArray?
}
