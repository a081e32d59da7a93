/*
 * Runs both sides of an invite exchange over the hub's rendezvous messages, keyed by a short id
 * derived from an ephemeral key that both sides hold. The joiner's fetch sends a request (type 13)
 * with its public key, and the inviter's onRequest answers (14) with an encapsulated secret and a
 * manifest. Each later stage, the joiner's handshake (15) and the inviter's network keys (19), is
 * encrypted under a key derived from the ephemeral key and that secret, then published as a
 * chunked file. Receivers register a PendingDownload and pull chunks with requests (17) sent by
 * tick and a pump thread; the serving side answers them (18) from a queue worker. Completed files
 * are decrypted and passed to callbacks, and the joiner's repeated done message (20) ends the
 * inviter's key re-advertising.
 */
package com.brarator.chat.dagchat.net

import com.brarator.chat.dagchat.crypto.CryptoManager
import com.brarator.chat.dagchat.crypto.sha256
import com.brarator.chat.dagchat.dag.DagBroadcaster
import com.brarator.chat.protocol.FileTransfer
import com.brarator.chat.protocol.FileWire
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * hub carries every packet, and log receives both internal [Rendezvous] lines and user-facing
 * [Step] progress lines.
 */
class InviteRendezvous(
    private val hub: DagBroadcaster,
    private val log: (String) -> Unit
) {
    private val rng = SecureRandom()

    /**
     * Rendezvous id to ephemeral key, filled by serve on the inviter and by fetch on the joiner;
     * every later stage needs it to derive the session key.
     */
    private val activeKeys = ConcurrentHashMap<String, ByteArray>()
    /**
     * Inviter only: the invite token JSON waiting to be encrypted for whoever requests this id.
     */
    private val activeTokens = ConcurrentHashMap<String, String>()
    /**
     * Secret agreed per id: set by onRequest on the inviter and by onReply on the joiner;
     * sendHandshake, onAck, serveKeys and onKeys all return early without it.
     */
    private val activeSharedSecrets = ConcurrentHashMap<String, ByteArray>()
    /**
     * NetworkIdHash read from the token, later passed to onHandshakeReceived; stays absent if the
     * token did not parse.
     */
    private val activeNetworkIds = ConcurrentHashMap<String, ByteArray>()
    
    /**
     * Cached reply packet per id, so a repeated request gets the identical reply instead of a
     * fresh encapsulation that would replace the stored secret.
     */
    private val repControl = ConcurrentHashMap<String, ByteArray>()
    /**
     * Cached handshake packet per id, resent unchanged on repeated sendHandshake calls.
     */
    private val ackControl = ConcurrentHashMap<String, ByteArray>()
    
    /**
     * Network-keys control packet per id, built once and re-advertised by driveKeyAdvertise.
     */
    private val keysControl = ConcurrentHashMap<String, ByteArray>()
    /**
     * An id is present while the inviter waits for the joiner's done message; its removal stops
     * the key advertise loop.
     */
    private val awaitingDone = ConcurrentHashMap<String, Boolean>()
    /**
     * Last peer that sent any rendezvous packet for an id; sendFor and tick use it to unicast
     * instead of broadcasting.
     */
    private val sessionPeer = ConcurrentHashMap<String, String>()
    /**
     * Joiner only: the id being fetched; onReply ignores replies for other ids, and it is cleared
     * once the invite token arrives.
     */
    private var fetchingRzvId: String? = null
    /**
     * The request packet kept so resendRequest can repeat it unchanged.
     */
    private var lastReqBuf: ByteArray? = null

    /**
     * Hex file root to the peer that last delivered a chunk of it, preferred by tick as the target
     * for further chunk requests.
     */
    private val downloadPeer = ConcurrentHashMap<String, String>()

    private val files = FileTransfer()
    // kind: 0 = invite token, 1 = member handshake, 2 = network keys
    private class PendingDownload(val id: String, val kind: Int, val derivedKey: ByteArray)
    /**
     * Keyed by the hex of the manifest root, because ByteArray keys would compare by identity.
     */
    private val downloads = ConcurrentHashMap<String, PendingDownload>()
    private val pumping = AtomicBoolean(false)

    /**
     * Twenty random bytes; both sides must hold the same value, since the id and every derived key
     * come from it.
     */
    fun newEphemeralKey(): ByteArray = ByteArray(20).also { rng.nextBytes(it) }
    /**
     * The first 8 Base64 characters of the SHA-256 digest are ASCII, so the id encodes to exactly
     * 8 bytes, which the fixed packet layouts rely on.
     */
    fun rzvIdFor(ephemeralKey: ByteArray): String = b64(sha256(ephemeralKey)).take(8)

    fun serve(ephemeralKey: ByteArray, inviteTokenBase64: String) {
        val id = rzvIdFor(ephemeralKey)
        activeKeys[id] = ephemeralKey
        activeTokens[id] = inviteTokenBase64
        log("[Rendezvous] Serving invite on $id")
        log("[Step] Waiting for someone to scan\u2026")
    }
    fun stopServing() {
        // Clearing awaitingDone ends any key advertise loop at its next check, and clearing
        // downloads lets the pump thread exit.
        awaitingDone.clear()
        activeKeys.clear()
        activeTokens.clear()
        activeSharedSecrets.clear()
        activeNetworkIds.clear()
        repControl.clear()
        ackControl.clear()
        keysControl.clear()
        downloads.clear()
        log("[Rendezvous] Stopped serving.")
    }

    private var onTokenReceived: ((String) -> Unit)? = null
    /**
     * Joiner entry point: registers the key, optionally adds direct peers when the hub is a
     * TransportHub, then broadcasts the 40-byte request.
     */
    fun fetch(ephemeralKey: ByteArray, ips: List<String>, onToken: (String) -> Unit) {
        onTokenReceived = onToken
        val id = rzvIdFor(ephemeralKey)
        fetchingRzvId = id
        activeKeys[id] = ephemeralKey
        if (ips.isNotEmpty() && hub is TransportHub) {
            hub.addDirectPeers(ips)
        }
        val reqBuf = ByteBuffer.allocate(40) // rzvId(8) + client ephemeral public key(32)
        reqBuf.put(id.toByteArray())
        reqBuf.put(CryptoManager.generateHybridSharedSecretClientEphemeralPublicBytes())
        lastReqBuf = reqBuf.array()

        log("[Rendezvous] Fetching invite $id...")
        log("[Step] Contacting inviter\u2026")

        hub.broadcastRendezvous(13, lastReqBuf!!)
    }

    /**
     * Repeats the request only while a fetch is pending and no download has started, and always
     * ticks so stalled chunk requests are reissued.
     */
    fun resendRequest() {
        if (fetchingRzvId != null && downloads.isEmpty()) {
            lastReqBuf?.let { hub.broadcastRendezvous(13, it) }
        }
        tick()
    }

    @Synchronized
    fun onRequest(peerId: String, payload: ByteArray) {
        // Anything but 8 id bytes plus a 32-byte public key is ignored.
        if (payload.size != 40) return
        val buf = ByteBuffer.wrap(payload)
        val idBytes = ByteArray(8); buf.get(idBytes)
        val id = String(idBytes)
        // The sender is recorded before the cache check, so even a resent reply goes directly to
        // the latest requester.
        sessionPeer[id] = peerId

        repControl[id]?.let { sendFor(id, 14, it); return }

        val key = activeKeys[id] ?: return
        val token = activeTokens[id] ?: return

        val clientPub = ByteArray(32); buf.get(clientPub)
        // Encapsulation yields both the ciphertext sent back to the joiner and the secret kept
        // here for all later stages of this id.
        val (ciphertext, sharedSecret) = CryptoManager.generateHybridSharedSecretNetworkCapsule(clientPub)
        activeSharedSecrets[id] = sharedSecret

        try {
            val tokenJson = JSONObject(token)
            activeNetworkIds[id] = unb64(tokenJson.getString("NetworkIdHash"))
        } catch (_: Exception) {}

        // The joiner reaches the same key by combining its copy of the ephemeral key with the
        // decapsulated secret.
        val derivedKey = CryptoManager.deriveRendezvousKey(key, sharedSecret)
        val encToken = CryptoManager.encryptPayloadGcm(derivedKey, token)
        val tokenCtBytes = Base64.getDecoder().decode(encToken)

        // The ciphertext is not sent inline; only its manifest goes in the reply, and the joiner
        // pulls the chunks from files by their root.
        val tokenManifest = files.offer(tokenCtBytes, RZV_CHUNK)
        val manifestBytes = FileWire.encodeManifest(tokenManifest)
        
        // Layout is id(8) + ciphertext + manifest; the joiner's parser reads the ciphertext as
        // exactly 32 bytes.
        val rep = ByteBuffer.allocate(ciphertext.size + 8 + manifestBytes.size)
        rep.put(idBytes)
        rep.put(ciphertext)
        rep.put(manifestBytes)

        repControl[id] = rep.array()
        log("[Rendezvous] Replying to $id (token in ${tokenManifest.chunkCount} chunks)")
        log("[Step] Scanner connected \u2014 sharing invite keys (${tokenManifest.chunkCount} chunks)")
        sendFor(id, 14, rep.array())
    }

    @Synchronized
    fun onReply(peerId: String, payload: ByteArray) {
        val id = fetchingRzvId ?: return
        // At least one byte past the id and 32-byte ciphertext is needed for a manifest.
        if (payload.size <= 40) return
        
        val buf = ByteBuffer.wrap(payload)
        val idBytes = ByteArray(8); buf.get(idBytes)
        if (String(idBytes) != id) return
        
        sessionPeer[id] = peerId

        val key = activeKeys[id] ?: return
        val ciphertext = ByteArray(32); buf.get(ciphertext)
        // Everything after byte 40 is the manifest, for example a 140-byte reply leaves 100
        // manifest bytes.
        val manifestBytes = ByteArray(payload.size - 40); buf.get(manifestBytes)
        
        val sharedSecret = CryptoManager.decapsulateHybridSharedSecretClient(ciphertext) ?: return
        activeSharedSecrets[id] = sharedSecret
        
        val derivedKey = CryptoManager.deriveRendezvousKey(key, sharedSecret)
        
        val manifest = try { FileWire.decodeManifest(manifestBytes) } catch (_: Exception) { return }
        
        // A root already held or already downloading is skipped, so replies triggered by
        // resendRequest do not restart the transfer.
        if (!files.have(manifest.root) && !downloads.containsKey(toHex(manifest.root))) {
            files.beginDownload(manifest)
            downloads[toHex(manifest.root)] = PendingDownload(id, 0, derivedKey)
            log("[Rendezvous] Pulling invite $id (${manifest.chunkCount} chunks)")
            log("[Step] Secure channel established")
            log("[Step] Receiving invite keys: 0/${manifest.chunkCount}")
            drivePump()
        }
        // Ticking immediately sends the first chunk request rather than waiting for the pump's
        // next cycle.
        tick()
    }

    @Synchronized
    fun sendHandshake(ephemeralKey: ByteArray, handshakeJson: String) {
        val id = rzvIdFor(ephemeralKey)
        ackControl[id]?.let { sendFor(id, 15, it); return }

        val sharedSecret = activeSharedSecrets[id] ?: return
        val derivedKey = CryptoManager.deriveRendezvousKey(ephemeralKey, sharedSecret)
        val encHandshake = CryptoManager.encryptPayloadGcm(derivedKey, handshakeJson)
        val handshakeCtBytes = Base64.getDecoder().decode(encHandshake)
        
        val manifest = files.offer(handshakeCtBytes, RZV_CHUNK)
        val manifestBytes = FileWire.encodeManifest(manifest)
        
        // Layout is id(8) + manifest, matching what onAck parses.
        val ack = ByteBuffer.allocate(8 + manifestBytes.size)
        ack.put(id.toByteArray()); ack.put(manifestBytes)
        ackControl[id] = ack.array()
        sendFor(id, 15, ack.array())
    }

    @Synchronized
    fun onAck(peerId: String, payload: ByteArray) {
        if (payload.size <= 8) return
        
        val buf = ByteBuffer.wrap(payload)
        val idBytes = ByteArray(8); buf.get(idBytes)
        val id = String(idBytes)
        sessionPeer[id] = peerId

        val sharedSecret = activeSharedSecrets[id] ?: return
        val key = activeKeys[id] ?: return

        val manifestBytes = ByteArray(payload.size - 8); buf.get(manifestBytes)
        val derivedKey = CryptoManager.deriveRendezvousKey(key, sharedSecret)

        val manifest = try { FileWire.decodeManifest(manifestBytes) } catch (_: Exception) { return }
        if (!files.have(manifest.root) && !downloads.containsKey(toHex(manifest.root))) {
            files.beginDownload(manifest)
            // Kind 1 makes onChunkData hand the decrypted handshake to onHandshakeReceived.
            downloads[toHex(manifest.root)] = PendingDownload(id, 1, derivedKey)
            log("[Rendezvous] Pulling handshake for $id (${manifest.chunkCount} chunks)")
            log("[Step] Member responded \u2014 receiving their keys")
            log("[Step] Receiving member keys: 0/${manifest.chunkCount}")
            drivePump()
        }
        tick()
    }

    @Synchronized
    fun serveKeys(rzvId: String, bundlePlaintext: String) {
        val key = activeKeys[rzvId] ?: run { log("[Rendezvous] serveKeys: no session for $rzvId"); return }
        val sharedSecret = activeSharedSecrets[rzvId] ?: return
        if (keysControl[rzvId] == null) {
            val derivedKey = CryptoManager.deriveRendezvousKey(key, sharedSecret)
            val encKeys = CryptoManager.encryptPayloadGcm(derivedKey, bundlePlaintext)
            val keysCtBytes = Base64.getDecoder().decode(encKeys)
            
            val manifest = files.offer(keysCtBytes, RZV_CHUNK)
            val manifestBytes = FileWire.encodeManifest(manifest)
            
            val ctrl = ByteBuffer.allocate(8 + manifestBytes.size)
            ctrl.put(rzvId.toByteArray()); ctrl.put(manifestBytes)
            keysControl[rzvId] = ctrl.array()
            
            log("[Rendezvous] Serving network keys for $rzvId (${manifest.chunkCount} chunks)")
            log("[Step] Delivering network keys (${manifest.chunkCount} chunks)\u2026")
        }
        // Set before advertising so the loop below runs until onDone or stopServing removes it.
        awaitingDone[rzvId] = true
        sendFor(rzvId, 19, keysControl[rzvId]!!)
        // Each call starts its own advertise thread.
        driveKeyAdvertise(rzvId)
    }

    @Synchronized
    fun onKeys(peerId: String, payload: ByteArray) {
        if (payload.size <= 8) return
        
        val buf = ByteBuffer.wrap(payload)
        val idBytes = ByteArray(8); buf.get(idBytes)
        val id = String(idBytes)
        sessionPeer[id] = peerId

        val key = activeKeys[id] ?: return
        val sharedSecret = activeSharedSecrets[id] ?: return
        val manifestBytes = ByteArray(payload.size - 8); buf.get(manifestBytes)
        
        val derivedKey = CryptoManager.deriveRendezvousKey(key, sharedSecret)
        val manifest = try { FileWire.decodeManifest(manifestBytes) } catch (_: Exception) { return }
        
        if (!files.have(manifest.root) && !downloads.containsKey(toHex(manifest.root))) {
            files.beginDownload(manifest)
            downloads[toHex(manifest.root)] = PendingDownload(id, 2, derivedKey)
            log("[Rendezvous] Pulling network keys $id (${manifest.chunkCount} chunks)")
            log("[Step] Handshake accepted \u2014 receiving network keys: 0/${manifest.chunkCount}")
            drivePump()
        }
        tick()
    }

    /**
     * Sends the bare id six times at 600 ms intervals, about 3.6 seconds in all, on a daemon
     * thread; an interrupt ends the repeats early.
     */
    fun confirmJoined(rzvId: String) {
        val done = rzvId.toByteArray()
        Thread({
            repeat(6) { sendFor(rzvId, 20, done); try { Thread.sleep(600) } catch (_: InterruptedException) { return@Thread } }
        }, "Rendezvous-Done").apply { isDaemon = true; start() }
    }

    fun onDone(payload: ByteArray) {
        if (payload.isEmpty()) return
        // Only the first 8 bytes form the id; shorter payloads use what is there.
        val id = String(payload.sliceArray(0 until minOf(payload.size, 8)))
        // remove returns non-null only for the first matching message, so the six repeats from
        // confirmJoined fire onJoinerConfirmed once.
        if (awaitingDone.remove(id) != null) {
            log("[Step] Member confirmed receipt \u2014 join complete \uD83C\uDF89")
            onJoinerConfirmed?.invoke(id)
        }
    }

    var onNetworkKeysReceived: ((String, String) -> Unit)? = null
    var onJoinerConfirmed: ((String) -> Unit)? = null
    var onHandshakeReceived: ((String, ByteArray, String) -> Unit)? = null

    /**
     * Undecodable requests are dropped; valid ones are queued so the caller's thread never sends
     * chunks itself.
     */
    fun onChunkReq(peerId: String, payload: ByteArray) {
        val req = try { FileWire.decodeChunkRequest(payload) } catch (_: Exception) { return }
        serveQueue.offer(peerId to req)
        startServeWorker()
    }

    private val serveQueue = LinkedBlockingQueue<Pair<String, Pair<ByteArray, List<Int>>>>()
    private val serving = AtomicBoolean(false)

    private fun startServeWorker() {
        // The flag lets only one worker drain the queue at a time.
        if (!serving.compareAndSet(false, true)) return
        Thread {
            try {
                while (true) {
                    // The worker exits after 5 seconds with no requests.
                    val item = serveQueue.poll(5, TimeUnit.SECONDS) ?: break
                    val (peerId, req) = item
                    serveChunks(peerId, req.first, req.second)
                }
            } catch (_: InterruptedException) {
            } finally {
                serving.set(false)
                // Restarts if a request was queued after the final poll timed out but before the
                // flag was cleared, so it is not stranded.
                if (serveQueue.isNotEmpty()) startServeWorker()
            }
        }.apply { isDaemon = true; name = "Rendezvous-Serve"; start() }
    }

    @Synchronized
    private fun serveChunks(peerId: String, fileHash: ByteArray, indices: List<Int>) {
        if (!files.have(fileHash)) return
        var n = 0
        for (i in indices) {
            val served = files.serve(fileHash, i) ?: continue
            val (chunk, proof) = served
            hub.sendRendezvousTo(peerId, 18, FileWire.encodeChunkData(fileHash, i, chunk, proof))
            // Pauses 15 ms after every 12 chunks sent; a 64-index request sleeps five times, about
            // 75 ms in total.
            if (++n % SERVE_BURST == 0) try { Thread.sleep(SERVE_PACE_MS) } catch (_: InterruptedException) {}
        }
    }

    fun onChunkData(peerId: String, payload: ByteArray) {
        val cd = try { FileWire.decodeChunkData(payload) } catch (_: Exception) { return }
        // Recorded before the download lookup, so any sender of chunks for a root becomes its
        // preferred source.
        downloadPeer[toHex(cd.fileHash)] = peerId

        var completedDownload: PendingDownload? = null
        var assembledBytes: String? = null
        var progressMsg: String? = null

        synchronized(this) {
            val download = downloads[toHex(cd.fileHash)] ?: return
            // Comparing completeness before and after this chunk means only the chunk that
            // finishes the file triggers assembly.
            val wasComplete = files.isComplete(cd.fileHash)
            val accepted = files.onChunkData(cd)
            
            if (!wasComplete && files.isComplete(cd.fileHash)) {
                downloads.remove(toHex(cd.fileHash))
                val assembledRaw = files.assembled(cd.fileHash)
                if (assembledRaw != null) {
                    val encB64 = Base64.getEncoder().encodeToString(assembledRaw)
                    // The assembled bytes are Base64-encoded only because decryptPayloadGcm takes
                    // the same text form that encryptPayloadGcm produced.
                    assembledBytes = CryptoManager.decryptPayloadGcm(download.derivedKey, encB64)
                    completedDownload = download
                }
            } else if (accepted) {
                val (got, total) = files.progress(cd.fileHash)
                progressMsg = when (download.kind) {
                    0 -> "Receiving invite keys: $got/$total"
                    1 -> "Receiving member keys: $got/$total"
                    else -> "Receiving network keys: $got/$total"
                }
            }
        }
        
        // Callbacks run after the synchronized block, so the lock is not held while their work
        // runs.
        if (completedDownload != null && assembledBytes != null) {
            val dl = completedDownload!!
            val text = assembledBytes!!
            when (dl.kind) {
                0 -> {
                    log("[Rendezvous] Fetched invite ${dl.id} successfully!")
                    log("[Step] Invite keys received \u2713")
                    // Clearing it stops resendRequest and makes onReply ignore further replies.
                    fetchingRzvId = null
                    onTokenReceived?.invoke(text)
                }
                1 -> {
                    log("[Step] Member keys received \u2014 verifying\u2026")
                    // An empty array stands in when the token's network id could not be read.
                    val netId = activeNetworkIds[dl.id] ?: ByteArray(0)
                    onHandshakeReceived?.invoke(text, netId, dl.id)
                }
                else -> {
                    log("[Step] Network keys received \u2014 unlocking\u2026")
                    onNetworkKeysReceived?.invoke(text, dl.id)
                }
            }
        } else {
            // Non-final chunks log progress and request the next batch at once.
            progressMsg?.let { log("[Step] $it") }
            tick()
        }
    }

    @Synchronized
    fun tick() {
        val now = System.currentTimeMillis()
        for (root in files.activeDownloads()) {
            files.reap(root, now, TIMEOUT_MS)
            val need = files.nextBatch(root, MAX_INFLIGHT, now)
            if (need.isEmpty()) continue
            val req = FileWire.encodeChunkRequest(root, need)
            // Prefers the peer that sent chunks, then the peer of the download's session, and
            // broadcasts only when neither is known.
            val p = downloadPeer[toHex(root)] ?: downloads[toHex(root)]?.let { sessionPeer[it.id] }
            if (p != null) hub.sendRendezvousTo(p, 17, req)
            else hub.broadcastRendezvous(17, req)
        }
    }

    private fun drivePump() {
        // Ensures a single pump thread, which ticks every 150 ms until no downloads remain.
        if (!pumping.compareAndSet(false, true)) return
        Thread {
            try {
                while (downloads.isNotEmpty()) {
                    tick()
                    Thread.sleep(150)
                }
            } catch (_: InterruptedException) {
            } finally {
                pumping.set(false)
            }
            // Re-launched only after a normal exit, so a tick that throws cannot respawn it forever.
            if (downloads.isNotEmpty()) drivePump()
        }.apply { isDaemon = true; name = "Rendezvous-Pump"; start() }
    }

    private fun driveKeyAdvertise(rzvId: String) {
        Thread {
            var n = 0
            try {
                // At most 120 rounds of 1.5 seconds, about three minutes, unless the done message
                // arrives first.
                while (awaitingDone[rzvId] == true && n < 120) {
                    // Re-sends the keys advertisement in case the joiner missed it, and ticks for
                    // any local downloads.
                    keysControl[rzvId]?.let { sendFor(rzvId, 19, it) }
                    tick()
                    Thread.sleep(1500); n++
                }
            } catch (_: InterruptedException) {}
        }.apply { isDaemon = true; name = "Rendezvous-Keys-$rzvId"; start() }
    }

    /**
     * A null id or an id with no known peer falls back to broadcast.
     */
    private fun sendFor(rzvId: String?, type: Byte, packet: ByteArray) {
        val p = rzvId?.let { sessionPeer[it] }
        if (p != null) hub.sendRendezvousTo(p, type, packet) else hub.broadcastRendezvous(type, packet)
    }

    private fun toHex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
    private fun unb64(s: String) = Base64.getDecoder().decode(s)

    private companion object {
        const val MAX_INFLIGHT = 64
        // Chunk size used when offering each encrypted token, handshake or key bundle.
        const val RZV_CHUNK = 4096
        const val SERVE_BURST = 12
        const val SERVE_PACE_MS = 15L
        const val TIMEOUT_MS = 6000L
    }
}
