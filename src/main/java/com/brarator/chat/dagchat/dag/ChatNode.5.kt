package com.brarator.chat.dagchat.dag

import com.brarator.chat.dagchat.crypto.CryptoManager
import com.brarator.chat.protocol.FileSync
import com.brarator.chat.protocol.FileTransfer
import com.brarator.chat.protocol.FileWire
import com.brarator.chat.protocol.LoRaBridge
import com.brarator.chat.protocol.RatchetSessions
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ChatNode(
    dbPath: String,
    identity: Identity,
    private val broadcaster: DagBroadcaster,
    private val log: (String) -> Unit = {},
) {
    private val db = DagDatabase(dbPath)
    // All work below runs on this one daemon thread, so DAG, database and file-state access is
    // serialized. The public methods block on get(), so calling one of them from a task already on
    // this thread would wait forever.
    private val exec: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "Beacon-dag").apply { isDaemon = true } }

    internal val dict = dictStore.load()
    private val rng = SecureRandom()

    // ─── 1:1 DM and per-channel group ratchet sessions ───
    private val sessions = RatchetSessions(identity, dictStore, dict.groupGen, dict.recvSeed)
    // Thread-safe set of channel ids, as base64, for which our sender seed is already published.
    private val myGroupSeeds = ConcurrentHashMap.newKeySet<String>()

    private val files = FileTransfer(dictStore, dict.fileManifests, dict.fileBlobs, dict.fileHave)
    private val loRaReassembler = run {
        val r = LoRaBridge.Reassembler()
        r
    }
    private val FILE_MAX_INFLIGHT = 64
    private val FILE_TIMEOUT_MS = 30_000L

    private val handler = DagPayloadHandler(identity, db, log,
        onRatchetSetup = { env, sender -> onDmRatchetSetup(env, sender) },
        onGroupSeed = { env, sender -> onGroupRatchetSeed(env, sender) },
    )

    internal fun openConversationPayload(env: DagPayloadEnvelope, sender: ByteArray): String? {
        val cid = env.channelIdHash ?: return null
        val hdr = env.ratchetHeader ?: return null
        val ct = unb64(env.ciphertextBase64 ?: return null) ?: return null
        val plain =
            when (channelType(cid)) {
                // group channel
                1 -> sessions.groupOpen(cid, sender, hdr, ct)
                // direct message channel
                0 -> dmPeer(cid)?.let { sessions.dmOpen(it, hdr, ct) }
                else -> null
            }
        // The result is null when any field is missing, the payload fails to decode or open, or
        // the channel type is neither 0 nor 1.
        return plain?.toString(Charsets.UTF_8)
    }

    // DM initiator: publish the DmRatchetSetup envelope.
    private fun initDmRatchetInitiator(peer: ByteArray, peerMcPub: ByteArray, channelId: ByteArray, networkIdHash: ByteArray) {
        val setup =
            sessions.establishDmInitiator(
                myUserHash, peer,
                { u -> if (u.contentEquals(myUserHash)) identity.mceliecePub else peerMcPub },
                { pub -> CryptoManager.encapsulateFor(pub) },
            )
        val env = DagPayloadEnvelope("DmRatchetSetup", networkIdHash, channelId, peer, ciphertextBase64 = b64(sessions.encodeSetup(setup)))
        dictStore.createImmutable(networkIdHash, env.toJson().toByteArray(Charsets.UTF_8))
    }

    // DmRatchetSetup received → establish the responder side of the DM ratchet with the initiator.
    private fun onDmRatchetSetup(env: DagPayloadEnvelope, initiator: ByteArray) {
        val setupB64 = env.ciphertextBase64 ?: return
        val setup = try {
            sessions.decodeSetup(unb64(setupB64))
        } catch (e: Exception) {
            // A setup that cannot be decoded is dropped without a log entry.
            return
        }
        val ok =
            sessions.establishDmResponder(myUserHash, initiator, setup) { ct ->
                CryptoManager.decapsulate(ct, identity.mceliecePriv)
            }
        log("[DM] ${if (ok) "ratchet established with " else "ratchet setup failed from "}${short6(initiator)}")
    }

    // Group: create my sender seed once per channel and publish it encrypted with the channel key.
    private fun establishGroupSender(channelId: ByteArray, networkIdHash: ByteArray, channelKey: ByteArray) {
        // This runs only once per channel while this node is alive. The set is in memory only and
        // is keyed by base64 because ByteArray equality is by identity.
        if (!myGroupSeeds.add(b64(channelId))) return
        // A fresh 32-byte seed comes from SecureRandom, and only the channel key protects it on
        // the wire.
        val seed = ByteArray(32).also(rng::nextBytes)
        sessions.setGroupSendSeed(channelId, myUserHash, seed)
        val env =
            DagPayloadEnvelope(
                "GroupRatchetSeed", networkIdHash, channelId,
                ciphertextBase64 = CryptoManager.encryptPayloadGcm(channelKey, b64(seed)),
            )
        dictStore.createImmutable(networkIdHash, env.toJson().toByteArray(Charsets.UTF_8))
    }

    // GroupRatchetSeed received → store the sender's seed (decrypted with the channel key).
    private fun onGroupRatchetSeed(env: DagPayloadEnvelope, sender: ByteArray) {
        val cid = env.channelIdHash ?: return
        // Our own seed coming back and envelopes without a sender are ignored, so they never
        // overwrite a receive seed.
        if (sender.contentEquals(myUserHash) || sender.isEmpty()) return
        val (chanKey, _) = channelKeys(cid) ?: return
        val ct = env.ciphertextBase64 ?: return
        val seed = CryptoManager.decryptPayloadGcm(chanKey ?: return, ct) ?: return
        sessions.setGroupRecvSeed(cid, sender, unb64(seed))
        // Publish my own sender seed for this channel if not done yet.
        chanKey?.let { resolveNetworkForChannel(cid)?.let { n -> establishGroupSender(cid, n, it) } }
    }

    // Peer hash of a DM channel = the ACL recipient that is not myself.
    private fun dmPeer(channelId: ByteArray): ByteArray? =
        db.queryFirst("SELECT UserHash FROM ChannelACL WHERE ChannelIdHash = ? AND UserHash != ? LIMIT 1", arrayOf<Any>(channelId, myUserHash)) {
            // This takes the first ACL member that is not us. A DM channel is assumed to list us
            // and exactly one peer.
            it.blobOrNull("UserHash")
        }

    // ─── File transfer ───

    /** Offer a local file for transfer and return its encoded manifest. */
    fun offerFile(bytes: ByteArray): ByteArray = FileWire.encodeManifest(files.offer(bytes))

    /** Root hash of a local file's bytes. */
    fun fileHashOf(bytes: ByteArray): ByteArray = FileSync.manifest(bytes).root

    /** Start syncing a file only if its manifest auto-propagates; other files need an explicit [requestFile]. */
    fun autoAcceptAttachment(manifestBytes: ByteArray) {
        val m = try {
            FileWire.decodeManifest(manifestBytes)
        } catch (e: Exception) {
            return
        }
        // A file we already hold is never downloaded again. A manifest that fails to decode is
        // silently ignored.
        if (m.autoPropagates && !files.have(m.root)) {
            files.beginDownload(m)
            fileTick()
        }
    }

    /** Explicitly start syncing a file regardless of its auto-propagation flag. */
    fun requestFile(manifestBytes: ByteArray) {
        val m = try {
            FileWire.decodeManifest(manifestBytes)
        } catch (e: Exception) {
            return
        }
        // This skips the auto-propagation check but still skips files already held.
        if (!files.have(m.root)) {
            files.beginDownload(m)
            fileTick()
        }
    }

    /** Download progress of a file as a pair of chunk counts. */
    fun fileProgress(fileHash: ByteArray): Pair<Int, Int> = files.progress(fileHash)

    /** Assembled file bytes once the whole file is present, else null. */
    fun fileBytes(fileHash: ByteArray): ByteArray? = files.assembled(fileHash)

    /** Reap timed-out requests and request the next chunk batch for each active download. */
    fun fileTick() {
        exec.submit {
            val now = System.currentTimeMillis()
            for (fh in files.activeDownloads()) {
                files.reap(fh, now, FILE_TIMEOUT_MS)
                // At most 64 chunk requests are outstanding per file. A request older than 30 s is
                // reaped in the step before, which runs first in every tick.
                val batch = files.nextBatch(fh, FILE_MAX_INFLIGHT, now)
                if (batch.isNotEmpty()) {
                    broadcaster.broadcastTyped(11.toByte(), FileWire.encodeChunkRequest(fh, batch))
                }
            }
        }
    }

    /** Serve the requested chunks of a file we have to the requesting peer. */
    fun onFileRequest(peerId: String, payload: ByteArray) {
        exec.submit {
            val req = try {
                FileWire.decodeChunkRequest(payload)
            } catch (e: Exception) {
                return@submit
            }
            // Requests for files we don't hold are dropped. Chunk indices that cannot be served
            // are skipped one at a time.
            if (!files.have(req.first)) return@submit
            for (idx in req.second) {
                val (bytes, proof) = files.serve(req.first, idx) ?: continue
                broadcaster.sendTo(peerId, 12.toByte(), FileWire.encodeChunkData(req.first, idx, bytes, proof))
            }
        }
    }

    /** Absorb a received chunk; notify when the file completes, else chase the next batch. */
    fun onFileData(payload: ByteArray) {
        exec.submit {
            val cd = try {
                FileWire.decodeChunkData(payload)
            } catch (e: Exception) {
                return@submit
            }
            val wasComplete = files.isComplete(cd.fileHash)
            files.onChunkData(cd)
            // The listener fires only on the transition to complete. A duplicate chunk for a
            // finished file triggers neither the listener nor another tick.
            if (!wasComplete && files.isComplete(cd.fileHash)) fileReadyListener?.invoke(cd.fileHash)
            else fileTick()
        }
    }

    var fileReadyListener: ((ByteArray) -> Unit)? = null

    // ─── LoRa transport ───

    /** Split an outbound packet into LoRa fragments encoded as hex frames. */
    fun loRaOutbound(msgId: Int, packet: ByteArray): List<String> = LoRaBridge.fragment(msgId, packet).map { LoRaBridge.hexFrame(it) }

    /** Parse hex frames from a stream chunk; returns the packets completed by reassembly. */
    fun onLoRaFrame(streamChunk: String): List<ByteArray> = LoRaBridge.parseHexFrames(streamChunk).mapNotNull { loRaReassembler.offer(it) }

    // ─── Send ───

    /**
     * Seal [commands] with the channel's effective key and broadcast them inside the
     * channel's network. Returns false when the channel keys or network are unknown.
     */
    fun submitChannelTx(channelIdHash: ByteArray, commands: List<DagTransactionCommand>): Boolean =
        exec.submit<Boolean> {
            val (userKey, channelKey) = channelKeys(channelIdHash) ?: return@submit false
            val networkIdHash = resolveNetworkForChannel(channelIdHash) ?: return@submit false
            // With a per-user key, the channel key is combined with it. Without one, the bare
            // channel key seals the payload.
            val effKey = userKey?.let { CryptoManager.deriveEffectiveChannelKey(channelKey, it) } ?: channelKey
            val json = DagTransactionCommand.listToJson(commands)
            buildAndBroadcast(networkIdHash, sealChannelPayload(channelIdHash, effKey, json), json)
            true
        }.get()

    /** Network-level command: plaintext apply + encrypted broadcast. */
    fun submitNetworkTx(networkIdHash: ByteArray, commands: List<DagTransactionCommand>): Boolean =
        exec.submit<Boolean> {
            val networkKey =
                db.queryFirst("SELECT AES256EncryptionKey FROM Network WHERE IdHash = ?", arrayOf<Any>(networkIdHash)) {
                    it.blobOrNull("AES256EncryptionKey")
                } ?: return@submit false
            val json = DagTransactionCommand.listToJson(commands)
            try {
                // The local apply must succeed before anything is broadcast. If it throws, the
                // transaction is abandoned and false is returned with no broadcast.
                db.transaction { handler.applyOwnPlaintext(json, myUserHash, now()) }
            } catch (e: Exception) {
                return@submit false
            }
            val env =
                DagPayloadEnvelope(
                    "NetworkMessage", networkIdHash,
                    ciphertextBase64 = CryptoManager.encryptPayloadGcm(networkKey, json),
                )
            buildAndBroadcast(networkIdHash, env, null)
            true
        }.get()

    /**
     * Apply [commands] locally as plaintext, then broadcast them encrypted with each
     * network's key to every network that is not deleted.
     */
    fun submitPlaintextTx(commands: List<DagTransactionCommand>): Boolean =
        exec.submit<Boolean> {
            val json = DagTransactionCommand.listToJson(commands)
            try {
                db.transaction { handler.applyOwnPlaintext(json, myUserHash, now()) }
            } catch (e: Exception) {
                return@submit false
            }
            // Each live network gets its own ciphertext under its own key. A network with no
            // stored key is skipped and does not fail the call.
            db.queryEach("SELECT IdHash FROM Network WHERE IsDeleted = 0", emptyArray<Any>()) { r ->
                val networkIdHash = r.blobOrNull("IdHash") ?: return@queryEach
                val networkKey =
                    db.queryFirst("SELECT AES256EncryptionKey FROM Network WHERE IdHash = ?", arrayOf<Any>(networkIdHash)) {
                        it.blobOrNull("AES256EncryptionKey")
                    } ?: return@queryEach
                val env =
                    DagPayloadEnvelope(
                        "NetworkMessage", networkIdHash,
                        ciphertextBase64 = CryptoManager.encryptPayloadGcm(networkKey, json),
                    )
                buildAndBroadcast(networkIdHash, env, null)
            }
            true
        }.get()

    /**
     * Register a newcomer with their public keys and signed [userTxJson] on the
     * executor, then trigger a sync tick.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun registerNewcomer(newUserHash: ByteArray, uovPub: ByteArray, mceliecePub: ByteArray, userTxJson: String) {
        // A failure inside the task surfaces here as ExecutionException. The sync tick is
        // signalled only after registration has finished.
        exec.submit { registerNewcomerOnExecutor(this, newUserHash, uovPub, mceliecePub, userTxJson) }.get()
        broadcaster.onSyncTick()
    }

}
