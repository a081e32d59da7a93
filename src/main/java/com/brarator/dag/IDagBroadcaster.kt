package com.brarator.dag

/**
 * Pushes packets to peers over the tunnel's typed sub-channels.
 */
interface IDagBroadcaster {
    /** Pushes a packet of type [type] to every peer. */
    fun broadcastTyped(type: Byte, packet: ByteArray)

    /** Pushes a packet of an explicit type [type] to a single peer. */
    fun sendTo(peerId: String, type: Byte, packet: ByteArray)

    /** Called on each sync tick. */
    fun onSyncTick()

    /** Pushes a rendezvous packet of type [type] to every peer. */
    fun broadcastRendezvous(type: Byte, packet: ByteArray)
}
