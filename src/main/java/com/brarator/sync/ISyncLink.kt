package com.brarator.sync

/** The link the engine sends through. */
interface ISyncLink {
    /** Send to one peer. */
    fun send(peerId: String, type: Byte, payload: ByteArray)
    /** Send to every reachable peer. */
    fun broadcast(type: Byte, payload: ByteArray)
    /** Currently-reachable peer ids. */
    fun peers(): List<String>
    /** A connected peer's 32-byte hash. */
    fun peerHashOf(peerId: String): ByteArray?
}
