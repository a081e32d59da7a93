package com.brarator.chat.dagchat.net

import android.content.Context
import com.brarator.chat.dagchat.dag.ChatNode
import com.brarator.chat.dagchat.dag.DagBroadcaster
import com.brarator.chat.dagchat.dag.DictStore
import com.brarator.chat.protocol.sync.SyncEngine
import com.brarator.chat.protocol.sync.SyncLink
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Manages DAG transports: transmits DAG packets, discovers and keys peers via
 * transit key encapsulation, and routes inbound gossip payloads to the appropriate handlers.
 *
 * Discovery:
 *  - When a node connects, it sends MSG_HELLO{hash}.
 *  - Both sides receive the hello.  The peer with the LESS hash initiates:
 *    it encapsulates to the peer's mcEliecePub, stores ct + key,
 *    and broadcasts MSG_TRANSIT_INIT{senderHash|peerHash|ct}.  It re-broadcasts
 *    the ct every sync tick.
 *  - The peer with the MORE hash waits for TRANSIT_INIT addressed to its hash.
 *    On receipt it decapsulates with its private key and derives the same key.
 *  - Both sides then have a symmetric transit key indexed by peer hash.
 *  - But we must also know the peerId (transport address) to send *to* that peer.
 *    The key is therefore stored keyed by identity hash (hex), with a secondary
 *    index from identity hash → transport peerIds.
 */
class TransportHub(
    private val context: Context,
    private val status: (String) -> Unit,
) : DagBroadcaster, SyncLink {

    override fun broadcast(type: Byte, payload: ByteArray) = broadcastTyped(type, payload)
    override fun send(peerId: String, type: Byte, payload: ByteArray) = sendTo(peerId, type, payload)
    override fun peers(): List<String> = transitKeys.keys.mapNotNull { bestPeerId(it) }
    override fun peerHashOf(peerId: String): ByteArray? = peerHashes[peerId]

    private val active = ConcurrentHashMap<TransportKind, DagTransport>()
    private val all = CopyOnWriteArrayList<DagTransport>()

    private var node: ChatNode? = null
    private var rendezvous: InviteRendezvous? = null
    private var dictStore: DictStore? = null
    private var engine: SyncEngine? = null
    private var loRa: LoRaBleClient? = null

    fun attachSync(e: SyncEngine) { engine = e }

    fun attach(node: ChatNode) { this.node = node }
    fun attachLoRa(c: LoRaBleClient) { loRa = c }

    /** A LoRa frame arrived. First byte = kind; only DAG frames are handled. */
    fun onLoRaMessage(framed: ByteArray) {
        if (framed.isEmpty()) return
        val kind = framed[0]; val body = framed.copyOfRange(1, framed.size)
        when (kind) {
            MSG_DAG -> node?.handleIncomingBytes(body)
        }
    }
    fun attachRendezvous(r: InviteRendezvous) { rendezvous = r }
    fun attachDictStore(ds: DictStore) { dictStore = ds }

    private val peerTransports = ConcurrentHashMap<String, DagTransport>()  // peerId → transport
    private val peerHashes = ConcurrentHashMap<String, ByteArray>()  // peerId → identity hash
    // TRANSPORT-NEUTRAL MESHING: key by IDENTITY (hash), not by peerId, and learn
    // identity in-band (HELLO/TRANSIT_INIT) regardless of which transport it arrived on.
    // peerId (transport address) is only a delivery detail. peerIds lets us address a
    // keyed hash over whichever transport we currently reach it on.
    private val transitKeys = ConcurrentHashMap<String, ByteArray>()           // identityHex → key
    private val initiatedFor = ConcurrentHashMap<String, TransitInit>()
    private val peerIds = ConcurrentHashMap<String, MutableSet<String>>()      // identityHex → {transport peerIds}
    private val pendingPeers = ConcurrentHashMap<String, ByteArray>()          // peerId → peerHash, pending keying

    /** The local node's identity hash, or null before a node is attached. */
    internal fun getLocalHash(): ByteArray? = node?.myUserHash

    /** Force a transit key for the identity known under peerId; ignored if that peer's hash is unknown. */
    fun forceTransitKey(peerId: String, key: ByteArray) {
        val peerHash = peerHashes[peerId] ?: return
        transitKeys[hex(peerHash)] = key
    }

    private class TransitInit(val peerHash: ByteArray, val ct: ByteArray, val key: ByteArray)

    private val dropLogged = ConcurrentHashMap<String, Long>()
    private fun logDropOnce(who: String, reason: String) {
        val n = System.currentTimeMillis(); val last = dropLogged[who]
        if (last == null || n - last >= 30_000L) { dropLogged[who] = n; status("[Net] drop to $who: $reason") }
    }
    private fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
    /** Prefer cheaper transports for sending: udp < nan < ble. */
    private fun bestPeerId(idHex: String): String? =
        peerIds[idHex]?.minByOrNull { when { it.startsWith("udp:") -> 0; it.startsWith("nan:") -> 1; it.startsWith("ble:") -> 2; else -> 3 } }
    private fun keyForPeerId(peerId: String): ByteArray? = peerHashes[peerId]?.let { transitKeys[hex(it)] }

    fun enable(kind: TransportKind, directIps: List<String> = emptyList()) {
        if (active.containsKey(kind)) {
            if (kind == TransportKind.UDP_MESH) active[kind]?.addPeers(directIps)
            return
        }
        val t: DagTransport = when (kind) {
            TransportKind.BLE -> BleTransport(
                context = context,
                getLocalHash = this::getLocalHash,
                onLogical = this::onLogical,
                onLinkConnected = this::onLinkConnected,
                status = status,
            )
            TransportKind.UDP_MESH -> UdpMeshTransport(
                context = context,
                targets = directIps,
                getLocalHash = this::getLocalHash,
                onLogical = this::onLogical,
                onLinkConnected = this::onLinkConnected,
                status = status,
            )
            TransportKind.NAN -> NanTransport(
                context = context,
                getLocalHash = this::getLocalHash,
                onLogical = this::onLogical,
                onLinkConnected = this::onLinkConnected,
                status = status,
            )
        }
        active[kind] = t
        all.add(t)
        t.start()
        status("Transport enabled: ${t.name}")
    }

    fun disable(kind: TransportKind) {
        val t = active.remove(kind) ?: return
        all.remove(t)
        t.stop()
        status("Transport disabled: ${t.name}")
    }

    fun anyActive(): Boolean = all.isNotEmpty()
    fun isEnabled(kind: TransportKind): Boolean = active.containsKey(kind)
    fun addDirectPeers(ips: List<String>) {
        if (ips.isEmpty()) return
        active[TransportKind.UDP_MESH]?.addPeers(ips) ?: enable(TransportKind.UDP_MESH, ips)
    }
    fun activeNames(): List<String> = all.map { it.name }

    fun stopAll() { TransportKind.values().forEach { disable(it) } }

    // ---------- inbound ----------

    /** Link established — they're not keyed yet; immediately greet them with our hash.
     *  HELLO carries our identity so the neighbour can start discovery symmetrically. */
    internal fun onLinkConnected(transport: DagTransport, peerId: String) {
        peerTransports[peerId] = transport
        val myHash = node?.myUserHash ?: return
        val body = ByteArray(1 + 32).also { it[0] = MSG_HELLO; System.arraycopy(myHash, 0, it, 1, 32) }
        transport.sendTo(peerId, body)  // send hello to THIS specific peer
    }

    /** First-sight dedup by message id; HELLO and sync messages are not gated by it. */
    private val seen = SeenCache()

    /** Called for each logical inbound message. It may be (a) a plaintext
     *  rendezvous packet, (b) a plaintext HELLO (pre-key), (c) a plaintext
     *  TRANSIT_INIT, or (d) AES-GCM encrypted with peerId's transit key. */
    internal fun onLogical(transport: DagTransport, peerId: String, msg: ByteArray, msgId: ByteArray) {
        if (msg.isEmpty()) return
        val fresh = seen.firstSight(msgId)   // first-sight gate for IN-MESH floods
        val kind = msg[0]
        // Encrypted traffic from a keyed peer may start with any byte; try its transit key first.
        val keyed = keyForPeerId(peerId)?.let { decrypt(it, msg) }

        // --- non-rendezvous traffic first ---
        if (keyed != null || kind !in listOf(MSG_RZV_REQ, MSG_RZV_REP, MSG_RZV_ACK,
                MSG_RZV_CREQ, MSG_RZV_CDATA, MSG_RZV_KEYS, MSG_RZV_DONE)) {
            // HELLO: not seen-gated. It is exactly 33 bytes; encrypted traffic whose random IV
            // happens to start with 0x08 is not one (it would rebind the peer to a bogus identity).
            if (keyed == null && kind == MSG_HELLO && msg.size == 33) {
                maybeKeyPeer(peerId, msg.copyOfRange(1, 33), transport)
                return
            }
            if (keyed == null && kind == MSG_TRANSIT_INIT) {
                if (fresh) onTransitInit(peerId, msg.copyOfRange(1, msg.size))
                return
            }

            // Encrypted in-mesh traffic: requires a transit key keyed on this peer.
            val plain = keyed ?: return
            val t = plain[0]; val body = plain.copyOfRange(1, plain.size)
            when (t) {
                MSG_DAG           -> if (fresh) node?.handleIncomingBytes(body)
                MSG_DICT_DIGEST   -> if (fresh) node?.handleDictDigest(peerId, body)
                MSG_DICT_REQUEST  -> if (fresh) node?.handleDictRequest(peerId, body)
                MSG_DICT_ENTRIES  -> if (fresh) node?.handleDictEntries(body)
                MSG_NODE_REQ      -> if (fresh) node?.handleNodeRequest(peerId, body)
                MSG_NODE_RESP     -> if (fresh) node?.handleNodeResponse(body)
                MSG_FILE_REQ      -> if (fresh) node?.onFileRequest(peerId, body)
                MSG_FILE_DATA     -> if (fresh) node?.onFileData(body)
                MSG_PEX           -> if (fresh) (active[TransportKind.UDP_MESH] as? UdpMeshTransport)?.handlePexPayload(body)
                // Routed to the engine regardless of fresh.
                MSG_SYNC_HAVE, MSG_SYNC_WANT, MSG_SYNC_DATA, MSG_SYNC_RECEIPT ->
                    engine?.onMessage(peerId, t, body)
            }
            return
        }

        // Plaintext rendezvous.
        val body = msg.copyOfRange(1, msg.size)
        peerTransports[peerId] = transport
        if (fresh) when (kind) {
            MSG_RZV_REQ    -> rendezvous?.onRequest(peerId, body)
            MSG_RZV_REP    -> rendezvous?.onReply(peerId, body)
            MSG_RZV_ACK    -> rendezvous?.onAck(peerId, body)
            MSG_RZV_CREQ   -> rendezvous?.onChunkReq(peerId, body)
            MSG_RZV_CDATA  -> rendezvous?.onChunkData(peerId, body)
            MSG_RZV_KEYS   -> rendezvous?.onKeys(peerId, body)
            MSG_RZV_DONE   -> rendezvous?.onDone(body)
        }
    }

    // ---------- outbound ----------

    /** Broadcast an encrypted typed message to every *keyed* peer. */
    override fun broadcastTyped(type: Byte, packet: ByteArray) {
        val plain = ByteArray(packet.size + 1); plain[0] = type
        System.arraycopy(packet, 0, plain, 1, packet.size)
        if (transitKeys.isEmpty()) {
            status("[Net] drop type=$type: no keyed peers")
        }
        for ((idHex, key) in transitKeys) {
            val peerId = bestPeerId(idHex)
            if (peerId == null) { logDropOnce(idHex.take(12), "keyed but no route"); continue }
            val t = peerTransports[peerId]
            if (t == null) { logDropOnce(peerId, "no transport recorded"); continue }
            t.sendTo(peerId, encrypt(key, plain))
        }
        // Also bridge DAG to LoRa for off-grid peers.
        if (type == MSG_DAG) loRa?.sendFramed(type, packet)
    }

    /** Send an encrypted typed message to one peer. */
    override fun sendTo(peerId: String, type: Byte, packet: ByteArray) {
        val key = keyForPeerId(peerId) ?: run { logDropOnce(peerId, "no transit key for that identity (unkeyed neighbour?)"); return }
        val t = peerTransports[peerId] ?: run { logDropOnce(peerId, "no transport recorded"); return }
        val plain = ByteArray(packet.size + 1); plain[0] = type
        System.arraycopy(packet, 0, plain, 1, packet.size)
        t.sendTo(peerId, encrypt(key, plain))
    }

    /**
     * Unsigned lexicographic comparison of two hashes, used to decide whether we
     * initiate transit toward peerHash or wait. Lower hash → initiator.
     */
    private fun compareHashes(a: ByteArray, b: ByteArray): Int {
        val n = minOf(a.size, b.size)
        for (i in 0 until n) {
            val d = (a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF)
            if (d != 0) return d
        }
        return a.size - b.size
    }

    /**
     * On MSG_HELLO: record peerHash, encapsulate a transit key if we're the
     * lower-hash node, then attempt to complete keying.
     */
    private fun maybeKeyPeer(peerId: String, peerHash: ByteArray, transport: DagTransport?) {
        val n = node ?: return
        if (transport != null) peerTransports[peerId] = transport   // (may be null when retried from onSyncTick)
        peerHashes[peerId] = peerHash
        val idHex = hex(peerHash)
        peerIds.getOrPut(idHex) { java.util.concurrent.ConcurrentHashMap.newKeySet() }.add(peerId)
        // Already keyed by identity (e.g. reached over another transport, or pre-seeded).
        if (transitKeys.containsKey(idHex)) return

        val cmp = compareHashes(n.myUserHash, peerHash)
        if (cmp == 0) return   // our own identity

        if (cmp < 0) {
            // We are LOWER hash → we initiate. Encapsulate to their mcEliecePub if known.
            var init = initiatedFor[idHex]
            if (init == null) {
                val pub = n.peerMcEliecePub(peerHash) ?: run { pendingPeers[peerId] = peerHash; return }
                val (ct, key) = n.transitEncapsulate(pub)
                init = TransitInit(peerHash, ct, key)
                initiatedFor[idHex] = init
            }
            transitKeys[idHex] = init.key
            pendingPeers.remove(peerId)
            n.handlePeerDiscovered(peerId)
            broadcastRendezvous(MSG_TRANSIT_INIT, n.myUserHash + init.peerHash + init.ct)
            engine?.greet(peerId)
        } else {
            // We are HIGHER hash → we wait for their TRANSIT_INIT.
            pendingPeers[peerId] = peerHash
        }
    }

    /**
     * Receive MSG_TRANSIT_INIT{senderHash:32} {peerHash:32} {ct:variable}.
     * If addressed to us (peerHash == our hash), decapsulate and store key.
     */
    private fun onTransitInit(fromPeerId: String, payload: ByteArray) {
        // Layout: senderHash[32] | peerHash[32] | ct[rest]
        if (payload.size <= 64) return
        val n = node ?: return
        val senderHash = payload.copyOfRange(0, 32)
        val peerHash = payload.copyOfRange(32, 64)
        val ct = payload.copyOfRange(64, payload.size)

        // Is this addressed to us?
        if (!peerHash.contentEquals(n.myUserHash)) return

        val idHex = hex(senderHash)
        peerHashes[fromPeerId] = senderHash
        peerIds.getOrPut(idHex) { java.util.concurrent.ConcurrentHashMap.newKeySet() }.add(fromPeerId)
        if (transitKeys.containsKey(idHex)) return   // already have it

        val key = runCatching { n.transitDecapsulate(ct) }.getOrNull() ?: return
        transitKeys[idHex] = key
        pendingPeers.remove(fromPeerId)
        n.handlePeerDiscovered(fromPeerId)
        engine?.greet(fromPeerId)
    }

    // ---------- plaintext rendezvous (not in-mesh) ----------

    /** Plaintext rendezvous packet to ONE peer. Falls back to broadcast. */
    override fun sendRendezvousTo(peerId: String, type: Byte, packet: ByteArray) {
        val target = peerHashes[peerId]?.let { bestPeerId(hex(it)) } ?: peerId
        val t = peerTransports[target] ?: run { broadcastRendezvous(type, packet); return }
        val plain = ByteArray(packet.size + 1); plain[0] = type
        System.arraycopy(packet, 0, plain, 1, packet.size)
        t.sendTo(target, plain)
    }

    /** Unencrypted broadcast — used by the invite rendezvous and transit init
     *  before transit keys are established. Delivered to ALL transports. */
    override fun broadcastRendezvous(type: Byte, packet: ByteArray) {
        val plain = ByteArray(packet.size + 1); plain[0] = type
        System.arraycopy(packet, 0, plain, 1, packet.size)
        for (t in all) t.broadcastUnencrypted(plain)
    }

    // ---------- sync tick ----------

    override fun onSyncTick() {
        // Try keying any pending peers (covers the lower-hash side learning the pub
        // after the HELLO arrived).
        // peerTransports[peerId] may be null; try every pending peer regardless.
        for ((peerId, peerHash) in pendingPeers.entries.toList()) {
            maybeKeyPeer(peerId, peerHash, peerTransports[peerId])
        }

        // Re-broadcast every transit init ciphertext we have issued.
        val myHash = node?.myUserHash
        if (myHash != null) {
            for ((_, init) in initiatedFor.entries.toList()) {
                broadcastRendezvous(MSG_TRANSIT_INIT, myHash + init.peerHash + init.ct)
            }
        }

        // Generate PEX payload every tick to share with neighbors.
        val udp = active[TransportKind.UDP_MESH] as? UdpMeshTransport
        val pex = udp?.generatePexPayload()
        if (pex != null && pex.isNotEmpty()) {
            broadcastTyped(MSG_PEX, pex)
        }
    }

    fun getPublicIps(): List<String> = (active[TransportKind.UDP_MESH] as? UdpMeshTransport)?.getPublicIps() ?: emptyList()

    // ---------- crypto ----------

    private fun encrypt(key: ByteArray, plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        val ct = cipher.doFinal(plain)
        val result = ByteArray(iv.size + ct.size)
        System.arraycopy(iv, 0, result, 0, iv.size)
        System.arraycopy(ct, 0, result, iv.size, ct.size)
        return result
    }

    private fun decrypt(key: ByteArray, encrypted: ByteArray): ByteArray? {
        if (encrypted.size < 12 + 16) return null
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val spec = GCMParameterSpec(128, encrypted, 0, 12)
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), spec)
            cipher.doFinal(encrypted, 12, encrypted.size - 12)
        } catch (_: Exception) { null }
    }

    companion object {
        // DAG-layer (in-mesh, encrypted)
        const val MSG_DAG: Byte = 0x00
        const val MSG_DICT_DIGEST: Byte = 0x03
        const val MSG_DICT_REQUEST: Byte = 0x04
        const val MSG_DICT_ENTRIES: Byte = 0x05
        const val MSG_NODE_REQ: Byte = 0x06
        const val MSG_NODE_RESP: Byte = 0x07
        // Handshake (plaintext, single-hop)
        const val MSG_HELLO: Byte = 0x08
        // Transit key establishment (plaintext, single-hop)
        const val MSG_TRANSIT_INIT: Byte = 0x10
        // File data relay (encrypted, in-mesh forwarding)
        const val MSG_FILE_REQ: Byte    = 0x0B  // receiver -> sender (via relay): "send me this hash"
        const val MSG_FILE_DATA: Byte   = 0x0C  // sender -> receiver: raw file bytes
        // Rendezvous (plaintext, single-hop, connectionless)
        const val MSG_RZV_REQ: Byte   = 0x0D
        const val MSG_RZV_REP: Byte   = 0x0E
        const val MSG_RZV_ACK: Byte   = 0x0F
        const val MSG_RZV_CREQ: Byte  = 0x11
        const val MSG_RZV_CDATA: Byte = 0x12
        const val MSG_RZV_KEYS: Byte  = 0x13
        const val MSG_RZV_DONE: Byte  = 0x14

        // Sync layer (INNER plaintext of a transit AES-GCM envelope).
        const val MSG_SYNC_HAVE: Byte    = 0x15   // have-vector announcement
        const val MSG_SYNC_WANT: Byte    = 0x16   // request missing nodes
        const val MSG_SYNC_DATA: Byte    = 0x17   // serialized DAG node payload
        const val MSG_SYNC_RECEIPT: Byte = 0x18   // recipient → sender durability receipt

        // PEX (Peer Exchange) through the mesh.
        const val MSG_PEX: Byte          = 0x09
    }
}
