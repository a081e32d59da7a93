/*
 * Runs a two-sided invite exchange over a rendezvous link. The inviter answers a REQUEST with an
 * OFFER of its public key halves. The joiner replies with a KEX, which only succeeds when the
 * offer matches the link's secret and commitment, and both sides then hold a per-session tunnel
 * key. The invite token, the joiner's handshake and the network-keys bundle are each AEAD-sealed
 * under that key, published as a chunked manifest, and pulled by the other side through CHUNK_REQ
 * and CHUNK_DATA. Every map and the shared FileTransfer sit behind the one `gate` lock, while
 * sends and callbacks run after it is released; daemon threads serve chunks, pump downloads and
 * re-advertise keys until DONE.
 */
package com.brarator.net

import com.brarator.protocol.Aead
import com.brarator.protocol.ByteUtil
import com.brarator.protocol.Clock
import com.brarator.protocol.FileSync
import com.brarator.protocol.FileTransfer
import com.brarator.protocol.FileWire
import com.brarator.protocol.InviteKex
import com.brarator.protocol.hex
import com.brarator.protocol.unb64
import com.brarator.protocol.json.JsonNode
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.text.Charsets

/**
 * Rendezvous onboarding. The inviter serves the invite token under a
 * rendezvous id derived from the link's secret and commitment; the joiner
 * fetches it through a key exchange that must prove the link material. The
 * joiner's handshake and the inviter's network keys then travel the same way,
 * sealed under the tunnel key and pulled in chunks.
 *
 * The UI supplies the invite token (inviter) and receives it (joiner);
 * everything between goes through here, over the [IRendezvousLink].
 */
class InviteRendezvous(
    private val link: IRendezvousLink,
    private val log: (String) -> Unit,
) {
    // --- Inviter state -----------------------------------------------------
    // rzvId -> the JSON invite token to serve
    private val activeTokens = LinkedHashMap<String, String>()
    // rzvId -> the network's id hash, passed along with the joiner's handshake.
    private val activeNetworks = LinkedHashMap<String, ByteArray>()
    /**
     * Set by fetch and invoked with the opened invite token. It is volatile because it is read on
     * whatever thread delivers the final chunk.
     */
    @Volatile
    private var onToken: ((String) -> Unit)? = null
    /**
     * Inviter callback taking (handshake JSON, network id hash, rzvId). The hash is an empty array
     * when serve could not parse one from the token.
     */
    @Volatile
    var onHandshakeReceived: ((String, ByteArray, String) -> Unit)? = null

    // rzvId -> the encoded repair manifest, cached so a re-request is free
    private val repControl = LinkedHashMap<String, ByteArray>()
    // rzvId -> the joiner we have BOUND to. Only this one is served.
    private val boundJoiner = LinkedHashMap<String, ByteArray>()
    // rzvId -> the cached handshake manifest
    private val ackControl = LinkedHashMap<String, ByteArray>()

    // --- Joiner state ------------------------------------------------------
    @Volatile
    private var fetchingId: String? = null

    // --- Shared state ------------------------------------------------------
    private val files = FileTransfer()
    // rzvId -> the cached offer
    private val offerControl = LinkedHashMap<String, ByteArray>()
    /**
     * Records what a finished download becomes: the session id it belongs to, a KIND_ constant
     * that picks the callback, and the tunnel key its assembled bytes are opened with.
     */
    private class Download(val id: String, val kind: Int, val derivedKey: ByteArray)
    // fileHash(hex) -> the session a download belongs to and what it becomes once complete
    private val downloads = LinkedHashMap<String, Download>()
    // fileHash(hex) -> the peer whose chunks arrived, so requests go back to it
    private val downloadPeer = LinkedHashMap<String, String>()
    // rzvId -> the peer that answered, so messages go back to THEM
    private val sessionPeer = LinkedHashMap<String, String>()
    /**
     * The single lock over every map and the FileTransfer instance. Paths that send or invoke
     * callbacks copy what they need out first and release it before doing so.
     */
    private val gate = Any()

    // rzvId -> the serialized AEAD-wrapped network-keys bundle (inviter side)
    private val keysControl = LinkedHashMap<String, ByteArray>()
    // rzvIds the inviter has served keys for and is waiting on the joiner's
    // DONE for.
    private val awaitingDone = LinkedHashSet<String>()
    /**
     * Joiner callback taking (network-keys bundle plaintext, rzvId). It fires once a KIND_KEYS
     * download opens under the tunnel key.
     */
    @Volatile
    var onNetworkKeysReceived: ((String, String) -> Unit)? = null
    /**
     * Inviter callback that fires once per invite, when a DONE with a valid tag first removes the
     * id from awaitingDone.
     */
    @Volatile
    var onJoinerConfirmed: ((String) -> Unit)? = null
    /**
     * Inviter callback that fires, outside the lock, right after a KEX first binds a joiner to an
     * invite.
     */
    @Volatile
    var onJoinerProved: ((String) -> Unit)? = null

    // --- Inviter: N outstanding invites, by rzvId. Each is bound EXCLUSIVELY to
    // the first joiner whose KEX proves the link secret.
    private val inviterKeys = LinkedHashMap<String, InviteKex.InviterKeys>()
    /** Invites whose network keys have been served; they answer no further requests. */
    private val consumed = LinkedHashSet<String>()

    // --- Joiner ------------------------------------------------------------
    /** rzvId -> the link (secret, commitment) we fetched with. */
    private val joinerLinks = LinkedHashMap<String, Pair<ByteArray, ByteArray>>()
    /** rzvId -> our encapsulated KEX reply, kept so it can be re-sent. */
    private val kexControl = LinkedHashMap<String, ByteArray>()
    /** rzvId -> the tunnel key AEAD traffic on this session is sealed under. */
    private val tunnelKeys = LinkedHashMap<String, ByteArray>()

    /**
     * The lock is held only for the sessionPeer read, never across the link call. A null rzvId, or
     * an id with no recorded peer, falls back to a broadcast.
     */
    private fun sendFor(rzvId: String?, type: Byte, payload: ByteArray) {
        // Route to the session's peer when known, otherwise broadcast.
        val peer = if (rzvId != null) synchronized(gate) { sessionPeer[rzvId] } else null
        if (peer != null) link.sendRendezvousTo(peer, type, payload)
        else link.broadcastRendezvous(type, payload)
    }

    /** The tunnel key for a rendezvous session, if this side has derived one. */
    private fun tunnelKey(id: String): ByteArray? = synchronized(gate) { tunnelKeys[id] }

    /**
     * At most one serve worker runs at a time. The compare-and-set from 0 to 1 lets only the first
     * caller launch a thread; later callers just leave their request in the queue.
     */
    private fun startServeWorker() {
        if (!serving.compareAndSet(0, 1)) return
        daemon("rzv-serve") {
            try {
                while (true) {
                    // Waits up to 5 s for a request. A null on timeout breaks the loop, so an idle
                    // worker exits instead of lingering.
                    val req = serveQueue.poll(5000, TimeUnit.MILLISECONDS) ?: break
                    serveChunks(req.peerId, req.fileHash, req.indices)
                }
            } finally {
                // The flag is cleared before the queue-size check. A request queued in that gap
                // either starts its own worker or is picked up by the relaunch below.
                serving.set(0)
                // Re-launch if work arrived after the idle poll decided to exit.
                if (serveQueue.size > 0) startServeWorker()
            }
        }
    }

    /** The joiner proved the link secret for this session and is bound to it. */
    fun joinerProved(id: String): Boolean = synchronized(gate) { boundJoiner.containsKey(id) }

    // ---- Inviter side ----

    /**
     * Host an invite: mint fresh invite keys and serve [inviteTokenJson] under
     * their rendezvous id. Returns the link's (secret, commitment).
     */
    fun serve(inviteTokenJson: String): Pair<ByteArray, ByteArray> {
        // Each call mints a fresh key set, so serving the same token twice creates two independent
        // inviterKeys entries.
        val keys = InviteKex.newInvite()
        val id = InviteKex.rendezvousId(keys.secret, keys.commitment)
        synchronized(gate) {
            inviterKeys[id] = keys
            activeTokens[id] = inviteTokenJson
            // Remember the network id hash to pass along with the joiner's handshake
            try {
                // Both `!!` and the base64 decode throw on a missing field or bad input. The catch
                // swallows the error and leaves activeNetworks without an entry, so onChunkData
                // later passes an empty hash.
                val root = JsonNode.parse(inviteTokenJson)!!
                val nHash = root.get("NetworkIdHash")!!
                activeNetworks[id] = nHash.string.unb64()
            } catch (ignored: Exception) {
            }
        }
        log("[Rendezvous] Serving invite on $id")
        log("[Step] Waiting for someone to use the link...")
        return Pair(keys.secret, keys.commitment)
    }

    /**
     * TEST-ONLY: serve an invite under the id of the given [secret]/[commitment]
     * but with freshly generated key material that does not match the
     * commitment - simulating an impostor. Exists so the harness can prove the
     * joiner refuses its offer.
     */
    fun debugServeImpostor(secret: ByteArray, commitment: ByteArray, tokenJson: String) {
        // Only the caller's secret is kept. The x and kem halves come from an unrelated new
        // invite, so the OFFER built from them should make the joiner's encapsulate return null.
        val real = InviteKex.newInvite()
        val forged = InviteKex.InviterKeys(
            secret = secret,
            xPrivate = real.xPrivate,
            xPublic = real.xPublic,
            kemPrivate = real.kemPrivate,
            kemPublic = real.kemPublic,
        )
        // The id is derived from the genuine secret and commitment, so this forged entry answers
        // REQUESTs for the real link.
        val id = InviteKex.rendezvousId(secret, commitment)
        synchronized(gate) {
            inviterKeys[id] = forged
            activeTokens[id] = tokenJson
        }
        log("[Evil] impersonating invite $id")
    }

    /** The invites currently live and awaiting a joiner: (id, secret, commitment). */
    fun pendingInvites(): List<Triple<String, ByteArray, ByteArray>> = synchronized(gate) {
        // Consumed invites stay in inviterKeys until DONE arrives, so they are filtered out here
        // to list only invites still waiting for a joiner.
        inviterKeys.entries.filter { it.key !in consumed }
            .map { Triple(it.key, it.value.secret, it.value.commitment) }
    }

    /**
     * Clears the inviter maps, every download and all tunnel keys under one lock. Emptying
     * awaitingDone ends any driveKeyAdvertise loop on its next pass, and emptying downloads ends
     * the pump. sessionPeer, consumed, downloadPeer, joinerLinks and kexControl are left as they
     * are.
     */
    fun stopServing() {
        synchronized(gate) {
            awaitingDone.clear()
            inviterKeys.clear()
            boundJoiner.clear()
            activeTokens.clear()
            activeNetworks.clear()
            offerControl.clear()
            repControl.clear()
            ackControl.clear()
            keysControl.clear()
            downloads.clear()
            tunnelKeys.clear()
        }
        log("[Rendezvous] Stopped serving.")
    }

    // ---- Joiner side ----

    /** Start fetching the invite behind a link; [onToken] receives the token. */
    fun fetch(secret: ByteArray, commitment: ByteArray, ips: List<String>, onToken: (String) -> Unit) {
        // onToken and fetchingId are simply overwritten, so a second fetch replaces the first.
        // onOffer and onReply then ignore traffic for the earlier id.
        this.onToken = onToken
        val id = InviteKex.rendezvousId(secret, commitment)
        fetchingId = id
        synchronized(gate) {
            joinerLinks[id] = Pair(secret, commitment)
            // A fresh fetch starts from scratch. Stale session state from an
            // earlier rendezvous with the same id must not be replayed.
            kexControl.remove(id)
            tunnelKeys.remove(id)
        }
        if (ips.isNotEmpty()) link.addDirectPeers(ips)
        log("[Rendezvous] Fetching invite $id...")
        log("[Step] Contacting inviter...")
        // The REQUEST payload is just the ASCII id bytes. onRequest drops any payload whose length
        // is not IdLength, so the id must be 8 ASCII characters to be answered.
        link.broadcastRendezvous(TYPE_REQUEST, idBytes(id))
    }

    /** Re-drive a stalled fetch. Safe to call repeatedly. */
    fun resendRequest() {
        // fetchingId is read once, so the checks below use one consistent value even if a download
        // completes on another thread.
        val id = fetchingId
        val needNet = synchronized(gate) { downloads.isEmpty() }
        val idle = synchronized(gate) { if (id != null) kexControl[id] else null }
        // While nothing is downloading: re-send the KEX already minted, or ask again.
        if (id != null && needNet) {
            // If onOffer already built a KEX, it is re-sent to the recorded peer; otherwise the
            // OFFER was never seen, so the REQUEST is broadcast again. Once any download exists,
            // this step is skipped and only tick runs.
            if (idle != null) sendFor(id, TYPE_KEX, idle) else link.broadcastRendezvous(TYPE_REQUEST, idBytes(id))
        }
        tick()
    }

    /**
     * Inviter: a joiner asks what is on offer. Answer with the invite's public
     * key halves, unless the invite is unknown or already consumed.
     */
    fun onRequest(peerId: String, payload: ByteArray) {
        // readId needs only the first 8 bytes. The exact-length check below then rejects any
        // REQUEST carrying more than the id.
        val id = readId(payload) ?: return
        if (payload.size != IdLength) return

        val offer = synchronized(gate) {
            // A return inside synchronized leaves onRequest entirely, so unknown or consumed
            // invites send no OFFER.
            val keys = inviterKeys[id] ?: return /* unknown or revoked: stay silent */
            if (id in consumed) return
            // Later messages for this id go to the requester instead of being broadcast. A REQUEST
            // from another peer overwrites this entry until a KEX binds a joiner.
            sessionPeer[id] = peerId
            // The OFFER (id, x public key, KEM public key) is built once and cached, so repeated
            // REQUESTs get byte-identical replies.
            offerControl[id] ?: ByteUtil.concat(idBytes(id), keys.xPublic, keys.kemPublic)
                .also { offerControl[id] = it }
        }
        sendFor(id, TYPE_OFFER, offer)
    }

    /**
     * Joiner: got the offer. Encapsulate to the inviter's keys using the link
     * material; an offer that does not match the link's commitment is ignored.
     */
    fun onOffer(peerId: String, payload: ByteArray) {
        // OFFER layout is 8 id bytes, then the inviter's 32-byte x public key at [8,40), then the
        // KEM public key to the end. The length check pins that last part to kemPublicLength.
        val id = readId(payload) ?: return
        if (id != fetchingId) return
        if (payload.size != InviteKex.kemPublicLength + 8 + 32) return

        val kex = synchronized(gate) {
            val link = joinerLinks[id] ?: return           // we never asked for this
            if (id in kexControl) return                   // already answered
            val peerXPublic = payload.copyOfRange(8, 40)
            val peerKemPublic = payload.copyOfRange(40, payload.size)
            // encapsulate returns null when the offered keys do not match the link's commitment.
            // On success it yields the tunnel key and the joinerX, ciphertext and mac that go back
            // in the KEX.
            val enc = InviteKex.encapsulate(id, link.first, link.second, peerXPublic, peerKemPublic)
            if (enc == null) {
                log("[Security Block] invite offer from $peerId does not match the link's commitment - ignoring (impostor?)")
                return
            }
            // The peer and tunnel key are stored only after the check passes, so a rejected offer
            // leaves no session state behind.
            sessionPeer[id] = peerId
            tunnelKeys[id] = enc.tunnelKey
            ByteUtil.concat(idBytes(id), enc.joinerX, enc.kemCiphertext, enc.mac).also { kexControl[id] = it }
        }
        log("[Step] Inviter verified against the link - opening the tunnel")
        sendFor(id, TYPE_KEX, kex)
    }

    /** Inviter: prove the KEX, and only then release the token, sealed to the tunnel. */
    fun onKex(peerId: String, payload: ByteArray) {
        val id = readId(payload) ?: return
        // KEX layout is 8 id bytes, a 32-byte joinerX at [8,40), the KEM ciphertext, and a 16-byte
        // mac in the final 16 bytes. `want` is the only length accepted.
        val want = InviteKex.kemCiphertextLength + 8 + 32 + 16
        if (payload.size != want) return
        val joinerX = payload.copyOfRange(8, 40)
        val ct = payload.copyOfRange(40, want - 16)
        val mac = payload.copyOfRange(want - 16, want)

        var proved = false
        val reply: ByteArray? = synchronized(gate) {
            val keys = inviterKeys[id] ?: return
            val tokenJson = activeTokens[id] ?: return
            // BOUND: the token goes to the first joiner who proved the link, and
            // no other.
            val bound = boundJoiner[id]
            // joinerX identifies the joiner. Once an invite is bound, a KEX with a different
            // joinerX is refused before any decapsulation is attempted.
            if (bound != null && !bound.contentEquals(joinerX)) {
                log("[Security Block] invite $id is already in use by another joiner - refusing $peerId")
                return
            }
            // repControl is written in the same locked block that sets boundJoiner, so a bound
            // joiner that re-drives gets the cached manifest back.
            if (bound != null) {
                // Same joiner, re-driving. Re-serve; idempotent.
                repControl[id]
            } else {
                // A null here means the KEX did not prove the link secret. Nothing is recorded in
                // that case, so a failed KEX never binds the invite.
                val tunnelKey = InviteKex.decapsulate(id, keys, joinerX, ct, mac)
                if (tunnelKey == null) {
                    log("[Security Block] KEX for invite $id from $peerId does not prove the link secret")
                    return
                }
                boundJoiner[id] = joinerX
                tunnelKeys[id] = tunnelKey
                sessionPeer[id] = peerId
                // Seal the token under the tunnel key.
                val sealed = Aead.seal(tunnelKey, tokenJson.toByteArray(Charsets.UTF_8))
                // The sealed token is split into RZV_CHUNK-sized pieces held by the shared
                // FileTransfer. The joiner pulls them using the manifest sent below.
                val manifest = files.offer(sealed, RZV_CHUNK)
                proved = true
                ByteUtil.concat(idBytes(id), FileWire.encodeManifest(manifest)).also { repControl[id] = it }.also {
                    log("[Rendezvous] Tunnel open for $id (token in ${manifest.chunkCount} chunks)")
                    log("[Step] Joiner connected - sharing invite keys (${manifest.chunkCount} chunks)")
                }
            }
        }
        // Both a first proof and a re-drive send the manifest again. The proved callback runs only
        // for the first proof, and only after the lock is released.
        if (reply != null) sendFor(id, TYPE_REPAIR, reply)
        if (proved) onJoinerProved?.invoke(id)
    }

    /** Joiner: the reply carries the sealed token's manifest; start pulling it. */
    fun onReply(peerId: String, payload: ByteArray) {
        // Only the session being fetched is accepted, and only after onOffer has stored its tunnel
        // key.
        val id = fetchingId ?: return
        // The payload must hold the 8-byte id plus at least one byte of manifest.
        if (payload.size <= IdLength || readId(payload) != id) return
        val key = tunnelKey(id) ?: return  // no tunnel => not our session, ignore
        val manifest = try {
            // A manifest that fails to decode is dropped. The joiner's resendRequest re-sends the
            // KEX, and the inviter answers with the cached manifest.
            FileWire.decodeManifest(payload.copyOfRange(IdLength, payload.size))
        } catch (e: Exception) {
            return
        }
        beginDownload(id, KIND_OFFER, manifest, key, "[Rendezvous] Pulling invite $id")
    }

    /**
     * Downloads are keyed by the hex of the manifest root. A duplicate manifest, or content files
     * already holds, starts nothing new.
     */
    private fun beginDownload(id: String, kind: Int, manifest: FileSync.Manifest, derivedKey: ByteArray, message: String) {
        // Start only if we neither hold this content nor are already fetching it.
        var started: Boolean
        synchronized(gate) {
            started = false
            if (!files.have(manifest.root) && !downloads.containsKey(hex(manifest.root))) {
                files.beginDownload(manifest)
                downloads[hex(manifest.root)] = Download(id, kind, derivedKey)
                started = true
            }
        }
        // Logging and the pump start happen outside the lock. tick runs either way, so a repeated
        // manifest still re-requests missing chunks.
        if (started) {
            log("$message (${manifest.chunkCount} chunks)")
            drivePump()
        }
        tick()
    }

    /**
     * Send the joiner's handshake to the inviter, AEAD-sealed under the
     * session's tunnel key.
     */
    fun sendHandshake(id: String, handshakeJson: String) {
        // The manifest is built once per rendezvous id and cached under
        // ackControl, so retries re-send the SAME manifest.
        val early = synchronized(gate) { ackControl[id] }
        if (early != null) {
            sendFor(id, TYPE_ACK, early)
            return
        }
        // Without a tunnel key nothing is cached, so a later call made after the key exists builds
        // the manifest.
        val tunnelKey = tunnelKey(id) ?: return // not peered yet - retry later
        val hsBytes = handshakeJson.toByteArray(Charsets.UTF_8)
        // Seal under the tunnel key.
        val sealed = Aead.seal(tunnelKey, hsBytes)
        // files.offer runs under gate because the FileTransfer instance is shared with the serving
        // and download paths.
        val payload = synchronized(gate) {
            val manifest = files.offer(sealed, RZV_CHUNK)
            ByteUtil.concat(idBytes(id), FileWire.encodeManifest(manifest)).also { ackControl[id] = it }
        }
        sendFor(id, TYPE_ACK, payload)
    }

    /** Inviter: the joiner's handshake manifest arrived; pull it. */
    fun onAck(peerId: String, payload: ByteArray) {
        val id = readId(payload)
        if (id == null || payload.size <= IdLength) return
        // Only an invite with a bound joiner may finish the join.
        val key = synchronized(gate) {
            // An ACK is ignored unless a KEX has bound a joiner to this id. The tunnel key, stored
            // in that same step, then opens the handshake.
            if (id !in boundJoiner) return
            tunnelKeys[id]
        } ?: return
        val manifest = try {
            FileWire.decodeManifest(payload.copyOfRange(IdLength, payload.size))
        } catch (e: Exception) {
            return
        }
        beginDownload(id, KIND_HANDSHAKE, manifest, key, "[Rendezvous] Pulling handshake for $id")
    }

    /**
     * Inviter: serve the network-keys bundle sealed under the session's tunnel
     * key, and keep advertising it until the joiner confirms with DONE.
     */
    fun serveKeys(rzvId: String, bundlePlaintext: String) {
        // On the inviter, a tunnel key exists only after onKex has bound a joiner.
        val key = tunnelKey(rzvId) ?: run {
            log("[Rendezvous] ServeKeys: no session for $rzvId")
            return
        }
        val payload = synchronized(gate) {
            val existing = keysControl[rzvId]
            // A repeat call re-sends the cached manifest, and its bundlePlaintext argument is not
            // used.
            val control = if (existing != null) existing else {
                val sealed = Aead.seal(key, bundlePlaintext.toByteArray(Charsets.UTF_8))
                val manifest = files.offer(sealed, RZV_CHUNK)
                ByteUtil.concat(idBytes(rzvId), FileWire.encodeManifest(manifest)).also {
                    keysControl[rzvId] = it
                    log("[Rendezvous] Serving network keys for ${rzvId} (${manifest.chunkCount} chunks)")
                }
            }
            // Marks the invite consumed, so pendingInvites hides it and onRequest stops answering.
            // onKex from the bound joiner still works, because inviterKeys keeps the entry until
            // DONE.
            awaitingDone.add(rzvId)
            // One invite yields one admission.
            consumed += rzvId
            control
        }
        sendFor(rzvId, TYPE_KEYS, payload)
        // Keep offering the keys manifest until the joiner confirms.
        driveKeyAdvertise(rzvId)
    }

    /** Joiner: receive the keys manifest and start the pull. */
    fun onKeys(peerId: String, payload: ByteArray) {
        val id = readId(payload)
        if (id == null || payload.size <= IdLength) return
        // Requires the tunnel key set in onOffer. The KIND_KEYS download is opened with it and
        // ends in onNetworkKeysReceived.
        val key = tunnelKey(id) ?: return
        val manifest = try {
            FileWire.decodeManifest(payload.copyOfRange(IdLength, payload.size))
        } catch (e: Exception) {
            return
        }
        beginDownload(id, KIND_KEYS, manifest, key, "[Step] Handshake accepted - receiving network keys")
    }

    /**
     * Joiner: tell the inviter the full keys are in hand, so the inviter stops
     * offering them. Fires a confirm for several seconds to ride out loss on the
     * best-effort mesh; idempotent on the inviter, which flags completion once.
     */
    fun confirmJoined(rzvId: String) {
        // The tag is derived from the tunnel key and id, so only a side holding that key can build
        // a DONE the inviter accepts.
        val key = tunnelKey(rzvId) ?: return
        val msg = ByteUtil.concat(idBytes(rzvId), InviteKex.doneTag(key, rzvId))
        daemon("rzv-done") {
            // Six sends 600 ms apart span about 3.6 s. Duplicates are harmless because onDone acts
            // only once.
            for (i in 0 until 6) {
                sendFor(rzvId, TYPE_DONE, msg)
                Thread.sleep(600)
            }
        }
    }

    /**
     * Inviter: the joiner confirmed receipt of the keys. Stops re-advertising,
     * retires the invite and fires the completion callback once.
     */
    fun onDone(payload: ByteArray) {
        val id = readId(payload) ?: return
        // A DONE is exactly the 8-byte id plus a 16-byte tag, 24 bytes in all.
        if (payload.size != IdLength + 16) return
        // Disarm only on proof the joiner derived the same tunnel. This is what
        // stops a third party who merely knows the rendezvous id from cancelling
        // the one-shot invite early.
        val first = synchronized(gate) {
            val key = tunnelKeys[id] ?: return
            if (!MessageDigest.isEqual(InviteKex.doneTag(key, id), payload.copyOfRange(IdLength, IdLength + 16))) return
            // remove returns true only for the first valid DONE, which is what makes the callback
            // fire once. Emptying the entry also stops driveKeyAdvertise on its next check.
            val was = awaitingDone.remove(id)
            // Without inviterKeys, onRequest and onKex ignore this id from now on.
            inviterKeys.remove(id)
            // Drop the retained token and offer too, so late REQUESTs get nothing.
            activeTokens.remove(id)
            offerControl.remove(id)
            was
        }
        if (first) {
            log("[Step] Joiner confirmed receipt - join complete. Invite $id retired.")
            onJoinerConfirmed?.invoke(id)
        }
    }

    // ---- Shared file client pump ----

    private val serveQueue = LinkedBlockingQueue<ServeRequest>()
    private val serving = AtomicInteger(0)
    private class ServeRequest(val peerId: String, val fileHash: ByteArray, val indices: List<Int>)

    /** A peer is asking us for chunks of a file we host. Queue it for the serve worker. */
    fun onChunkReq(peerId: String, payload: ByteArray) {
        val req = try {
            FileWire.decodeChunkRequest(payload)
        } catch (e: Exception) {
            return
        }
        val (fileHash, indices) = req
        // The queue decouples the receiving thread from the paced sending done by the serve
        // worker.
        serveQueue.add(ServeRequest(peerId, fileHash, indices))
        startServeWorker()
    }

    /** Serve one queued request's chunks, paced, back to the peer that asked. */
    private fun serveChunks(peerId: String, fileHash: ByteArray, indices: List<Int>) {
        // n counts only chunks actually sent, so skipped indices do not advance the pacing.
        var n = 0
        for (idx in indices) {
            val served = synchronized(gate) {
                // A return abandons the rest of the request when the file is not held. A null from
                // serve skips only that one index.
                if (!files.have(fileHash)) return
                files.serve(fileHash, idx)
            } ?: continue
            val (chunk, proof) = served
            val msg = FileWire.encodeChunkData(fileHash, idx, chunk, proof)
            // For example, 32 sent indices pause after the 12th and the 24th chunk, 15 ms each.
            link.sendRendezvousTo(peerId, TYPE_CHUNK_DATA, msg)
            // Pace the burst.
            if (++n % SERVE_BURST == 0) Thread.sleep(SERVE_PACE_MS.toLong())
        }
    }

    /** Chunk data arrived - verify it and advance the pull. */
    fun onChunkData(peerId: String, payload: ByteArray) {
        val data = try {
            FileWire.decodeChunkData(payload)
        } catch (e: Exception) {
            return
        }
        // The sender is recorded before the download lookup, so tick asks whichever peer most
        // recently delivered chunks for this hash.
        synchronized(gate) { downloadPeer[hex(data.fileHash)] = peerId }
        var completed: Download? = null
        var plaintext: String? = null
        var progress: String? = null
        synchronized(gate) {
            val dl = downloads[hex(data.fileHash)] ?: return
            // Completeness is compared before and after this chunk, so only the chunk that
            // finishes the file triggers assembly and delivery.
            val wasComplete = files.isComplete(data.fileHash)
            val accepted = files.onChunkData(data)
            if (!wasComplete && files.isComplete(data.fileHash)) {
                // The entry is removed before opening, so a seal that Aead.open rejects delivers
                // nothing.
                downloads.remove(hex(data.fileHash))
                val sealed = files.assembled(data.fileHash)
                if (sealed != null) {
                    val open = Aead.open(dl.derivedKey, sealed)
                    if (open != null) {
                        plaintext = String(open, Charsets.UTF_8)
                        completed = dl
                    }
                }
            } else if (accepted) {
                val (have, total) = files.progress(data.fileHash)
                // Picks the progress label from the download kind. Any kind other than offer or
                // handshake is reported as network keys.
                val label = when (dl.kind) {
                    KIND_OFFER -> "invite keys"
                    KIND_HANDSHAKE -> "member keys"
                    else -> "network keys"
                }
                progress = "Receiving $label: $have/$total"
            }
        }
        // Deliver outside any lock - the callback does crypto + UI work.
        val delivered = completed
        val token = plaintext
        if (delivered != null && token != null) {
            when (delivered.kind) {
                KIND_OFFER -> {
                    // Process the invite and close the fetch loop
                    log("[Rendezvous] Fetched invite ${delivered.id} successfully.")
                    // Clearing fetchingId makes onOffer, onReply and resendRequest stop treating
                    // this id as in progress.
                    fetchingId = null
                    onToken?.invoke(token)
                }
                KIND_HANDSHAKE -> {
                    // Pass the network ID hash along with the handshake
                    log("[Step] Member keys received - verifying...")
                    // Falls back to an empty array when serve could not parse NetworkIdHash from
                    // the token.
                    val nHash = synchronized(gate) { activeNetworks[delivered.id] } ?: ByteArray(0)
                    onHandshakeReceived?.invoke(token, nHash, delivered.id)
                }
                else -> {
                    // The network keys arrived at the joiner
                    log("[Step] Network keys received - unlocking...")
                    onNetworkKeysReceived?.invoke(token, delivered.id)
                }
            }
            // A delivery returns without calling tick. The pump and the other drivers keep any
            // remaining downloads moving.
            return
        } else if (progress != null) {
            log("[Step] $progress")
        }
        tick()
    }

    /** Send the next batch of wanted chunks for every active download, to its peer. */
    fun tick() {
        // Decide under the lock, SEND after releasing it. link.send can block on a
        // full socket buffer; holding `gate` across it stalls onChunkData, which
        // takes the same lock.
        val work = ArrayList<Triple<ByteArray, List<Int>, String?>>()
        // One timestamp is used for both reaping and batching in this pass.
        val now = Clock.nowMs()
        synchronized(gate) {
            for (fh in files.activeDownloads()) {
                // A chunk that never arrives is reclaimed, not wedged.
                files.reap(fh, now, TIMEOUT_MS, STALL_MS)
                // At most MAX_IN_FLIGHT (32) indices are requested per download per pass. An empty
                // batch sends nothing.
                val indices = files.nextBatch(fh, MAX_IN_FLIGHT, now)
                if (indices.isEmpty()) continue
                // The peer is the last one that sent chunks for this hash, else the session's
                // peer. A null means the request is broadcast.
                val peer = downloadPeer[hex(fh)] ?: downloads[hex(fh)]?.let { sessionPeer[it.id] }
                work.add(Triple(fh, indices, peer))
            }
        }
        for ((fh, indices, peer) in work) {
            val msg = FileWire.encodeChunkRequest(fh, indices)
            if (peer != null) link.sendRendezvousTo(peer, TYPE_CHUNK_REQ, msg)
            else link.broadcastRendezvous(TYPE_CHUNK_REQ, msg)
        }
    }

    private val pumping = AtomicInteger(0)

    /**
     * Run the pull loop until no downloads remain, so a chunk a peer drops
     * mid-transfer is re-requested instead of stalling the transfer.
     */
    private fun drivePump() {
        // Only one pump thread runs at a time. A download that starts while it is alive is picked
        // up by the existing loop.
        if (!pumping.compareAndSet(0, 1)) return
        daemon("rzv-pump") {
            try {
                // Ticks every 150 ms while any download remains. When the map empties, through
                // completion or stopServing, the thread exits and clears the flag.
                while (synchronized(gate) { downloads.isNotEmpty() }) {
                    tick()
                    Thread.sleep(150)
                }
            } finally {
                pumping.set(0)
            }
            // Re-launch if a download began after the loop decided to exit.
            if (synchronized(gate) { downloads.isNotEmpty() }) drivePump()
        }
    }

    /**
     * Re-offer the keys manifest to the joiner until they confirm or a generous
     * cap. Best-effort and self-limiting, so an unreachable joiner does not keep
     * us busy forever.
     */
    private fun driveKeyAdvertise(rzvId: String) {
        // Each call starts its own thread named after the id, so calling serveKeys twice for one
        // id runs two advertisers.
        daemon("rzv-keys-$rzvId") {
            var i = 0
            // 120 passes at 1.5 s each give about 180 s before the loop gives up without a DONE.
            while (i < 120) { // ~3 min at 1.5s cadence
                val msg: ByteArray?
                val pending: Boolean
                synchronized(gate) {
                    pending = rzvId in awaitingDone
                    // Both values are read under one lock, so the pending flag and the manifest
                    // are consistent with each other.
                    msg = keysControl[rzvId]
                }
                if (!pending) return@daemon // joiner confirmed - done
                if (msg != null) sendFor(rzvId, TYPE_KEYS, msg)
                // Also re-drive every active download.
                tick()
                Thread.sleep(1500)
                i++
            }
        }
    }

    companion object {
        /**
         * Length of the ASCII rendezvous id that prefixes every control payload.
         */
        private const val IdLength = 8
        private const val KIND_OFFER = 0          // the invite token (joiner's initial fetch)
        private const val KIND_HANDSHAKE = 1      // a member's handshake (inviter's onAck)
        private const val KIND_KEYS = 2           // the inviter's network keys (joiner's onKeys)
        /**
         * Message type codes handed to the link. Both sides must use the same values for the
         * exchange to line up.
         */
        private const val TYPE_REQUEST: Byte = 13
        private const val TYPE_REPAIR: Byte = 14
        private const val TYPE_ACK: Byte = 15
        private const val TYPE_CHUNK_REQ: Byte = 17
        private const val TYPE_CHUNK_DATA: Byte = 18
        private const val TYPE_KEYS: Byte = 19
        private const val TYPE_DONE: Byte = 20
        private const val TYPE_OFFER: Byte = 26
        private const val TYPE_KEX: Byte = 27

        // Most chunks requested at once per download.
        private const val MAX_IN_FLIGHT = 32
        /**
         * Passed to files.reap as the timeout, together with STALL_MS, when reclaiming requested
         * chunks that never arrived.
         */
        private const val TIMEOUT_MS = 6000L

        // Serve a small, PACED burst.
        private const val SERVE_BURST = 12
        /**
         * Pause taken after every SERVE_BURST chunks sent by serveChunks.
         */
        private const val SERVE_PACE_MS = 15
        private const val STALL_MS = 500L
        // Chunk size for rendezvous transfers.
        private const val RZV_CHUNK = 4096

        /**
         * US_ASCII encoding matches readId, which maps every byte below 128 back to the same
         * character.
         */
        private fun idBytes(id: String): ByteArray = id.toByteArray(Charsets.US_ASCII)

        /** The leading id of a payload; non-ASCII bytes read as '?'. */
        private fun readId(payload: ByteArray): String? {
            // Fewer than 8 bytes yields null. Extra bytes are ignored here, so each caller checks
            // the payload length itself.
            if (payload.size < IdLength) return null
            val chars = CharArray(IdLength)
            for (i in 0 until IdLength) {
                val b = payload[i].toInt() and 0xff
                // For example, byte 0xC3 reads as 195, which is not below 128, so it becomes '?'.
                chars[i] = if (b < 128) b.toChar() else '?'
            }
            return String(chars)
        }
    }
}
