/*
 * Keeps an encrypted, authenticated link with each known identity and carries traffic between the
 * raw transports (UDP mesh, LoRa serial) and the chat node, the sync engine and the invite
 * rendezvous. onLogical reads the first byte of each inbound frame. Handshake, key-fetch, hello
 * and rendezvous frames travel in the clear; every other frame must open as a sealed frame under
 * the sender's transit key and pass a per-identity replay window. Transit keys come from a signed
 * KEM offer that only the identity with the lower hash sends; the other side answers with a fresh
 * nonce and a sealed acknowledgement. Per-identity state sits in concurrent maps keyed by the
 * lowercase hex hash, keyLock serialises key installs, and onSyncTick drives retries, keepalives,
 * hellos, recall probes and expiry. attach must run before any handshake or delivery takes place.
 */
package com.brarator.net

import com.brarator.dag.ChatNode
import com.brarator.dag.DagPayloadEnvelope
import com.brarator.dag.IDagBroadcaster
import com.brarator.dag.KeyStore
import com.brarator.dag.NodeWire
import com.brarator.dag.ScopeKeys
import com.brarator.protocol.Aead
import com.brarator.protocol.ByteUtil
import com.brarator.protocol.Clock
import com.brarator.protocol.CryptoManager
import com.brarator.protocol.Hashes
import com.brarator.protocol.KeyCodec
import com.brarator.protocol.LinkProfile
import com.brarator.protocol.Params
import com.brarator.protocol.TreeRole
import com.brarator.protocol.WireReader
import com.brarator.protocol.WireWriter
import com.brarator.protocol.short6
import com.brarator.sync.ISyncLink
import com.brarator.sync.LinkCost
import com.brarator.sync.SyncEngine
import java.net.Inet6Address
import java.net.InetAddress
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class TransportHub(private val log: (String) -> Unit) : IDagBroadcaster, ISyncLink, IRendezvousLink {

    /**
     * Identity hex to the 32-byte transit key in use for it; an entry here means the link is
     * keyed, and usable() also needs it to be confirmed and live.
     */
    private val transitKeys = ConcurrentHashMap<String, ByteArray>()
    /**
     * Offers this side sent as the lower hash, one per identity, kept so that a later accept can
     * be checked and its key derived.
     */
    private val initiatedFor = ConcurrentHashMap<String, TransitInit>()

    /**
     * Transport address (peerId) to the identity bound to it; sealed frames from an address open
     * only under the key of this bound identity.
     */
    private val peerHashes = ConcurrentHashMap<String, ByteArray>()

    private val routes = RouteTable()

    /**
     * Addresses whose identity still has no transit key, retried in batches by retryPending.
     */
    private val pendingPeers = ConcurrentHashMap<String, ByteArray>()

    /**
     * Hash of each INIT payload already handled, with the time it was taken; used to drop
     * duplicates and to answer them with the same accept.
     */
    private val seenInits = ConcurrentHashMap<String, Long>()
    /**
     * Responder-side record of the last INIT accepted from each identity, so a repeated INIT or a
     * nudge gets the same accept again.
     */
    private val accepted = ConcurrentHashMap<String, Accepted>()
    /**
     * Serialises installing a transit key together with its seal state, so a frame is never sealed
     * or checked against a key from one install and a counter or window from another.
     */
    private val keyLock = Any()

    /**
     * Last time an out-of-step reaction ran for an identity; onOutOfStep uses it to act at most
     * every OutOfStepEveryMs.
     */
    private val outOfStepAt = ConcurrentHashMap<String, Long>()
    /**
     * Newest INIT timestamp accepted per sender; also loaded from and saved to the database, so it
     * holds across restarts.
     */
    private val acceptedInitTs = ConcurrentHashMap<String, Long>()

    /**
     * Identities whose key was confirmed by a completed handshake; only these can count as usable.
     */
    private val confirmed = ConcurrentHashMap<String, Boolean>()

    /**
     * Last authenticated frame per identity; usable() compares it against the liveness window.
     */
    private val lastHeard = ConcurrentHashMap<String, Long>()
    private val helloAt = ConcurrentHashMap<String, Long>()
    private val lastSealedTx = ConcurrentHashMap<String, Long>()

    private val needsGreet = ConcurrentHashMap<String, Boolean>()
    private val greetedAt = ConcurrentHashMap<String, Long>()

    private val lastSealed = ConcurrentHashMap<String, Long>()

    /**
     * Offers from senders whose signing key is not yet known; a plain map, so each access
     * synchronises on the map itself.
     */
    private val unverifiedInits = LinkedHashMap<String, Unverified>()

    private val dropLogged = ConcurrentHashMap<String, Long>()

    /**
     * Bounded hand-off from network threads to the single sync-inbox thread; when it is full,
     * offer fails and the frame is dropped, not blocking the receiver.
     */
    private val syncInbox = ArrayBlockingQueue<InboxItem>(20_000)

    /**
     * Read at call time, so it gives null until attach has run.
     */
    val localHash: () -> ByteArray? = { node?.myUserHash }

    private val authenticatedFramesCounter = AtomicLong(0L)

    private val claimKeyedAt = ConcurrentHashMap<String, Long>()
    private val claimKeyedLast = AtomicLong(0L)

    private val initSentAt = ConcurrentHashMap<String, Long>()
    private val ackSentAt = ConcurrentHashMap<String, Long>()

    private val keyRequested = ConcurrentHashMap<String, Long>()

    private val keyAnswered = ConcurrentHashMap<String, Long>()
    /**
     * Times of recent public-key answers, oldest first; used as a sliding one-minute count under
     * its own lock.
     */
    private val keyAnswerTimes = ArrayDeque<Long>()

    /**
     * Random for each run, so cookies issued by one process never validate in another.
     */
    private val cookieSecret = NetRandom.bytes(32)
    private val cookieSentAt = ConcurrentHashMap<String, Long>()
    private val cookieUsedAt = ConcurrentHashMap<String, Long>()

    /**
     * Subject identity hex to its hash and the deadline up to which its keys are still pushed.
     */
    private val pushWindow = ConcurrentHashMap<String, Pair<ByteArray, Long>>()
    /**
     * Marks of the form "subject>target" for each push already made, so each target gets the
     * subject's keys once per window.
     */
    private val pushedTo = ConcurrentHashMap<String, Boolean>()

    private val sendCounters = ConcurrentHashMap<String, SendCounter>()
    private val replayWindows = ConcurrentHashMap<String, ReplayWindow>()

    /**
     * Starts at half of Long.MIN_VALUE so that now minus it cannot overflow and the first tick
     * always sends a hello.
     */
    @Volatile private var lastHello = Long.MIN_VALUE / 2

    private val nudgedAt = ConcurrentHashMap<String, Long>()

    @Volatile private var lastPex = Long.MIN_VALUE / 2

    private val recallGate = Any()
    /**
     * The fields down to recallProfile are read and written only under recallGate.
     */
    private var lastRecallRound = -1L
    private var recallTagsAt = Long.MIN_VALUE / 2
    private var recallTagsHour = -1L
    private val recallProbed = LinkedHashMap<String, Long>()
    private val recallSent = ArrayDeque<Long>()
    private val recallShared = LinkedHashMap<String, Pair<Long, ScopeKeys?>>()
    private var recallNetworkChanges = 0L
    private var recallProfile: LinkProfile? = null

    @Volatile var clockForTests: (() -> Long)? = null
    /**
     * Every time check in the class goes through here, so a test clock steers all throttles and
     * expiries at once.
     */
    private fun nowMs(): Long = clockForTests?.invoke() ?: Clock.nowMs()

    @Volatile private var node: ChatNode? = null
    @Volatile var outboxForTests: ((String, ByteArray) -> Unit)? = null

    @Volatile private var engine: SyncEngine? = null

    @Volatile private var udp: UdpMeshTransport? = null

    @Volatile private var loRa: LoRaSerialTransport? = null

    @Volatile private var loRaRekeyGuard: LoRaRekeyGuard? = null

    @Volatile private var rendezvous: InviteRendezvous? = null

    @Volatile private var lastExpiry = Long.MIN_VALUE / 2

    @Volatile private var lastPrune = Long.MIN_VALUE / 2

    private val pruneGate = Any()

    @Volatile private var pendingCursor = 0

    val authenticatedFrames: Long get() = authenticatedFramesCounter.get()

    /**
     * A link is usable only if the handshake confirmed it and an authenticated frame arrived
     * within the profile's liveness window.
     */
    private fun usable(hashHex: String): Boolean {
        val heard = lastHeard[hashHex]
        return confirmed.containsKey(hashHex) && heard != null && nowMs() - heard < livenessMs()
    }

    /**
     * Logs at most once every 30 s per key. Once MaxDropLogKeys keys are tracked, new keys are not
     * logged at all until expireRoutes clears old entries.
     */
    private fun logDropOnce(who: String, reason: String) {
        val now = nowMs()
        val last = dropLogged[who]
        if (last != null && now - last < 30_000L) return
        if (dropLogged.size >= MaxDropLogKeys && !dropLogged.containsKey(who)) return
        dropLogged[who] = now
        log("[Net] drop to $who: $reason")
    }

    private fun rememberPeerId(peerHashHex: String, peerId: String) {
        routes.heard(peerHashHex, peerId, nowMs(), quietMs())
    }

    fun attach(node: ChatNode) {
        this.node = node

        loRaRekeyGuard = LoRaRekeyGuard(node::loRaKeyringSentAt, node::recordLoRaKeyringSent)
    }

    /**
     * Lets every DAG node through except those whose envelope type is Keyring; for those,
     * LoRaRekeyGuard decides from the network id, the framed size (packet plus one type byte) and
     * the time. A packet that cannot be decoded is not sent.
     */
    private fun maySendOverLoRa(packet: ByteArray): Boolean {
        val node = try { NodeWire.decode(packet) } catch (e: Exception) { return false }
        val env = try { DagPayloadEnvelope.fromJson(node.payload ?: "") }
                  catch (e: Exception) { return false }
        if (env.type != "Keyring") return true
        val guard = loRaRekeyGuard
        val nid = node.networkIdHash ?: env.networkIdHash
        if (guard != null && nid != null &&
            guard.tryAdmit(nid, packet.size + 1, Clock.nowMs()))
            return true
        logDropOnce("lora-keyring:" + (nid?.hex() ?: "?"),
            "keyring not sent over LoRa (over 32 KB or another within 24 h); " +
            "it waits for a fast link")
        return false
    }

    /**
     * The inbox thread reads this.engine on every item, so a later attachSync changes where queued
     * items go; an exception from the engine is logged and the loop goes on.
     */
    fun attachSync(engine: SyncEngine) {
        this.engine = engine
        daemon("sync-inbox") {
            while (true) {
                val item = syncInbox.take()
                try { this.engine?.onMessage(item.peerId, item.type, item.payload) }
                catch (e: Exception) { log("[Sync] inbound error: ${messageOf(e)}") }
            }
        }
    }

    fun attachRendezvous(rendezvous: InviteRendezvous) { this.rendezvous = rendezvous }

    /**
     * Registers the trusted-source check with UDP and loads the persisted INIT timestamps, which
     * need the UDP endpoint database.
     */
    fun attachUdp(udp: UdpMeshTransport) {
        this.udp = udp

        udp.trustedSource = { peerId -> trustedSource(peerId) }
        loadAcceptedInits()
    }

    /**
     * True only when the address is bound to an identity that holds a transit key and whose route
     * at this very address is fresh within 30 minutes.
     */
    fun trustedSource(peerId: String): Boolean {
        val bound = peerHashes[peerId] ?: return false
        val hex = bound.hex()
        return transitKeys.containsKey(hex) && routes.isFresh(hex, peerId, nowMs(), 1_800_000L)
    }

    fun attachLoRa(loRa: LoRaSerialTransport) { this.loRa = loRa }

    private fun bestPeerId(userHashHex: String): String? = routes.handle(userHashHex)

    /**
     * Falls back to the caller's known address when the route table offers nothing, so a direct
     * reply still goes out.
     */
    private fun routeTargets(userHashHex: String, knownFarEnd: String?): List<String> =
        routes.targets(userHashHex, knownFarEnd, nowMs(), quietMs(), lowBandwidth())
            .ifEmpty { knownFarEnd?.let { mutableListOf(it) } ?: mutableListOf() }

    private fun sendSealed(userHashHex: String, key: ByteArray, plain: ByteArray,
                           targets: List<String>, trafficKey: String) {

        // Each target gets its own seal, so each copy carries a new sequence number. If seal
        // refuses (a counter from another key), the whole send stops.
        for (t in targets) {
            val frame = seal(userHashHex, key, plain) ?: return
            Traffic.count(trafficKey, frame.size)
            transmit(t, frame)
            routes.sent(userHashHex, t, nowMs())
            lastSealedTx[userHashHex] = nowMs()
        }
    }

    private fun keyForPeerId(peerId: String): ByteArray? {
        val hash = peerHashes[peerId] ?: return null
        return transitKeys[hash.hex()]
    }

    /**
     * Single entry point for inbound logical frames. The first byte selects the handler, and
     * control frames pass the rest of the frame on without it. Anything not listed is ignored
     * unless it is a sealed frame.
     */
    fun onLogical(peerId: String, bytes: ByteArray, msgId: ByteArray) {
        if (bytes.isEmpty()) return
        val type = bytes[0]
        when (type) {

            MsgTransitInit -> {
                onTransitInit(peerId, bytes.copyOfRange(1, bytes.size))
                return
            }
            MsgTransitAccept -> {
                onTransitAccept(peerId, bytes.copyOfRange(1, bytes.size))
                return
            }
            MsgKeyReq -> { onKeyRequest(peerId, bytes.copyOfRange(1, bytes.size)); return }
            MsgKeyCookie -> { onKeyCookie(peerId, bytes.copyOfRange(1, bytes.size)); return }
            MsgKeyBlob -> { onKeyBlob(peerId, bytes.copyOfRange(1, bytes.size)); return }
            MsgHello -> {

                // A hello carries the 32-byte identity after the type byte; a 34th byte equal to 2
                // also asks this side to re-offer or re-acknowledge transit.
                if (bytes.size < 33) return
                onHello(peerId, bytes.copyOfRange(1, 33))
                if (bytes.size >= 34 && bytes[33] == 2.toByte())
                    onKeyNudge(peerId, bytes.copyOfRange(1, 33))
                return
            }
            MsgRzvReq, MsgRzvRep, MsgRzvOffer, MsgRzvKex, MsgRzvAck,
            MsgRzvCreq, MsgRzvCdata, MsgRzvKeys, MsgRzvDone -> {
                val payload = bytes.copyOfRange(1, bytes.size)
                val rz = rendezvous ?: return
                when (type) {
                    MsgRzvReq -> rz.onRequest(peerId, payload)
                    MsgRzvRep -> rz.onReply(peerId, payload)
                    MsgRzvOffer -> rz.onOffer(peerId, payload)
                    MsgRzvKex -> rz.onKex(peerId, payload)
                    MsgRzvAck -> rz.onAck(peerId, payload)
                    MsgRzvCreq -> rz.onChunkReq(peerId, payload)
                    MsgRzvCdata -> rz.onChunkData(peerId, payload)
                    MsgRzvKeys -> rz.onKeys(peerId, payload)
                    else -> rz.onDone(payload)
                }
                return
            }
        }

        // Sealed path: find the key through the address-to-identity binding, open and replay-check
        // the frame, then route the inner type byte.
        if (type != MsgSealed) return
        val key = keyForPeerId(peerId)
        if (key == null) {
            logDropOnce("rx:$peerId", "sealed frame but no transit key for its sender")
            // An unkeyed sender gets a key nudge at most once every 5 s per address, so a stream
            // of frames does not become a stream of nudges.
            if (mayNudge(peerId)) udp?.sendKeyNudge(peerId)
            return
        }
        val fromHash = peerHashes[peerId]
        // A non-null result implies fromHash was non-null, which is why the later fromHash!!
        // holds.
        val plain = if (fromHash != null) openSealed(fromHash.hex(), fromHash, key, bytes, peerId) else null
        // An empty result means the frame opened but the replay window refused it; it is dropped
        // without logging.
        if (plain == null || plain.isEmpty()) {
            if (plain == null)
                logDropOnce("rxauth:$peerId", "sealed frame failed authentication (stale key?) or was a replay")
            return
        }
        val inner = plain[0]
        val payload = plain.copyOfRange(1, plain.size)
        // Marks the identity live and the route fresh before delivery, so handlers that reply find
        // a usable link.
        onAuthenticated(peerId, fromHash!!)
        when (inner) {
            MsgKeepalive, MsgTransitAck -> {}
            MsgDag -> node?.dagIngest(payload)
            MsgPex -> udp?.handlePexPayload(payload)
            MsgSyncHave, MsgSyncWant, MsgSyncData, MsgSyncReceipt, MsgSyncReceipts, MsgSyncTree -> {
                // Sync messages go to the inbox thread; when 20,000 items are waiting, new ones
                // are dropped.
                if (!syncInbox.offer(InboxItem(peerId, inner, payload)))

                    logDropOnce("inbox", "sync inbox full - shedding load")
            }
        }
    }

    private fun mayNudge(peerId: String): Boolean {
        val now = nowMs()
        val last = nudgedAt[peerId]
        // A negative difference (clock moved back) falls outside 0..5000 and so allows a nudge at
        // once.
        if (last != null && now - last in 0..5_000L) return false
        // nudgedAt is also written by onKeyNudge, keyed by identity hex; both kinds of key count
        // toward this 4096 cap.
        if (nudgedAt.size >= 4096 && !nudgedAt.containsKey(peerId)) return false
        nudgedAt[peerId] = now
        return true
    }

    fun isUsable(userHash: ByteArray): Boolean = usable(userHash.hex())

    /**
     * Runs for every authenticated frame. The first frame after a new key (needsGreet) forces a
     * sync greeting; a route that moved to a new address gets a throttled one.
     */
    private fun onAuthenticated(peerId: String, senderHash: ByteArray) {
        val hex = senderHash.hex()
        val now = nowMs()
        authenticatedFramesCounter.incrementAndGet()
        lastHeard[hex] = now
        lastSealed[hex] = now
        val moved = routes.authenticated(hex, peerId, now, quietMs())
        udp?.recallMemory?.seen(hex, peerId, now)
        udp?.onAuthenticatedFrom(peerId)
        udp?.noteAuthenticated(peerId)
        if (needsGreet.remove(hex) != null) {
            log("[Net] transit confirmed with ${short6(senderHash)} at $peerId")
            greet(hex, peerId, force = true)
        } else if (moved) {
            log("[Net] route to ${short6(senderHash)} moved to $peerId")
            greet(hex, peerId, force = false)
        }
    }

    private fun greet(hex: String, peerId: String, force: Boolean) {
        val now = nowMs()
        val last = greetedAt[hex]
        // A forced greeting ignores the 5-second spacing, so a new key always starts a sync
        // exchange.
        if (!force && last != null && now - last in 0 until GreetEveryMs) return
        greetedAt[hex] = now
        engine?.greet(peerId)
    }

    /**
     * A hello binds the address to the claimed identity and starts keying if no key exists. If the
     * address is bound to another identity that authenticated there recently, the claim goes to
     * keyClaimedIdentity.
     */
    private fun onHello(peerId: String, peerHash: ByteArray) {
        val node = this.node ?: return
        if (!bindPeerId(peerId, peerHash)) {

            keyClaimedIdentity(node, peerId, peerHash)
            return
        }
        val hex = peerHash.hex()
        rememberPeerId(hex, peerId)
        // helloAt is only kept for identities with a key or an outstanding offer, so unkeyed
        // strangers add no entries.
        if (transitKeys.containsKey(hex) || initiatedFor.containsKey(hex)) helloAt[hex] = nowMs()

        if (transitKeys.containsKey(hex)) {

            // Keyed but gone quiet: greet again only if the route at this address is fresh, to
            // wake the link.
            if (confirmed.containsKey(hex) && !usable(hex) &&
                routes.isFresh(hex, peerId, nowMs(), 1_800_000L)) greet(hex, peerId, force = false)
            return
        }
        keyPeer(node, peerId, peerHash, hex)
    }

    // An address already bound to another identity: offer transit there anyway (or ask the claimant to),
    // so the authenticated answer decides who is really at that address.
    internal fun keyClaimedIdentity(node: ChatNode, peerId: String, peerHash: ByteArray): Boolean {
        val hex = peerHash.hex()
        val now = nowMs()
        // Returns true only when an offer or a nudge was actually sent. It does nothing if that
        // identity already has a usable link or its signing or KEM key is unknown.
        if (transitKeys.containsKey(hex) && usable(hex)) return false
        if (node.uovPubOf(peerHash) == null || node.read { node.keys.kemOf(peerHash) } == null) return false
        val last = claimKeyedAt[hex]
        val lastAny = claimKeyedLast.get()
        // Two limits apply: one offer per identity every ClaimKeyEveryMs and one per second
        // overall. The now >= last checks stop a backward clock from blocking either limit for
        // good.
        if ((last != null && now - last < ClaimKeyEveryMs && now >= last) ||
            (now - lastAny < 1_000L && now >= lastAny)) return false
        claimKeyedAt[hex] = now
        claimKeyedLast.set(now)
        // The lower hash offers; the higher hash asks the other side to offer. Equal hashes (the
        // node itself) do nothing.
        val cmp = compareHashes(node.myUserHash, peerHash)
        if (cmp == 0) return false
        if (cmp < 0) {
            val init = currentInit(node, hex, peerHash, true) ?: return false
            log("[Net] $peerId is bound to someone else; offering transit to ${short6(peerHash)} there (its answer decides)")
            sendInit(hex, init, alsoTo = peerId)
        } else {
            val u = udp
            if (u != null) u.sendKeyNudge(peerId)
            else outboxForTests?.invoke(peerId, byteArrayOf(MsgHello) + node.myUserHash + byteArrayOf(2))
        }
        return true
    }

    /**
     * Follows the same lower-hash-offers rule as keyClaimedIdentity. The higher side only waits in
     * pendingPeers for the other side's offer. Both sides first ask for missing public keys.
     */
    private fun keyPeer(node: ChatNode, peerId: String, peerHash: ByteArray, hex: String) {

        if (transitKeys.containsKey(hex)) { pendingPeers.remove(peerId); return }
        val myHash = node.myUserHash
        val cmp = compareHashes(myHash, peerHash)
        if (cmp == 0) return
        requestKeysIfMissing(node, peerId, peerHash, hex)
        if (cmp < 0) {

            val init = currentInit(node, hex, peerHash, false)
            // Without the peer's KEM key no offer can be made, so the address is parked and
            // retried after keys arrive.
            if (init == null) { addPending(peerId, peerHash); return }
            pendingPeers.remove(peerId)
            val lastOffer = initSentAt[hex]
            // Offers are spaced at least 4.5 s apart per identity; a clock that moved back also
            // allows a resend.
            if (lastOffer == null || nowMs() - lastOffer in 4500..Long.MAX_VALUE ||
                nowMs() < lastOffer) {
                log("[Net] transit offered to ${short6(peerHash)} (awaiting its accept)")
                sendInit(hex, init, alsoTo = null)
            }
        } else {
            addPending(peerId, peerHash)
        }
    }

    private fun addPending(peerId: String, peerHash: ByteArray) {
        // Addresses already pending may refresh their hash even at the cap; new ones are refused.
        if (pendingPeers.size >= MaxPendingPeers && !pendingPeers.containsKey(peerId)) {
            logDropOnce("pending", "too many peers waiting for keys - ignoring new ones")
            return
        }
        pendingPeers[peerId] = peerHash
    }

    /**
     * Sent to every address where the identity was heard or authenticated within the liveness
     * window, plus alsoTo. With UDP it goes through sendDiscovery; otherwise through the test
     * outbox.
     */
    private fun sendInit(hex: String, init: TransitInit, alsoTo: String?) {
        initSentAt[hex] = nowMs()
        val bytes = byteArrayOf(MsgTransitInit) + init.wire
        Traffic.count("msg:" + Traffic.typeName(MsgTransitInit), bytes.size)
        val now = nowMs()
        val targets = routes.snapshot(hex)
            .filter { now - maxOf(it.lastHeard, it.lastAuthRx) <= livenessMs() }
            .map { it.peerId }
            .toMutableList()
        if (alsoTo != null && alsoTo !in targets) targets.add(alsoTo)
        val u = udp
        if (u != null) u.sendDiscovery(bytes, targets)
        else for (t in targets) outboxForTests?.invoke(t, bytes)
    }

    /**
     * Reuses the current offer unless it is InitRefreshMs old, was made in the future, has taken
     * MaxNoncesPerInit accepts, is stale while a live hello is held (stale and older than
     * staleInitMs), or fresh is asked for. When no KEM key is known it returns the old offer,
     * which may be null.
     */
    @Synchronized private fun currentInit(node: ChatNode, hex: String, peerHash: ByteArray,
                            stale: Boolean,
                            fresh: Boolean = false): TransitInit? {
        val now = nowMs()
        val existing = initiatedFor[hex]
        if (existing != null) {
            val tooOld = now - existing.timestamp >= InitRefreshMs || now < existing.createdAt
            val exhausted = synchronized(existing) { existing.nonces.size >= MaxNoncesPerInit }

            val stuck = stale && now - existing.createdAt >= staleInitMs()
            if (!tooOld && !exhausted && !stuck && !fresh) return existing
        }
        val kemPub = peerKemPub(peerHash) ?: return existing
        val init = newTransitInit(node, peerHash, kemPub)
        initiatedFor[hex] = init
        return init
    }

    /**
     * Encapsulates to the peer's KEM key and signs label, both hashes, the KEM key hash, the
     * timestamp and the ciphertext. The wire form omits the label, and the KEM shared secret stays
     * local in the returned record.
     */
    private fun newTransitInit(
        node: ChatNode,
        peerHash: ByteArray,
        kemPub: ByteArray
    ): TransitInit {
        val enc = CryptoManager.encapsulateFor(kemPub)
        val ciphertext = enc.ciphertext
        val kemSecret = enc.master
        val timestamp = nowMs()
        val kh = Hashes.id(kemPub)
        val sig = node.identity.sign(
            transitInitSigned(node.myUserHash, peerHash, kh, timestamp, ciphertext)
        )
        val wire = WireWriter()
            .bytes(node.myUserHash).bytes(peerHash).bytes(kh).uvarint(timestamp)
            .lenBytes(ciphertext).lenBytes(sig).toByteArray()
        return TransitInit(peerHash, ciphertext, kemSecret, timestamp, wire, nowMs())
    }

    /**
     * Responder side of the handshake. It checks shape, addressing, ordering, age and signature,
     * decapsulates with the matching KEM private key, then installs a key built from the secret
     * and a new nonce. Every failure returns without reply, and only a future timestamp or a bad
     * signature is logged.
     */
    private fun onTransitInit(peerId: String, payload: ByteArray) {
        val node = this.node ?: return

        // Three 32-byte hashes alone take 96 bytes, so anything that short cannot hold a timestamp
        // and the two length-prefixed fields.
        if (payload.size <= 96 || payload.size > MaxTransitInitPayload) return

        val sender: ByteArray; val target: ByteArray; val kh: ByteArray
        val timestamp: Long; val ciphertext: ByteArray; val sig: ByteArray
        try {
            val r = WireReader(payload)
            sender = r.bytes(32); target = r.bytes(32); kh = r.bytes(32)
            timestamp = r.uvarint(); ciphertext = r.lenBytes(); sig = r.lenBytes()
            if (r.remaining != 0) return

            // Ciphertext and signature must have exactly these lengths; any other size is dropped
            // before any crypto runs.
            if (ciphertext.size != 1120 || sig.size != 96)
                return
        } catch (e: Exception) { return }
        if (!target.contentEquals(node.myUserHash)) return
        if (sender.contentEquals(node.myUserHash)) return
        val hex = sender.hex()
        // Only a sender with a lower hash may offer, matching keyPeer, so both sides never offer
        // to each other at once.
        if (compareHashes(sender, node.myUserHash) >= 0) return
        val now = nowMs()

        // Up to 10 minutes of clock skew into the future is tolerated; older than SeenInitMs (24
        // hours) is ignored silently.
        if (timestamp > now + TransitInitSkewMs) {
            logDropOnce("init:$peerId", "TRANSIT_INIT from the future"); return
        }
        if (timestamp < now - SeenInitMs) return

        val id = Hashes.id(payload).hex()
        // A duplicate refreshes the address binding and, if it is the offer already accepted,
        // resends the same accept so a lost accept is recovered.
        if (seenInits.containsKey(id)) {
            if (bindPeerId(peerId, sender)) rememberPeerId(hex, peerId)

            accepted[hex]?.let { if (it.capsule == id) resendAccept(hex, peerId) }
            return
        }

        val newestTaken = acceptedInitTs[hex]
        // Refuses offers more than 20 minutes older than the newest one taken from this sender, so
        // an old captured offer cannot roll the key back.
        if (newestTaken != null && timestamp < newestTaken - 1_200_000L) return

        val uov = node.uovPubOf(sender)
        // Signature key not known yet: keep the offer for retryUnverifiedInits instead of failing
        // it.
        if (uov == null) {
            keepUnverified(node, hex, sender, peerId, payload)
            return
        }

        val signed = transitInitSigned(sender, target, kh, timestamp, ciphertext)
        if (!KeyCodec.uovVerify(uov, signed, sig)) {
            logDropOnce("initsig:$peerId", "TRANSIT_INIT with a bad signature claiming ${short6(sender)}")
            return
        }

        val kemSecret = try {
            // kh names which of our KEM keys was used; if none matches, the error is caught and
            // the offer dropped.
            val priv = node.kemPrivateFor(kh) ?: error("not one of our KEM keys")
            CryptoManager.decapsulate(ciphertext, priv)
        } catch (e: Exception) { return }
        val responderNonce = NetRandom.bytes(TransitNonceLength)
        // A new nonce per accept means the same offer accepted twice still gives a different key.
        val key = deriveTransitKey(kemSecret, responderNonce)

        val rekey: Boolean
        val stamped: Long
        synchronized(keyLock) {

            // Checked again under the lock, since two threads can pass the first seenInits check
            // with the same offer.
            if (seenInits.putIfAbsent(id, nowMs()) != null) {
                if (bindPeerId(peerId, sender)) rememberPeerId(hex, peerId)
                val taken = accepted[hex]
                if (taken != null && taken.capsule == id) resendAccept(hex, peerId)
                return
            }

            synchronized(unverifiedInits) { unverifiedInits.remove(hex) }

            // The persisted timestamp never goes backwards, even if an older offer within the
            // 20-minute slack is taken.
            stamped = maxOf(timestamp, acceptedInitTs[hex] ?: 0L)
            acceptedInitTs[hex] = stamped
            rekey = transitKeys.containsKey(hex)
            peerHashes[peerId] = sender
            rememberPeerId(hex, peerId)
            transitKeys[hex] = key
            // Every key install comes with a new send counter and a new replay window, so no old
            // sequence state carries over.
            resetSealState(hex, key)
            confirmed[hex] = true
            // The first authenticated frame under this key will force a greeting in
            // onAuthenticated.
            needsGreet[hex] = true
            accepted[hex] = Accepted(id, responderNonce, timestamp, key)

            // Clears the resend throttle so that the accept sent below goes out at once.
            ackSentAt.remove(hex)
        }

        persistAcceptedInit(sender, stamped)

        // Past 4096 entries, only those older than SeenInitMs are trimmed, so the map can stay
        // larger when all entries are recent.
        if (seenInits.size > 4096)
            seenInits.entries.filter { nowMs() - it.value > SeenInitMs }
                .map { it.key }.forEach { seenInits.remove(it) }
        pendingPeers.remove(peerId)
        log("[Net] transit ${if (rekey) "re-keyed" else "accepted"} from ${short6(sender)} at $peerId")

        resendAccept(hex, peerId)
    }

    /**
     * Sends our hash, the responder nonce and a sealed frame holding the acknowledge type and the
     * offer's timestamp. The initiator needs the nonce to derive the key, and the sealed tick
     * proves this side holds it. It is sent at most once every 2 s per identity.
     */
    private fun resendAccept(hex: String, peerId: String) {
        val node = this.node ?: return
        val a = accepted[hex] ?: return
        val now = nowMs()
        ackSentAt[hex]?.let { if (now - it in 0 until 2_000L) return }
        val tick = byteArrayOf(MsgTransitAck) + Params.leLong(a.timestamp)
        val frame = seal(hex, a.key, tick) ?: return
        ackSentAt[hex] = now
        sendRendezvousTo(peerId, MsgTransitAccept,
            node.myUserHash + a.nonce + frame)
        lastSealedTx[hex] = now
    }

    /**
     * Initiator side: the responder hash selects our outstanding offer, and the nonce selects or
     * derives the key.
     */
    private fun onTransitAccept(peerId: String, payload: ByteArray) {
        val head = 32 + TransitNonceLength
        // Payload is the 32-byte responder hash, the 16-byte nonce and a sealed frame; with those
        // sizes the total must be 70 to 112 bytes.
        if (this.node == null || payload.size < head + 1 + 4 + 1 + 16 || payload.size > head + 64) return

        if (payload[head] != MsgSealed) return
        val responder = payload.copyOfRange(0, 32)
        val nonce = payload.copyOfRange(32, head)
        val frame = payload.copyOfRange(head, payload.size)
        val hex = responder.hex()
        val entry = initiatedFor[hex] ?: return
        val nonceHex = nonce.hex()
        val isCurrent: Boolean = synchronized(entry) {
            val cur = entry.currentNonce == nonceHex
            // A nonce taken earlier that is no longer current is a stale accept and is dropped
            // before any decryption.
            if (!cur && nonceHex in entry.nonces) {
                Traffic.count("rx:stale-accept-dropped", payload.size)
                return
            }
            cur
        }
        val key = if (isCurrent) transitKeys[hex]
                  else deriveTransitKey(entry.key, nonce)
        if (key == null) return

        val me = this.node?.myUserHash ?: ByteArray(0)
        val opened = openFrame(key, direction(responder, me), frame)
        // The acknowledgement must be exactly the type byte plus the eight-byte little-endian
        // timestamp of our own offer; anything else shows the accept belongs to another offer.
        if (opened == null || opened.third.size != 9 || opened.third[0] != MsgTransitAck ||
            leLong(opened.third, 1) != entry.timestamp) {
            logDropOnce("accept:$peerId", "TRANSIT_ACCEPT that does not open under our INIT")
            return
        }

        if (!isCurrent) {
            val rekey: Boolean
            synchronized(keyLock) {
                synchronized(entry) {
                    // Rechecked under both locks: another thread may have taken this nonce, or the
                    // offer may have been replaced since the first look.
                    if (nonceHex in entry.nonces || initiatedFor[hex] !== entry) return
                    entry.nonces.add(nonceHex)
                    entry.currentNonce = nonceHex
                }
                rekey = transitKeys.containsKey(hex)
                transitKeys[hex] = key
                resetSealState(hex, key)
                confirmed[hex] = true
                needsGreet[hex] = true
            }
            log("[Net] transit ${if (rekey) "re-keyed" else "accepted"} by ${short6(responder)} at $peerId")
        }

        // The acknowledgement also counts against the replay window, so a replayed accept under
        // the current nonce is refused here.
        if (!admit(hex, key, opened.first, opened.second, frame.size, peerId)) return
        peerHashes[peerId] = responder
        pendingPeers.remove(peerId)
        onAuthenticated(peerId, responder)
    }

    /**
     * capsule is the payload hash of the accepted offer, compared with seenInits ids to recognise
     * repeats.
     */
    private class Accepted(
        val capsule: String,
        val nonce: ByteArray,
        val timestamp: Long,
        val key: ByteArray
    )

    private class TransitInit(
        val peerHash: ByteArray,
        val ciphertext: ByteArray,
        val key: ByteArray,
        val timestamp: Long,
        val wire: ByteArray,
        val createdAt: Long
    ) {
        /**
         * Responder nonces taken under this offer; guarded by synchronising on the record, and
         * once MaxNoncesPerInit are held currentInit makes a new offer.
         */
        val nonces = java.util.HashSet<String>()
        var currentNonce: String? = null
    }

    private class Unverified(val peerId: String, val payload: ByteArray, val at: Long)

    private class InboxItem(val peerId: String, val type: Byte, val payload: ByteArray)

    /**
     * Keeps at most MaxUnverifiedInits offers, one per sender, and only from senders already in
     * the User table. When full, the oldest by arrival goes first.
     */
    private fun keepUnverified(node: ChatNode, hex: String, sender: ByteArray,
                               peerId: String, payload: ByteArray) {

        val known = node.read { db ->
            db.queryFirst("SELECT 1 FROM User WHERE PublicKeyHash = ?", arrayOf(sender)) { _ -> true } == true
        }
        if (!known) return
        synchronized(unverifiedInits) {

            if (!unverifiedInits.containsKey(hex) && unverifiedInits.size >= MaxUnverifiedInits) {
                val oldest = unverifiedInits.minByOrNull { it.value.at }?.key
                if (oldest != null) unverifiedInits.remove(oldest)
            }
            unverifiedInits[hex] = Unverified(peerId, payload, nowMs())
        }
    }

    /**
     * Drops entries older than UnverifiedInitMs or stamped in the future, then re-runs
     * onTransitInit for senders whose signing key has since arrived. The re-runs happen outside
     * the map lock.
     */
    private fun retryUnverifiedInits(node: ChatNode) {
        val due = ArrayList<Unverified>()
        val kept: List<Pair<String, Unverified>>
        synchronized(unverifiedInits) {

            val now = nowMs()
            unverifiedInits.entries.removeAll { now - it.value.at > UnverifiedInitMs ||
                now < it.value.at }
            kept = unverifiedInits.entries.map { it.key to it.value }
        }
        for ((hex, u) in kept) {
            if (node.uovPubOf(ByteUtil.fromHex(hex)) != null) {
                synchronized(unverifiedInits) { unverifiedInits.remove(hex) }
                due.add(u)
            }
        }
        for (u in due) onTransitInit(u.peerId, u.payload)
    }

    val unverifiedInitCount: Int get() = synchronized(unverifiedInits) { unverifiedInits.size }

    @Volatile private var acceptedLoaded = false

    /**
     * Runs once per process. The flag is set before reading, so a failed read is logged and not
     * retried.
     */
    private fun loadAcceptedInits() {
        val db = udp?.endpoints?.database ?: return
        if (acceptedLoaded) return
        acceptedLoaded = true
        try {
            db.exec("CREATE TABLE IF NOT EXISTS TransitInitAccepted (" +
                "Sender BLOB PRIMARY KEY NOT NULL, Timestamp INTEGER NOT NULL)")
            db.queryEach("SELECT Sender, Timestamp FROM TransitInitAccepted", emptyArray()) { r ->
                val s = r.blobOrNull("Sender") ?: return@queryEach
                if (s.size == 32) acceptedInitTs[s.hex()] = r.longOf("Timestamp")
            }
        } catch (e: Exception) { log("[Net] could not read TransitInitAccepted: ${messageOf(e)}") }
    }

    /**
     * Keeps only the 4096 senders with the newest timestamps; write failures are logged and the
     * in-memory value still holds.
     */
    private fun persistAcceptedInit(sender: ByteArray, timestamp: Long) {
        val db = udp?.endpoints?.database ?: return
        try {
            db.exec("INSERT OR REPLACE INTO TransitInitAccepted (Sender, Timestamp) VALUES (?,?)",
                sender, timestamp)
            db.exec("DELETE FROM TransitInitAccepted WHERE Sender NOT IN " +
                "(SELECT Sender FROM TransitInitAccepted ORDER BY Timestamp DESC LIMIT 4096)")
        } catch (e: Exception) { log("[Net] could not write TransitInitAccepted: ${messageOf(e)}") }
    }

    /**
     * Asks only for identities that exist as a User row but lack a signing or KEM key, at most
     * once every KeyReqIntervalMs per identity.
     */
    private fun requestKeysIfMissing(node: ChatNode, peerId: String, peerHash: ByteArray, hex: String) {
        val missing = node.read { db ->
            val known = db.queryFirst("SELECT 1 FROM User WHERE PublicKeyHash = ?",
                arrayOf(peerHash)) { _ -> true } == true
            known && (node.keys.uovOf(peerHash) == null || node.keys.kemOf(peerHash) == null)
        }
        if (!missing) return
        val now = nowMs()
        val last = keyRequested[hex]
        if (last != null && now - last < KeyReqIntervalMs) return
        keyRequested[hex] = now
        log("[Net] asking ${short6(peerHash)} for its public keys")
        sendRendezvousTo(peerId, MsgKeyReq, node.myUserHash + peerHash)
    }

    /**
     * Two-step exchange: a 64-byte request (requester and target hashes) earns a cookie; an
     * 80-byte request carrying that 16-byte cookie earns our two public-key blobs.
     */
    private fun onKeyRequest(peerId: String, payload: ByteArray) {
        val node = this.node ?: return

        if (payload.size !in listOf(64, 80)) return
        val requester = payload.copyOfRange(0, 32)
        val target = payload.copyOfRange(32, 64)

        if (!target.contentEquals(node.myUserHash)) return
        if (requester.contentEquals(node.myUserHash)) return
        val now = nowMs()

        // A bare request only earns a cookie; the keys go out once the request comes back with it.
        if (payload.size == 64) { sendKeyCookie(peerId, node, now); return }

        if (!keyCookieValid(peerId, payload.copyOfRange(64, payload.size), now)) {
            logDropOnce("keycookie:$peerId",
                "public-key request with a wrong or old cookie - ignored")
            return
        }

        // Keys are answered only to requesters already in our User table.
        val known = node.read { db ->
            db.queryFirst("SELECT 1 FROM User WHERE PublicKeyHash = ?",
                arrayOf(requester)) { _ -> true } == true
        }
        if (!known) return

        val ru = "u:" + requester.hex()
        val ra = "a:$peerId"
        synchronized(keyAnswerTimes) {
            val lastA = keyAnswered[ra]
            val lastU = keyAnswered[ru]
            // At most one answer per address and one per requester identity each
            // KeyReplyPerPeerMs, and KeyRepliesPerMinute answers overall in any sliding minute.
            if ((lastA != null && now - lastA < KeyReplyPerPeerMs) ||
                (lastU != null && now - lastU < KeyReplyPerPeerMs)) return
            while (keyAnswerTimes.isNotEmpty() &&
                   now - keyAnswerTimes.peekFirst()!! > 60_000L)
                keyAnswerTimes.pollFirst()
            if (keyAnswerTimes.size >= KeyRepliesPerMinute) {
                logDropOnce("keyreq", "public-key requests over the rate limit - ignoring")
                return
            }
            keyAnswerTimes.addLast(now)

            keyAnswered[ru] = now
            keyAnswered[ra] = now

            // Entries older than a minute are removed on each answer; since both limits are one
            // minute, nothing that still limits is lost.
            keyAnswered.entries.filter { now - it.value > 60_000L }
                .map { it.key }.forEach { keyAnswered.remove(it) }
        }
        log("[Net] sending our public keys to ${short6(requester)} at $peerId")
        sendRendezvousTo(peerId, MsgKeyBlob, node.identity.uovPub)
        sendRendezvousTo(peerId, MsgKeyBlob, node.identity.kemPub)
    }

    /**
     * Derived from the process secret, the address and the minute bucket, so a cookie is valid
     * only for the address it was sent to.
     */
    private fun keyCookie(peerId: String, minute: Long): ByteArray =
        Hashes.kdf(cookieSecret + peerId.toByteArray(Charsets.UTF_8) + Params.leLong(minute),
            KeyCookieLabel, KeyCookieLength)

    // Accepts the current and the previous minute; both are always compared, in constant time.
    private fun keyCookieValid(peerId: String, cookie: ByteArray, now: Long): Boolean {
        // Example: at now = 125,000 ms the bucket is 2, so cookies for buckets 2 and 1 pass; one
        // from bucket 0 fails. Negative clock values count as bucket 0.
        val m = maxOf(0L, now) / KeyCookieBucketMs
        var valid = false
        for (minute in longArrayOf(m, m - 1)) {
            valid = valid or MessageDigest.isEqual(keyCookie(peerId, minute), cookie)
        }
        return valid
    }

    private fun sendKeyCookie(peerId: String, node: ChatNode, now: Long) {
        val last = cookieSentAt[peerId]
        // One cookie per address every KeyCookiePerAddressMs. When 4096 addresses are tracked,
        // expired ones are pruned first; if still full, no cookie is sent.
        if (last != null && now - last in 0 until KeyCookiePerAddressMs) return
        if (cookieSentAt.size >= 4096) {
            cookieSentAt.entries.filter { now - it.value !in 0 until KeyCookiePerAddressMs }
                .map { it.key }.forEach { cookieSentAt.remove(it) }
            if (cookieSentAt.size >= 4096) return
        }
        cookieSentAt[peerId] = now
        sendRendezvousTo(peerId, MsgKeyCookie,
            node.myUserHash + keyCookie(peerId, maxOf(0L, now) / KeyCookieBucketMs))
    }

    /**
     * Payload is the responder's 32-byte hash and a 16-byte cookie. It is acted on only if we
     * asked that identity within 30 s, the address is bound to it, and no cookie from it was used
     * in the last 10 s.
     */
    private fun onKeyCookie(peerId: String, payload: ByteArray) {
        val node = this.node ?: return
        if (payload.size != 48) return
        val responder = payload.copyOfRange(0, 32)
        val hex = responder.hex()
        val now = nowMs()

        val asked = keyRequested[hex]
        if (asked == null || now - asked !in 0..30_000L) return
        val bound = peerHashes[peerId]
        if (bound == null || !bound.contentEquals(responder)) return
        cookieUsedAt[hex]?.let { if (now - it in 0..9_999L) return }
        cookieUsedAt[hex] = now
        sendRendezvousTo(peerId, MsgKeyReq,
            node.myUserHash + responder + payload.copyOfRange(32, payload.size))
    }

    /**
     * Opens a window of PushWindowMs during which the subject's keys go to every usable keyed peer
     * once. It clears earlier push marks so a repeat call pushes again.
     */
    fun pushKeys(userHash: ByteArray) {
        val h = userHash.hex()
        pushWindow[h] = userHash to (nowMs() + PushWindowMs)
        pushedTo.keys.filter { it.startsWith("$h>") }.forEach { pushedTo.remove(it) }
        pushPending()
    }

    private fun pushPending() {
        val node = this.node ?: return
        if (pushWindow.isEmpty()) return
        val now = nowMs()
        for ((subjectHex, entry) in pushWindow.entries.toList()) {
            val (hash, deadline) = entry
            if (now > deadline) {
                pushWindow.remove(subjectHex)
                pushedTo.keys.filter { it.startsWith("$subjectHex>") }
                    .forEach { pushedTo.remove(it) }
                continue
            }

            // putIfAbsent both filters and marks, so concurrent runs never push the same subject
            // to the same target twice.
            val targets = transitKeys.keys.filter { usable(it) }
                .filter { it != subjectHex }
                .filter { pushedTo.putIfAbsent("$subjectHex>$it", true) == null }
            if (targets.isEmpty()) continue
            val (uovPub, kemPub) = node.read { _ -> node.keys.uovOf(hash) to node.keys.kemOf(hash) }
            for (targetHex in targets) {
                val target = routeTargets(targetHex, null).firstOrNull()
                // With no route, the mark is removed so the next pushPending can try again within
                // the window.
                if (target == null) { pushedTo.remove("$subjectHex>$targetHex"); continue }
                log("[Net] pushing ${short6(hash)}'s public keys to ${targetHex.substring(0, 12)}")
                for (blob in listOf(uovPub, kemPub)) {
                    if (blob != null) sendRendezvousTo(target, MsgKeyBlob, blob)
                }
            }
        }
    }

    /**
     * Accepts any blob whose length maps to a known key kind; whether it is installed, and how, is
     * up to putFromNetwork, which is told whether the sender address is trusted.
     */
    private fun onKeyBlob(peerId: String, bytes: ByteArray) {
        val node = this.node ?: return
        if (KeyStore.kindOfLength(bytes.size) == 0) return
        val id = Hashes.id(bytes)
        val fromSource = trustedSource(peerId)

        val installed = node.read { _ -> node.keys.putFromNetwork(id, bytes, fromSource) }
        if (installed == true) {
            log("[Keys] received key blob ${short6(id)} directly from its owner")
            node.onKeysArrived()
        }
    }

    private fun peerKemPub(peerHash: ByteArray): ByteArray? {
        val node = this.node ?: return null
        return node.read { _ -> node.keys.kemOf(peerHash) }
    }

    /**
     * Prepends the type byte once, then seals a separate copy for each usable keyed identity over
     * its route targets. DAG packets also go over LoRa when maySendOverLoRa agrees.
     */
    override fun broadcastTyped(type: Byte, packet: ByteArray) {
        val plain = ByteArray(1 + packet.size).also { plain ->
            plain[0] = type
            packet.copyInto(plain, 1)
        }

        if (transitKeys.isEmpty()) logDropOnce("broadcast", "no keyed peers yet (broadcasts are dropped until transit forms)")

        for ((userHashHex, key) in transitKeys.entries.toList()) {

            // Keyed but not usable identities are skipped, so broadcasts only reach confirmed,
            // recently heard links.
            if (!usable(userHashHex)) continue
            val targets = routeTargets(userHashHex, null)
            if (targets.isEmpty()) {

                logDropOnce(userHashHex.substring(0, 12), "keyed but no route")
                continue
            }
            sendSealed(userHashHex, key, plain, targets,
                "msg:" + Traffic.typeName(type, packet))
        }

        val lora = loRa
        if (type == MsgDag && lora != null && lora.isOpen && maySendOverLoRa(packet))

            lora.sendFramed(type, packet)
    }

    /**
     * Sends to the identity bound to peerId over its routes, with that address as a fallback
     * target; an unbound or unkeyed address is dropped and logged.
     */
    override fun sendTo(peerId: String, type: Byte, packet: ByteArray) {
        val key = keyForPeerId(peerId)
        if (key == null) { logDropOnce(peerId, "no transit key for that identity (unkeyed neighbour?)"); return }
        val plain = ByteArray(1 + packet.size).also { plain ->
            plain[0] = type
            packet.copyInto(plain, 1)
        }
        val destHex = peerHashes[peerId]?.hex() ?: return
        sendSealed(destHex, key, plain, routeTargets(destHex, peerId),
            "msg:" + Traffic.typeName(type, packet))
    }

    /**
     * Called on every key install. The new counter picks a random epoch and the new window takes
     * its epoch from the first frame it accepts.
     */
    private fun resetSealState(userHashHex: String, key: ByteArray) {
        sendCounters[userHashHex] = SendCounter(key)
        replayWindows[userHashHex] = ReplayWindow(key)
    }

    /**
     * Tied to one key by reference. epoch is random for each counter and seq starts at 0, so the
     * first frame carries 1.
     */
    private class SendCounter(val key: ByteArray) {
        val epoch = leInt(NetRandom.bytes(4), 0)
        val seq = AtomicLong(0)
    }

    /**
     * Sliding window over the last 64 sequence numbers of one epoch; bit n of seen means highest
     * minus n arrived. Example: highest 10, seen 1; 12 arrives, seen becomes 0b101 and highest 12;
     * 11 sets bit 1 and passes; 11 again, or anything 64 or more below 12, is refused.
     */
    class ReplayWindow(val key: ByteArray? = null) {
        var epoch = 0
        var highest = -1L
        var seen = 0L
        fun check(otherEpoch: Int, otherSeq: Long): Boolean {
            // The first frame fixes the epoch; after that, frames from any other epoch are
            // refused.
            if (highest < 0) { epoch = otherEpoch; highest = otherSeq; seen = 1; return true }
            if (otherEpoch != epoch) return false
            if (otherSeq > highest) {
                val shift = otherSeq - highest
                // A jump of 64 or more leaves only the new number marked.
                seen = if (shift < 64) (seen shl shift.toInt()) or 1L else 1L
                highest = otherSeq
                return true
            }
            val back = highest - otherSeq
            if (back >= 64 || (seen and (1L shl back.toInt())) != 0L) return false
            seen = seen or (1L shl back.toInt())
            return true
        }
    }

    /**
     * The counter must belong to the same key object, compared by reference; after a reinstall a
     * leftover counter makes this return null instead of sealing.
     */
    private fun seal(userHashHex: String, key: ByteArray, plain: ByteArray): ByteArray? {
        val me = node?.myUserHash ?: ByteArray(0)
        val to = ByteUtil.fromHex(userHashHex)
        val counter = sendCounters.computeIfAbsent(userHashHex) { SendCounter(key) }
        if (counter.key !== key) return null
        val seq = counter.seq.incrementAndGet()
        return sealFrame(key, direction(me, to), counter.epoch, seq, plain)
    }

    // null: the frame did not open; empty: it opened but was rejected by the replay window.
    private fun openSealed(fromHex: String, from: ByteArray, key: ByteArray,
                           frame: ByteArray, peerId: String): ByteArray? {
        val me = node?.myUserHash ?: ByteArray(0)
        // The direction byte is computed as sender to recipient, matching what the sender used
        // when sealing.
        val opened = openFrame(key, direction(from, me), frame) ?: return null
        val (epoch, seq, plain) = opened
        return if (admit(fromHex, key, epoch, seq, frame.size, peerId)) plain else ByteArray(0)
    }

    /**
     * Replay check shared by sealed frames and accepts. The window must belong to the same key
     * object, so frames opened under a replaced key are dropped. A refusal caused by a new epoch
     * starts onOutOfStep outside the window lock.
     */
    private fun admit(fromHex: String, key: ByteArray, epoch: Int, seq: Long,
                      frameSize: Int, peerId: String): Boolean {
        val window = replayWindows.computeIfAbsent(fromHex) { ReplayWindow(key) }
        val wasOtherEpoch: Boolean
        synchronized(window) {
            if (window.key !== key) {
                Traffic.count("rx:stale-key-dropped", frameSize)
                return false
            }
            wasOtherEpoch = window.highest >= 0 && epoch != window.epoch
            if (window.check(epoch, seq)) return true
            Traffic.count("rx:replay-dropped", frameSize)
        }
        if (wasOtherEpoch) onOutOfStep(fromHex, peerId)
        return false
    }

    /**
     * Reacts at most every OutOfStepEveryMs per identity. The lower hash sends a fresh offer to
     * the address; the higher hash forgets the accepted offer's id, so a resent offer is processed
     * anew, and asks the peer to offer again.
     */
    private fun onOutOfStep(hex: String, peerId: String) {
        val node = this.node ?: return
        val now = nowMs()
        val last = outOfStepAt[hex]
        if (last != null && now - last in 0 until OutOfStepEveryMs) return
        outOfStepAt[hex] = now
        val peerHash = ByteUtil.fromHex(hex)

        if (compareHashes(node.myUserHash, peerHash) < 0) {
            val init = currentInit(node, hex, peerHash, false, true)
            if (init == null) return
            log("[Net] frames from ${short6(peerHash)} are out of step with our transit key; offering a fresh one")
            sendInit(hex, init, alsoTo = peerId)
            return
        }
        accepted[hex]?.let { seenInits.remove(it.capsule) }
        log("[Net] frames from ${short6(peerHash)} are out of step with our transit key; asking it to offer its key again")
        val u = udp
        if (u != null) u.sendKeyNudge(peerId)
        else outboxForTests?.invoke(peerId, byteArrayOf(MsgHello) + node.myUserHash + byteArrayOf(2))
    }

    /**
     * Nudge from a peer: if we hold an outstanding offer to it, re-send it at most every 5 s; if
     * we accepted one, resend the accept; if confirmed and the route is fresh, greet.
     */
    private fun onKeyNudge(peerId: String, peerHash: ByteArray) {
        val node = this.node ?: return
        val hex = peerHash.hex()

        val last = nudgedAt[hex]
        if (initiatedFor.containsKey(hex) && (last == null || nowMs() - last !in 0..5_000L)) {
            nudgedAt[hex] = nowMs()
            currentInit(node, hex, peerHash, false)?.let { sendInit(hex, it, alsoTo = null) }
        }

        resendAccept(hex, peerId)

        if (confirmed.containsKey(hex) && routes.isFresh(hex, peerId, nowMs(), 1_800_000L)) {

            greet(hex, peerId, force = false)
        }
    }

    private fun transmit(peerId: String, bytes: ByteArray) {
        val u = udp
        if (u != null) u.sendTo(peerId, bytes) else outboxForTests?.invoke(peerId, bytes)
    }

    /**
     * Replaces only the send counter, giving a new epoch the peer has not seen, which makes the
     * peer's window refuse our frames.
     */
    fun putOutOfStepForTests(peerHash: ByteArray) {
        val hex = peerHash.hex()
        synchronized(keyLock) {
            val key = transitKeys[hex] ?: return
            sendCounters[hex] = SendCounter(key)
        }
    }

    /**
     * Installs a random key on this side alone, so the two ends hold different keys.
     */
    fun scrambleKeyForTests(peerHash: ByteArray) {
        val hex = peerHash.hex()
        synchronized(keyLock) {
            val fresh = NetRandom.bytes(32)
            transitKeys[hex] = fresh
            resetSealState(hex, fresh)
        }
    }

    /**
     * Sends in the clear with only the type byte in front; used for handshake, key-fetch and
     * rendezvous frames.
     */
    override fun sendRendezvousTo(peerId: String, type: Byte, packet: ByteArray) {
        val plain = ByteArray(1 + packet.size).also { b -> b[0] = type; packet.copyInto(b, 1) }
        Traffic.count("msg:" + Traffic.typeName(type), plain.size)
        transmit(peerId, plain)
    }

    override fun broadcastRendezvous(type: Byte, packet: ByteArray) {
        val plain = ByteArray(1 + packet.size).also { b -> b[0] = type; packet.copyInto(b, 1) }
        Traffic.count("msg:" + Traffic.typeName(type), plain.size)
        udp?.broadcastUnencrypted(plain)
    }

    /**
     * Periodic driver. With a node attached: retry pending addresses, re-offer to unusable
     * identities, replay unverified offers, push keys, send keepalives. Then UDP upkeep, hellos,
     * PEX, STUN, saving endpoints, recall and expiry.
     */
    override fun onSyncTick() {
        val node = this.node
        if (node != null) {
            retryPending(node)
            for ((h, init) in initiatedFor.entries.toList()) {
                if (!usable(h)) {

                    // A live hello from an identity that still is not usable lets currentInit
                    // replace an offer stuck for longer than staleInitMs.
                    val heldLinkAlive = helloAt[h]?.let {
                        nowMs() - it < livenessMs()
                    } == true
                    currentInit(node, h, init.peerHash, heldLinkAlive)
                        ?.let { sendInit(h, it, alsoTo = null) }
                }
            }
            retryUnverifiedInits(node)
            pushPending()
            sendKeepalives()
        }
        udp?.tick()

        udp?.peerCountHint = transitKeys.size
        val profile = LinkProfile.current
        // Hellos go out at the unkeyed rate while no link is usable; the 500 ms slack lets a tick
        // that lands slightly early still send.
        val helloInterval = if (peerCount == 0) profile.helloUnkeyedMs else profile.helloKeyedMs
        if (nowMs() - lastHello >= helloInterval - 500) {
            lastHello = nowMs(); udp?.sendHello()
        }

        if (profile.pexEveryMs > 0L && nowMs() - lastPex >= profile.pexEveryMs - 500) {
            lastPex = nowMs()
            // PEX data goes out as a sealed broadcast, so only keyed peers get it.
            udp?.generatePexPayload()?.let { broadcastTyped(MsgPex, it) }
        }
        udp?.stunTick(
            profile.stunOnDemand,
            profile.stunOnDemand && hasUnreachedInternetPeers()
        )
        udp?.endpoints?.save()
        recallTick()
        expireRoutes()
    }

    /**
     * All recall state changes under recallGate. Expected tags are rebuilt when the hour changes
     * or a minute has passed; a network change clears probe history; a round runs only when
     * RecallPolicy says one is due.
     */
    private fun recallTick() {
        val u = udp ?: return
        val n = node ?: return
        val now = nowMs()
        val hour = RecallTag.hour(now)

        synchronized(recallGate) {
            if (hour != recallTagsHour || now - recallTagsAt !in 0..59_999L) {
                recallTagsHour = hour
                recallTagsAt = now

                val keys = n.recallKeys(32).flatMap { RecallTag.receiverKeys(it.keys) }
                u.recallResponder.setExpected(RecallTag.expected(n.myUserHash, keys, now))
            }
            u.recallMemory.save(now)

            val changed = u.networkChanges
            if (changed != recallNetworkChanges) {
                recallNetworkChanges = changed

                recallProbed.clear()
                lastRecallRound = -1L
            }
            val profile = LinkProfile.current
            // The first tick only records the profile; after that, any profile change counts as a
            // cost change for roundDue.
            val costChanged = recallProfile != null && profile != recallProfile
            recallProfile = profile
            if (RecallPolicy.pausedForTests ||
                !RecallPolicy.roundDue(now, lastRecallRound, profile.recallRoundMs, costChanged)) return
            lastRecallRound = now
            sendRecallProbes(u, n, now, hour)
        }
    }

    /**
     * Picks remembered identities that are not usable, were last authenticated at least
     * unreachedAfter ago, and have an address not probed within probeInterval. RecallPolicy.plan
     * picks the probes, and each one gets tags from the shared network's keys for that identity.
     */
    private fun sendRecallProbes(
        u: UdpMeshTransport, n: ChatNode, now: Long, hour: Long
    ) {
        val interval = RecallPolicy.probeInterval
        val unreached = RecallPolicy.unreachedAfter

        // Keeps probe marks younger than the interval and send times within the last minute, which
        // plan uses as its recent count.
        recallProbed.entries.removeAll { now - it.value !in 0 until interval }
        while (recallSent.isNotEmpty() && now - recallSent.peekFirst()!! !in 0..59_999L)
            recallSent.pollFirst()

        val myHex = n.myUserHash.hex()
        // Our own addresses and subnets are gathered once, for the first member that is due.
        val own by lazy {
            EndpointRegistry.localAddresses().also { ips ->
                u.endpoints.publicV4Endpoint?.let { ips.add(it.address) }
            }
        }
        val subnets by lazy { RecallTargets.localSubnets() }
        val members = u.recallMemory.people().mapNotNull { (hash, entries) ->
            if (entries.isEmpty()) return@mapNotNull null
            val lastAuth = entries.maxOf { it.lastSeen }

            if (hash == myHex || usable(hash)) return@mapNotNull null

            if (now - lastAuth < unreached) return@mapNotNull null

            if (entries.all { RecallPolicy.probeKey(hash, it.peerId) in recallProbed })
                return@mapNotNull null

            val live = own
            val local = subnets
            val probeable = entries.map { it.peerId }.filter { id ->
                PexWire.parse(id)?.let { RecallTargets.worthProbing(it, live, local) } == true
            }
            if (probeable.isEmpty()) return@mapNotNull null
            RecallPolicy.Member(hash, lastAuth, false,
                sharedNetwork(n, hash, now) != null, probeable)
        }
        if (members.isEmpty()) return

        val lastAuthOf = members.associate { it.hashHex to it.lastAuthAt }
        for ((hash, id) in RecallPolicy.plan(
            now, members, recallProbed, recallSent.size, interval, unreached)) {
            // The probe is marked before the checks below, so an address that yields no network or
            // tags is still not retried until the interval passes.
            recallProbed[RecallPolicy.probeKey(hash, id)] = now
            val network = sharedNetwork(n, hash, now) ?: continue
            val endpoint = PexWire.parse(id) ?: continue
            val target = ByteUtil.fromHex(hash)
            val tags = RecallTag.senderKeys(network.keys, lastAuthOf.getValue(hash))
                .map { RecallTag.derive(it, target, hour) }

            if (tags.isEmpty()) continue
            u.sendRecallProbe(endpoint, tags)
            recallSent.addLast(now)
            log("[Net] recall probe to $id for ${short6(target)} (not reachable; remembered address)")
        }
    }

    /**
     * Caches the network shared with an identity, including none, for RecallSharedCacheMs; at 1024
     * entries the cache is cleared.
     */
    private fun sharedNetwork(n: ChatNode, hash: String, now: Long): ScopeKeys? {
        recallShared[hash]?.let { (at, keys) ->
            if (now - at in 0 until RecallSharedCacheMs) return keys
        }
        if (recallShared.size >= 1024) recallShared.clear()
        val keys = n.recallKeys(1, ByteUtil.fromHex(hash)).firstOrNull()
        recallShared[hash] = now to keys
        return keys
    }

    /**
     * Runs at most once a minute. It expires routes and forces a binding prune, then drops old
     * throttle entries and timing entries for identities with neither a key nor an outstanding
     * offer.
     */
    private fun expireRoutes() {
        val now = nowMs()
        if (now - lastExpiry < 60_000L) return
        lastExpiry = now
        routes.expire(now)

        // Clearing lastPrune lets pruneBindings run now, whatever its once-per-second limit.
        lastPrune = Long.MIN_VALUE / 2
        pruneBindings()
        nudgedAt.entries
            .filter { now - it.value !in 0..60_000L }
            .map { it.key }.forEach { nudgedAt.remove(it) }

        dropLogged.entries
            .filter { now - it.value !in 0..30_000L }
            .map { it.key }.forEach { dropLogged.remove(it) }
        for (map in listOf(greetedAt, initSentAt, ackSentAt, cookieUsedAt, keyRequested, cookieSentAt))
            map.entries.filter { now - it.value !in 0..60_000L }
                .map { it.key }.forEach { map.remove(it) }
        for (map in listOf(lastHeard, helloAt, lastSealedTx, lastSealed))
            map.keys.filter { !transitKeys.containsKey(it) && !initiatedFor.containsKey(it) }
                .forEach { map.remove(it) }
    }

    /**
     * At most once per second, drops address bindings and pending entries whose identity and
     * address pair the route table no longer lists.
     */
    private fun pruneBindings() {
        val now = nowMs()
        synchronized(pruneGate) {
            if (now - lastPrune in 0..999L) return
            lastPrune = now
        }

        val keep = HashSet<String>()
        for ((h, c) in routes.all()) for (p in c) keep.add("$h|$p")
        for ((peerId, h) in peerHashes.entries.toList()) {
            if ("${h.hex()}|$peerId" !in keep) {
                peerHashes.remove(peerId)
                pendingPeers.remove(peerId)
            }
        }
    }

    /**
     * Round-robin over pending addresses, PendingPerTick per tick. Example with 50 pending: the
     * first tick takes 0 to 31 and the cursor becomes 32; the next takes 32 to 49 and then 0 to
     * 13.
     */
    private fun retryPending(node: ChatNode) {
        val snapshot = pendingPeers.entries.map { it.key to it.value }
        if (snapshot.isEmpty()) return
        val start = pendingCursor % snapshot.size
        val count = minOf(PendingPerTick, snapshot.size)
        pendingCursor = start + count
        for (i in 0 until count) {
            val (peerId, peerHash) = snapshot[(start + i) % snapshot.size]
            val hex = peerHash.hex()

            val rebound = peerHashes[peerId]
            // Dropped if the address now maps to another identity or the identity got a key
            // meanwhile.
            if (rebound == null || !rebound.contentEquals(peerHash) || transitKeys.containsKey(hex)) {
                pendingPeers.remove(peerId)
                continue
            }
            keyPeer(node, peerId, peerHash, hex)
        }
    }

    private fun sendKeepalives() {
        val now = nowMs()
        // A keepalive goes only to the first route target of a usable identity with no sealed send
        // within a third of the liveness window.
        val idleAfter = livenessMs() / 3
        for ((h, key) in transitKeys.entries.toList()) {
            val last = lastSealedTx[h]
            if (!usable(h) || (last != null && now - last in 0 until idleAfter)) continue
            val targets = routeTargets(h, null)
            if (targets.isNotEmpty())
                sendSealed(h, key, byteArrayOf(MsgKeepalive), targets.take(1), "msg:keepalive")
        }
        for ((h, key) in transitKeys.entries.toList()) {
            if (!confirmed.containsKey(h)) continue
            // Confirmed identities also get one sealed keepalive to any route the table names as a
            // probe candidate.
            val stale = routes.probeCandidate(h, now, quietMs()) ?: continue
            sendSealed(h, key, byteArrayOf(MsgKeepalive), listOf(stale), "msg:keepalive-probe")
        }
    }

    /**
     * True if a keyed identity that is not usable has an internet-routable route, or a manual peer
     * resolves to internet addresses where no usable identity is bound; feeds on-demand STUN.
     */
    fun hasUnreachedInternetPeers(): Boolean {
        for ((h, c) in routes.all()) {
            if (!transitKeys.containsKey(h) || usable(h)) continue
            if (c.any { isInternetEndpoint(it) }) return true
        }
        val reg = udp?.endpoints ?: return false
        for (m in reg.manualPeers())
            if (m.resolved.any { isInternetAddress(it.address) } &&
                m.resolved.all { identityAt(it.address) == null }) return true
        return false
    }

    val udpTransport: UdpMeshTransport? get() = udp

    fun linkCostOf(peerHash: ByteArray): LinkCost {

        // A LoRa role is always the slowest class, whatever route exists.
        if (LinkProfile.current.role == TreeRole.LoRa) return LinkCost.SlowPrecious

        val target = routeTargets(peerHash.hex(), null).firstOrNull()
        // The first route target being on-link makes the link free; otherwise the metered setting
        // decides.
        if (target != null && udp != null && UdpMeshTransport.isOnLink(target)) return LinkCost.Free

        return if (ConnectionSettings.metered) LinkCost.Precious else LinkCost.Cheap
    }

    override fun broadcast(type: Byte, payload: ByteArray) = broadcastTyped(type, payload)

    override fun send(peerId: String, type: Byte, payload: ByteArray) = sendTo(peerId, type, payload)

    /**
     * One best address per usable keyed identity; identities without a route handle are left out.
     */
    override fun peers(): List<String> {
        val out = ArrayList<String>()
        for (h in transitKeys.keys) {
            if (!usable(h)) continue
            bestPeerId(h)?.let { out.add(it) }
        }
        return out
    }

    override fun peerHashOf(peerId: String): ByteArray? = peerHashes[peerId]

    /**
     * Rebinding an address to another identity is refused while the current identity's route there
     * is fresh within 30 minutes. New addresses past MaxBindings trigger a prune first and are
     * refused if still over.
     */
    private fun bindPeerId(peerId: String, peerHash: ByteArray): Boolean {
        val bound = peerHashes[peerId]
        if (bound != null) {
            if (bound.contentEquals(peerHash)) return true

            if (routes.isFresh(bound.hex(), peerId, nowMs(), 1_800_000L)) {
                logDropOnce("rebind:$peerId",
                    "a claim that $peerId is ${short6(peerHash)} while ${short6(bound)} " +
                    "authenticated there - ignored")
                return false
            }
        } else if (peerHashes.size >= MaxBindings) {
            pruneBindings()
            if (peerHashes.size >= MaxBindings) {
                logDropOnce("bindings", "too many addresses claimed at once - ignoring new ones")
                return false
            }
        }
        peerHashes[peerId] = peerHash
        return true
    }

    override fun addDirectPeers(endpoints: Iterable<String>) { udp?.addDirectPeers(endpoints) }

    fun localEndpoints(): List<String> = udp?.localEndpoints() ?: mutableListOf()

    fun publicEndpoints(): List<String> = udp?.publicEndpoints() ?: mutableListOf()

    val endpoints: EndpointRegistry? get() = udp?.endpoints

    /**
     * Matches bound addresses as "udp:ip:" or "udp:[ipv6]:" with the scope removed, ignoring case,
     * and returns the first usable identity found.
     */
    fun identityAt(address: InetAddress): ByteArray? {
        val prefix = if (address is Inet6Address)
            "udp:[${EndpointRegistry.stripScope(DotNetIp.format(address))}]:"
        else "udp:${DotNetIp.format(address)}:"
        for ((peerId, h) in peerHashes.entries.toList()) {
            if (peerId.startsWith(prefix, ignoreCase = true) && usable(h.hex())) return h
        }
        return null
    }

    val peerCount: Int get() = transitKeys.keys.count { usable(it) }

    class LinkState(
        val keyed: Boolean, val confirmed: Boolean, val usable: Boolean,
        val lastHeardMs: Long, val lastSealedMs: Long
    )

    /**
     * Same address match as identityAt, but reports the state of the bound identity heard most
     * recently, usable or not.
     */
    fun linkStateAt(address: InetAddress): LinkState? {
        val prefix = if (address is Inet6Address)
            "udp:[${EndpointRegistry.stripScope(DotNetIp.format(address))}]:"
        else "udp:${DotNetIp.format(address)}:"
        var best: LinkState? = null
        for ((peerId, h) in peerHashes.entries.toList()) {
            if (!peerId.startsWith(prefix, ignoreCase = true)) continue
            val hex = h.hex()
            val state = LinkState(
                keyed = transitKeys.containsKey(hex), confirmed = confirmed.containsKey(hex),
                usable = usable(hex), lastHeardMs = lastHeard[hex] ?: 0L,
                lastSealedMs = lastSealed[hex] ?: 0L
            )

            if (best == null || state.lastHeardMs > best.lastHeardMs) best = state
        }
        return best
    }

    fun diagnosticsNowMs(): Long = nowMs()

    companion object {
        // Values of the first byte of every logical frame; sealed frames carry one of the inner
        // values after decryption.
        const val MsgDag: Byte = 0
        const val MsgHello: Byte = 8
        const val MsgPex: Byte = 9
        const val MsgRzvReq: Byte = 13
        const val MsgRzvRep: Byte = 14
        const val MsgRzvAck: Byte = 15
        const val MsgTransitInit: Byte = 16
        const val MsgRzvCreq: Byte = 17
        const val MsgRzvCdata: Byte = 18
        const val MsgRzvKeys: Byte = 19
        const val MsgRzvDone: Byte = 20
        const val MsgSyncHave: Byte = 21
        const val MsgSyncWant: Byte = 22
        const val MsgSyncData: Byte = 23
        const val MsgSyncReceipt: Byte = 24
        const val MsgSyncReceipts: Byte = 25
        const val MsgRzvOffer: Byte = 26
        const val MsgRzvKex: Byte = 27
        const val MsgSyncTree: Byte = 28
        const val MsgSealed: Byte = 30
        const val MsgTransitAck: Byte = 31
        const val MsgKeyReq: Byte = 32
        const val MsgKeyBlob: Byte = 33
        const val MsgTransitAccept: Byte = 34
        const val MsgKeyCookie: Byte = 35
        const val MsgKeepalive: Byte = 36

        const val ClaimKeyEveryMs = 30_000L
        private const val GreetEveryMs = 5_000L
        // 24 hours: offers older than this are ignored and their seen ids may be trimmed.
        private const val SeenInitMs = 86_400_000L
        private const val UnverifiedInitMs = 60_000L
        // 12 hours between forced new offers to the same identity.
        private const val InitRefreshMs = 43_200_000L

        // 10 minutes of future clock skew allowed on an offer.
        private const val TransitInitSkewMs = 600_000L
        const val MaxTransitInitPayload = 1325
        const val TransitNonceLength = 16
        private const val TransitInitLabel = "brarator/transit-init/v5"
        const val TransitKeyLabel = "brarator/transit-key/v1"
        const val MaxPendingPeers = 256
        const val MaxUnverifiedInits = 64
        private const val MaxNoncesPerInit = 64

        private const val MaxBindings = 8192
        private const val MaxDropLogKeys = 4096

        private const val KeyReqIntervalMs = 10_000L

        private const val KeyReplyPerPeerMs = 60_000L

        private const val KeyRepliesPerMinute = 6

        private const val KeyCookieLabel = "brarator/key-cookie/v1"
        private const val KeyCookieBucketMs = 60_000L
        const val KeyCookieLength = 16
        private const val KeyCookiePerAddressMs = 5_000L

        private const val PendingPerTick = 32
        private const val OutOfStepEveryMs = 10_000L

        private const val PushWindowMs = 5 * 60_000L
        private const val RecallSharedCacheMs = 10 * 60_000L

        @JvmStatic
        fun deriveTransitKey(kemSecret: ByteArray, responderNonce: ByteArray): ByteArray =
            Hashes.kdf(kemSecret + responderNonce, TransitKeyLabel, 32)

        private fun isInternetEndpoint(peerId: String): Boolean {
            val ep = PexWire.parse(peerId) ?: return false
            return isInternetAddress(ep.address)
        }

        private fun isInternetAddress(address: InetAddress): Boolean =
            Stun.isPublicRoutableV4(address) || Stun.isGlobalV6(address)

        private fun livenessMs(): Long = LinkProfile.current.livenessMs

        // Quiet time for routes is the longer of the keyed hello interval and the receipt
        // interval.
        private fun quietMs(): Long {
            val profile = LinkProfile.current
            return maxOf(profile.helloKeyedMs, profile.receiptEveryMs)
        }

        private fun lowBandwidth(): Boolean = LinkProfile.current.name == LinkProfile.LowBandwidth.name

        private fun staleInitMs(): Long = livenessMs()

        // Little-endian eight-byte read; bytes 01 00 00 00 00 00 00 00 give 1.
        private fun leLong(d: ByteArray, o: Int): Long {
            var v = 0L
            for (i in 7 downTo 0) v = (v shl 8) or (d[o + i].toLong() and 0xFF)
            return v
        }

        private fun ByteArray.hex(): String = buildString(size * 2) {
            for (b in this@hex) {
                append("0123456789abcdef"[(b.toInt() ushr 4) and 15])
                append("0123456789abcdef"[b.toInt() and 15])
            }
        }

        // Bytes covered by the offer signature; the label is signed but never sent.
        private fun transitInitSigned(
            sender: ByteArray,
            target: ByteArray,
            kemHash: ByteArray,
            timestamp: Long,
            ciphertext: ByteArray
        ): ByteArray =
            (TransitInitLabel.toByteArray(Charsets.US_ASCII)) + sender + target + kemHash +
                Params.leLong(timestamp) + ciphertext

        // Unsigned byte-by-byte order, then shorter first. Example: {0x01,0xFF} against
        // {0x02,0x00} gives 1 minus 2, so negative. Decides who offers and the direction byte.
        internal fun compareHashes(a: ByteArray, b: ByteArray): Int {
            for (i in 0 until minOf(a.size, b.size)) {
                val cmp = (a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF)
                if (cmp != 0) return cmp
            }
            return a.size - b.size
        }

        // The lower hash sends with 0x00 and the higher with 0x01, so the two directions never
        // share a nonce under one key.
        internal fun direction(sender: ByteArray, recipient: ByteArray): Byte =
            if (compareHashes(sender, recipient) < 0) 0x00 else 0x01

        private fun leInt(d: ByteArray, o: Int): Int =
            (d[o].toInt() and 0xFF) or
                ((d[o + 1].toInt() and 0xFF) shl 8) or
                ((d[o + 2].toInt() and 0xFF) shl 16) or
                ((d[o + 3].toInt() and 0xFF) shl 24)

        // 12 bytes: the direction byte, four bytes of epoch and the low seven bytes of seq, all
        // little-endian; seq must stay below 2^56 to fit.
        internal fun nonce(direction: Byte, epoch: Int, seq: Long): ByteArray {
            val n = ByteArray(12)
            n[0] = direction
            for (i in 0 until 4) n[1 + i] = (epoch ushr (8 * i)).toByte()
            for (i in 0 until 7) n[5 + i] = (seq ushr (8 * i)).toByte()
            return n
        }

        // Frame layout: the sealed type byte, four bytes of little-endian epoch, seq as a uvarint,
        // then the AEAD output.
        internal fun sealFrame(key: ByteArray, direction: Byte, epoch: Int, seq: Long,
                               plain: ByteArray): ByteArray {
            val body = Aead.sealWithNonce(key, nonce(direction, epoch, seq), plain)

            val e = byteArrayOf(epoch.toByte(), (epoch ushr 8).toByte(),
                                (epoch ushr 16).toByte(), (epoch ushr 24).toByte())
            return byteArrayOf(MsgSealed) + e + WireWriter().uvarint(seq).toByteArray() + body
        }

        // Returns epoch, seq and plaintext, or null. Frames shorter than 22 bytes, without the
        // sealed type, with an unreadable seq, or with seq outside 1 to 2^56-1 are refused before
        // decryption.
        internal fun openFrame(key: ByteArray, direction: Byte, frame: ByteArray): Triple<Int, Long, ByteArray>? {
            if (frame.size < 22 || frame[0] != MsgSealed) return null
            val epoch = leInt(frame, 1)
            val (seq, seqLen) = try {

                // A uvarint takes at most ten bytes, so only those are read; the body offset comes
                // from the length of the re-encoded value.
                val r = WireReader(frame.copyOfRange(5, minOf(frame.size, 5 + 10)))
                val s = r.uvarint()
                s to WireWriter().uvarint(s).toByteArray().size
            } catch (e: Exception) { return null }
            val bodyAt = 1 + 4 + seqLen

            if (seq <= 0 || seq >= (1L shl 56)) return null
            val plain = Aead.openWithNonce(key, nonce(direction, epoch, seq),
                frame.copyOfRange(bodyAt, frame.size)) ?: return null
            return Triple(epoch, seq, plain)
        }
    }
}
