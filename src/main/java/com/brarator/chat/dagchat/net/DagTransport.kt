package com.brarator.chat.dagchat.net

import android.content.Context

/**
 * One way for the DAG-chat state machine to reach the network.
 *
 * Events a transport delivers to the service:
 *  - [onLogical]: a complete, parsed logical DAG-chat frame
 *  - [onLinkConnected]: a send link to a peer came up
 */
abstract class DagTransport(
    protected val context: Context,
    /** Our hash at send time; null until the node has loaded its identity. */
    protected val getLocalHash: () -> ByteArray?,
    /** Complete inbound frame from a peer, passed with the transport that received it. */
    protected val onLogical: (transport: DagTransport, peerId: String, frame: ByteArray, msgId: ByteArray) -> Unit,
    /** A send link to this peer came (back) up. */
    protected val onLinkConnected: (transport: DagTransport, peerId: String) -> Unit,
    /** Connection-state lines for the UI. */
    protected val status: (String) -> Unit,
) {
    /**
     * Subclasses give a fixed label. Every callback also receives the transport itself, so the
     * service can tell which link a frame or connection came from.
     */
    abstract val name: String

    /**
     * Outcomes of start and stop are reported through status and onLinkConnected, not through
     * return values.
     */
    abstract fun start()
    abstract fun stop()

    /** Send an already-encoded frame to every live link. */
    abstract fun broadcastUnencrypted(bytes: ByteArray)

    /** Send one already-encoded message to a single peer
     *  (peerId is this transport's own identifier). */
    abstract fun sendTo(peerId: String, bytes: ByteArray)

    /** Dial a list of peers discovered out-of-band. No-op by default. */
    open fun addPeers(ips: List<String>) {}
}
