/*
 * Declares the outbound hooks the DAG calls: broadcasts and per-peer sends on both typed and
 * rendezvous paths, plus a sync tick.
 */
package com.brarator.chat.dagchat.dag

/** Outbound transport hooks the DAG needs. */
interface DagBroadcaster {
    fun broadcastTyped(type: Byte, packet: ByteArray)
    fun sendTo(peerId: String, type: Byte, packet: ByteArray)
    fun broadcastRendezvous(type: Byte, packet: ByteArray)
    fun sendRendezvousTo(peerId: String, type: Byte, packet: ByteArray)
    fun onSyncTick()
}
