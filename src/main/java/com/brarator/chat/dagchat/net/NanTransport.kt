/*
 * Attaches to the Wi-Fi Aware service, then runs a publisher and a subscriber under the same
 * service name, so a device both advertises and discovers. A peer handle learned from discovery or
 * from an incoming message is stored under "nan:" plus the handle's hash code, together with the
 * discovery session that saw it. sendTo and broadcastUnencrypted look up both to send fragmented
 * frames. Every incoming message goes through one Reassembler to onLogical. stop closes the three
 * sessions and forgets all peers.
 */
package com.brarator.chat.dagchat.net

import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.DiscoverySession
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareSession
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

/**
 * Transport over Wi-Fi Aware (NAN): frames travel as discovery-session messages
 * directly between nearby devices, without an access point.
 */
class NanTransport(
    context: Context,
    getLocalHash: () -> ByteArray?,
    onLogical: (DagTransport, String, ByteArray, ByteArray) -> Unit,
    onLinkConnected: (DagTransport, String) -> Unit,
    status: (String) -> Unit,
) : DagTransport(context, getLocalHash, onLogical, onLinkConnected, status) {
    override val name = "Wi-Fi Aware (NAN)"

    private var wifiAwareManager: WifiAwareManager? = null
    private var awareSession: WifiAwareSession? = null
    /**
     * Set only when the framework reports the session started; until then, sends fall back to the
     * other session or are skipped.
     */
    private var publishSession: PublishDiscoverySession? = null
    private var subscribeSession: SubscribeDiscoverySession? = null
    
    /**
     * The same string id is passed to onLinkConnected, onLogical and sendTo, so it is the only
     * peer identity callers see.
     */
    private val peers = ConcurrentHashMap<String, PeerHandle>()
    /**
     * Records which discovery session last saw each peer, so that replies go out on that session.
     */
    private val peerSessions = ConcurrentHashMap<String, DiscoverySession>()
    /**
     * Fragments from all peers feed this one reassembler, and completed payloads reach onLogical
     * with this transport as the source.
     */
    private val reassembler = Reassembler { pid, data, id -> onLogical(this, pid, data, id) }
    /**
     * Volatile because the attach callback runs on the main looper and reads it to drop a session
     * that arrives after stop.
     */
    @Volatile private var running = false
    
    /**
     * Chunk bytes per frame; with the 26-byte Wire header, each frame is at most 226 bytes. For
     * example, a 500-byte payload becomes three frames carrying 200, 200 and 100 bytes.
     */
    private val maxPayload = 200

    override fun start() {
        // Set before the feature checks, so it stays true even when start returns early.
        running = true
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE)) {
            status("Wi-Fi Aware not supported on this hardware.")
            return
        }
        wifiAwareManager = context.getSystemService(Context.WIFI_AWARE_SERVICE) as? WifiAwareManager
        
        if (wifiAwareManager == null || !wifiAwareManager!!.isAvailable) {
            status("Wi-Fi Aware is disabled or unavailable.")
            return
        }

        try {
            // attach completes asynchronously on the main thread, so publish and subscribe can
            // only start from onAttached, once awareSession is set.
            wifiAwareManager!!.attach(object : AttachCallback() {
                override fun onAttached(session: WifiAwareSession?) {
                    // If stop ran before attach completed, the new session is closed instead of
                    // being kept.
                    if (!running) {
                        session?.close()
                        return
                    }
                    awareSession = session
                    status("Wi-Fi Aware attached. Starting Publisher/Subscriber.")
                    publish()
                    subscribe()
                }

                override fun onAttachFailed() {
                    status("Wi-Fi Aware attach failed.")
                }
            }, Handler(Looper.getMainLooper()))
        } catch (e: Exception) {
            status("Failed to start NAN: ${e.message}")
        }
    }

    private fun publish() {
        val config = PublishConfig.Builder()
            .setServiceName("DagChatNAN")
            .build()
            
        try {
            awareSession?.publish(config, object : DiscoverySessionCallback() {
                override fun onPublishStarted(session: PublishDiscoverySession) {
                    publishSession = session
                }

                // The publisher learns a peer only when that peer messages it, and it never calls
                // onLinkConnected; reassembled data still reaches onLogical.
                override fun onMessageReceived(peerHandle: PeerHandle, message: ByteArray) {
                    val pid = "nan:${peerHandle.hashCode()}"
                    peers[pid] = peerHandle
                    publishSession?.let { peerSessions[pid] = it }
                    reassembler.offer(pid, message)
                }
            }, Handler(Looper.getMainLooper()))
        } catch (e: Exception) {
            status("Wi-Fi Aware publish failed: ${e.message}")
        }
    }

    private fun subscribe() {
        val config = SubscribeConfig.Builder()
            .setServiceName("DagChatNAN")
            .build()
            
        try {
            awareSession?.subscribe(config, object : DiscoverySessionCallback() {
                override fun onSubscribeStarted(session: SubscribeDiscoverySession) {
                    subscribeSession = session
                }

                override fun onServiceDiscovered(peerHandle: PeerHandle, serviceSpecificInfo: ByteArray?, matchFilter: List<ByteArray>?) {
                    val pid = "nan:${peerHandle.hashCode()}"
                    peers[pid] = peerHandle
                    subscribeSession?.let { peerSessions[pid] = it }
                    
                    // A discovered peer is reported as a connected link right away.
                    onLinkConnected(this@NanTransport, pid)
                }

                override fun onMessageReceived(peerHandle: PeerHandle, message: ByteArray) {
                    val pid = "nan:${peerHandle.hashCode()}"
                    peers[pid] = peerHandle
                    subscribeSession?.let { peerSessions[pid] = it }
                    reassembler.offer(pid, message)
                }
            }, Handler(Looper.getMainLooper()))
        } catch (e: Exception) {
            status("Wi-Fi Aware subscribe failed: ${e.message}")
        }
    }

    override fun sendTo(peerId: String, bytes: ByteArray) {
        val handle = peers[peerId] ?: return
        // Prefers the session that saw this peer; an id missing from peers, or a send with no
        // session yet, is dropped silently.
        val session = peerSessions[peerId] ?: publishSession ?: subscribeSession ?: return
        // Each call fragments with a fresh random msgId, so the receiver reassembles each call's
        // frames as a separate group.
        val frames = Wire.fragment(bytes, maxPayload)
        // Message ids restart at 0 on every call, and a failure on one frame is swallowed, so the
        // remaining frames are still attempted.
        var msgId = 0
        for (f in frames) {
            try { session.sendMessage(handle, msgId++, f) } catch (e: Exception) {}
        }
    }

    override fun broadcastUnencrypted(bytes: ByteArray) {
        val frames = Wire.fragment(bytes, maxPayload)
        // Fragments once and sends the same frames, sharing one msgId, to every known peer over
        // that peer's own session.
        for ((pid, handle) in peers) {
            val session = peerSessions[pid] ?: publishSession ?: subscribeSession ?: continue
            var msgId = 0
            for (f in frames) {
                try { session.sendMessage(handle, msgId++, f) } catch (e: Exception) {}
            }
        }
    }

    override fun stop() {
        // Cleared first so that a pending onAttached closes its session instead of starting
        // discovery.
        running = false
        try { publishSession?.close() } catch (e: Exception) {}
        publishSession = null
        try { subscribeSession?.close() } catch (e: Exception) {}
        subscribeSession = null
        try { awareSession?.close() } catch (e: Exception) {}
        awareSession = null
        // Discovered peers are forgotten, so after a restart they must be discovered or message in
        // again before sendTo reaches them.
        peers.clear()
        peerSessions.clear()
    }
}
