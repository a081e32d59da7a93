package com.brarator.net

/**
 * The rendezvous datagram send path: application datagrams addressed to a
 * single recipient peer or broadcast, plus direct peer endpoints.
 */
interface IRendezvousLink {
    /**
     * Send one application datagram of relay type [type] to a named
     * recipient [peerId]. One-way; returns nothing.
     */
    fun sendRendezvousTo(peerId: String, type: Byte, payload: ByteArray)

    /** Broadcast one application datagram of relay type [type]. */
    fun broadcastRendezvous(type: Byte, payload: ByteArray)

    /** Tell the transport about direct peer endpoints. */
    fun addDirectPeers(endpoints: Iterable<String>)
}
