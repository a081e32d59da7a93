package com.brarator.chat.dagchat.dag

import com.brarator.chat.dagchat.crypto.CryptoManager
import com.brarator.chat.protocol.Hashes
import com.brarator.chat.protocol.RatchetSessions
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

// ChatNode: storing DAG nodes, re-applying deferred nodes, building and broadcasting the node
// this device authors, rewinding unpropagated future history, emitting key requests and tip
// proofs, and choosing how a channel payload is sealed.
// Members used here that are declared elsewhere in the class:
//   val identity: Identity
//   val myUserHash: ByteArray
//   private fun currentParents(networkIdHash: ByteArray): Pair<ByteArray, ByteArray>
//   private fun now(): Long
//   private fun nodeContent(ts: Long, networkIdHash: ByteArray, mother: ByteArray?, father: ByteArray?, userHash: ByteArray, payload: String): ByteArray
//   private fun relay(packet: DagNodePacket)
//   private fun drainQuarantine()
//   private fun dmPeer(channelId: ByteArray): ByteArray?
class ChatNode(
    identity: Identity,
    dataDir: File,
    networkManager: NetworkManager,
    relay: Relay,
    val onLog: ((String) -> Unit)? = null,
) {
    /**
     * When onLog is null, log messages are dropped.
     */
    private val log: (String) -> Unit = { s -> onLog?.invoke("[Node] $s") ?: Unit }

    /**
     * A single daemon thread serialises the submitted work and does not keep the process alive on
     * exit.
     */
    private val exec: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ChatNode").apply { isDaemon = true }
    }

    private val db: DagDatabase = DagDatabase(File(dataDir, "dag_chat.db"))
    /**
     * emitKeyRequest and emitTipProof read this, so it must be assigned before either runs.
     */
    lateinit var dictStore: DictStore
        private set
    private val handler: DagPayloadHandler = DagPayloadHandler(db, identity) { m -> log(m) }

    // Ratchet sessions for DM and group channels.
    private val sessions: RatchetSessions = RatchetSessions(
        identity = identity,
        sign = { data -> identity.sign(data) },
        verifySig = { peerIdPub, data, sig -> identityVerify(peerIdPub, data, sig) },
        db = db,
    )

    /**
     * Keyed by b64 of the network id because ByteArray keys compare by identity, not content.
     */
    private val personalHeads = ConcurrentHashMap<String, ByteArray>()

    // Raw DAG insert; Applied records whether the payload has been applied.
    private fun insertDagNodeRaw(node: DagNodePacket, applied: Boolean) {
        // Applied is stored as 1 or 0.
        db.exec(
            "INSERT INTO DAG (IdHash, NetworkIdHash, Timestamp, Mother, Father, UserHash, Payload, UOVSignature, Applied) VALUES (?,?,?,?,?,?,?,?,?)",
            node.idHash, node.networkIdHash, node.timestamp, node.mother, node.father,
            node.userHash, node.payload, node.uovSignature, if (applied) 1L else 0L,
        )
    }

    // Re-try payloads that were deferred on earlier passes.
    private fun reapplyDeferred() {
        // Materialise rows first: the retry callbacks call db.{exec,queryFirst} themselves.
        val rows = ArrayList<Triple<ByteArray, ByteArray, Pair<Long, String>>>()
        // A row with a null IdHash, UserHash or Payload is skipped by the early return and is
        // never marked.
        db.queryEach(
            "SELECT IdHash, UserHash, Timestamp, Payload FROM DAG " +
                "WHERE Applied = 0 ORDER BY Timestamp ASC",
        ) { r ->
            rows.add(
                Triple(
                    r.blobOrNull("IdHash") ?: return@queryEach,
                    r.blobOrNull("UserHash") ?: return@queryEach,
                    Pair(r.longOf("Timestamp"), r.strOrNull("Payload") ?: return@queryEach),
                ),
            )
        }
        // Rows run oldest first, so an earlier payload is applied before a later one that may
        // depend on it.
        for ((id, sender, tsPayload) in rows) {
            val (ts, body) = tsPayload
            try {
                val env = DagPayloadEnvelope.fromJson(body)
                db.transaction {
                    // REJECTED is marked applied as well, so it is never retried. Only DEFERRED
                    // keeps Applied=0.
                    when (handler.applyEnvelope(env, sender, ts)) {
                        DagPayloadHandler.ApplyOutcome.APPLIED,
                        DagPayloadHandler.ApplyOutcome.REJECTED,
                        -> db.exec("UPDATE DAG SET Applied = 1 WHERE IdHash = ?", id)

                        DagPayloadHandler.ApplyOutcome.DEFERRED -> {}
                    }
                }
            } catch (_: Exception) {
                // Keep Applied=0 so a later pass retries it.
            }
        }
    }

    /**
     * Returns null when the network has no row. Null blob columns stay null instead of passing
     * through b64.
     */
    private fun getNetworkCommand(networkIdHash: ByteArray): DagTransactionCommand? =
        db.queryFirst(
            "SELECT * FROM Network WHERE IdHash = ?",
            networkIdHash,
        ) { r ->
            cmd("Network",
                "IdHash" to r.blobOrNull("IdHash")?.let { b64(it) },
                "CreatorHash" to r.blobOrNull("CreatorHash")?.let { b64(it) },
                "Name" to r.strOrNull("Name"),
                "DisplayName" to r.strOrNull("DisplayName"),
                "IconFileHash" to r.blobOrNull("IconFileHash")?.let { b64(it) },
                "AES256EncryptionKey" to r.blobOrNull("AES256EncryptionKey")?.let { b64(it) },
                "DefaultPerms" to r.longOf("DefaultPerms"),
                "IsDeleted" to r.longOf("IsDeleted"),
            )
        }

    private fun getChannelCommand(channelIdHash: ByteArray): DagTransactionCommand? =
        db.queryFirst(
            "SELECT * FROM Channel WHERE IdHash = ?",
            channelIdHash,
        ) { r ->
            cmd("Channel",
                "IdHash" to r.blobOrNull("IdHash")?.let { b64(it) },
                "NetworkIdHash" to r.blobOrNull("NetworkIdHash")?.let { b64(it) },
                "CreatorHash" to r.blobOrNull("CreatorHash")?.let { b64(it) },
                "Name" to r.strOrNull("Name"),
                "DisplayName" to r.strOrNull("DisplayName"),
                "Purpose" to r.strOrNull("Purpose"),
                "AES256EncryptionKey" to r.blobOrNull("AES256EncryptionKey")?.let { b64(it) },
                "Type" to r.longOf("Type"),
                "DefaultPerms" to r.longOf("DefaultPerms"),
                "IsDeleted" to r.longOf("IsDeleted"),
            )
        }

    // ── Outbound node construction ─────
    // Envelope built by the caller; localPlaintext supplies the body for the sender's own
    // projection.
    private fun buildAndBroadcast(
        networkIdHash: ByteArray,
        env: DagPayloadEnvelope,
        localPlaintext: String?,
    ) {
        val key = b64(networkIdHash)
        var (mother, father) = currentParents(networkIdHash)
        var ts = now()
        // Timestamp strictly after both parents.
        val motherTs = mother?.let {
            // A parent without a local row counts as 0 and adds no constraint. Example: parents at
            // 1000 and 1500 with now at 1200 give ts 1501.
            db.queryFirst("SELECT Timestamp FROM DAG WHERE IdHash = ?", it) { r ->
                r.longOf("Timestamp")
            }
        } ?: 0L
        val fatherTs = father?.let {
            db.queryFirst("SELECT Timestamp FROM DAG WHERE IdHash = ?", it) { r ->
                r.longOf("Timestamp")
            }
        } ?: 0L
        val maxParentTs = maxOf(motherTs, fatherTs)
        if (ts <= maxParentTs) ts = maxParentTs + 1
        // A node that would be stamped more than 5 minutes ahead of our own clock
        // means the local clock moved backwards: refuse to author and try to rewind
        // the own unpropagated future nodes.
        if (ts > now() + 300_000L) {
            log("Your clock appears to have moved backwards   fix your device clock. Refusing to author.")
            // The rewind result is ignored; nothing is authored whether or not it deleted
            // anything.
            attemptChainRewindLocked(networkIdHash)
            return
        }
        val payloadStr = env.toJson()
        val content = nodeContent(ts, networkIdHash, mother, father, myUserHash, payloadStr)
        // The id and the signature cover the same content bytes, and payloadStr is stored
        // verbatim, so the stored payload must never be re-serialised.
        val idHash = Hashes.id(content)
        val uovSig = identity.sign(content)
        val node = DagNodePacket(
            idHash, networkIdHash, ts, mother, father, myUserHash, payloadStr, uovSig,
        )
        try {
            if (localPlaintext != null) {
                // Own-plaintext projection and the node commit together.
                db.transaction {
                    handler.applyOwnPlaintext(localPlaintext, myUserHash, ts)
                    insertDagNodeRaw(node, true)
                }
            } else {
                // No local plaintext: only commit the node.
                db.transaction {
                    insertDagNodeRaw(node, true)
                }
            }
        } catch (e: Exception) {
            // On failure nothing is relayed and personalHeads keeps the previous head.
            log("[DAG] could not commit own node: ${e.message}")
            return
        }
        // The head moves and the node is relayed only after the commit succeeded, so peers never
        // receive a node that is missing locally.
        personalHeads[key] = idHash
        relay(node)
        drainQuarantine()
    }

    // ── Self-protection rewind ─────────────────────────
    // When the own personal head lies more than the slop ahead of the clock, delete the own
    // nodes stamped after that point, unless a peer may already have seen them (the
    // LastPropagated watermark reaches them). Never touches other authors' nodes.
    // Returns true if it deleted, false if it refused.
    private val BACKDATE_SLOP_MS = 300_000L

    private fun attemptChainRewindLocked(networkIdHash: ByteArray): Boolean {
        val key = b64(networkIdHash)
        // This returns false when no head is recorded for the network in personalHeads.
        val head = personalHeads[key] ?: return false

        val headTs = db.queryFirst(
            "SELECT Timestamp FROM DAG WHERE IdHash = ?", head,
        ) { it.longOf("Timestamp") } ?: return false

        // Example: now 1,000,000 gives a cutoff of 1,300,000. A head stamped 1,400,000 is rewound;
        // a head stamped 1,300,000 is left alone.
        val cutoff = now() + BACKDATE_SLOP_MS
        if (headTs <= cutoff) return false

        val suffix = ArrayList<ByteArray>()
        db.queryEach(
            "SELECT IdHash, Timestamp FROM DAG " +
                "WHERE NetworkIdHash = ? AND UserHash = ? AND Timestamp > ? " +
                "ORDER BY Timestamp DESC",
            networkIdHash, myUserHash, cutoff,
        ) { r -> suffix.add(r.blobOrNull("IdHash")!!) }
        if (suffix.isEmpty()) return false

        // Refuse if the LastPropagated watermark reaches the oldest node of the suffix:
        // a peer has already synced it.
        val watermarkTs = db.queryFirst(
            "SELECT Timestamp FROM LastPropagated WHERE NetworkIdHash = ?", networkIdHash,
        ) { it.longOf("Timestamp") } ?: -1L

        // Since suffix is newest→oldest, the oldest future node's timestamp is the minimum.
        val oldestFutureTs = db.queryFirst(
            "SELECT Timestamp FROM DAG WHERE IdHash = ?", suffix.last(),
        ) { it.longOf("Timestamp") } ?: java.lang.Long.MAX_VALUE

        // Equality counts as propagated. With no watermark row the value is -1, so any suffix
        // passes.
        if (watermarkTs >= oldestFutureTs) {
            log("[Rewind] Refused: Suffix intersects LastPropagated watermark. " +
                "A peer already saw it.")
            return false
        }

        // Atomic wipe: delete the unpropagated suffix from the ledger.
        db.transaction {
            for (h in suffix) {
                db.exec("DELETE FROM DAG WHERE IdHash = ?", h)
            }
        }

        // Reset the personal head to the newest remaining own node, if any.
        val newHead = db.queryFirst(
            "SELECT IdHash FROM DAG " +
                "WHERE NetworkIdHash = ? AND UserHash = ? " +
                "ORDER BY Timestamp DESC LIMIT 1",
            networkIdHash, myUserHash,
        ) { it.blobOrNull("IdHash") }
        if (newHead != null) {
            personalHeads[key] = newHead
        } else {
            personalHeads.remove(key)
        }

        log("[Rewind] SUCCESS. Deleted ${suffix.size} unpropagated future nodes. " +
            "Client must clear data to rebuild projections.")
        return true
    }

    // ── Key request ───────────────────────────
    // Publish a KeyRequest mutable for the network.
    private fun emitKeyRequest(networkIdHash: ByteArray) {
        val t = "keyreq".toByteArray(Charsets.UTF_8) + networkIdHash
        val body = JSONObject().put("type", "KeyRequest")
        dictStore.createMutable(networkIdHash, t, body.toString().toByteArray(Charsets.UTF_8))
        log("[KeyRequest] Emitted key request for network ${short6(networkIdHash)}")
    }

    // ── Tip proof ──────────────────
    // For every network, publish a TipProof mutable with the own personal head and the
    // newest node seen.
    fun emitTipProof() {
        // This runs on the single ChatNode thread and returns before any proof is published.
        exec.submit {
            db.queryEach("SELECT IdHash FROM Network") { r ->
                val networkId = r.blobOrNull("IdHash") ?: return@queryEach
                val head = personalHeads[b64(networkId)]
                // The newest locally stored node of the network serves as newestSeen.
                val newest = db.queryFirst(
                    "SELECT IdHash FROM DAG WHERE NetworkIdHash = ? ORDER BY Timestamp DESC LIMIT 1",
                    networkId,
                ) { rr -> rr.blobOrNull("IdHash") }
                val obj = JSONObject().apply {
                    put("type", "TipProof")
                    put("networkId", b64(networkId))
                    // org.json drops a key whose value is null, so a missing head or newest node
                    // omits the field entirely.
                    put("personalHead", head?.let { b64(it) })
                    put("newestSeen", newest?.let { b64(it) })
                }
                // The topic is the prefix followed by the network id, so each network gets its own
                // tip slot. The key request topic at 266 is built the same way.
                val tipTopic = "tips".toByteArray(Charsets.UTF_8) + networkId
                dictStore.createMutable(networkId, tipTopic, obj.toString().toByteArray(Charsets.UTF_8))
            }
        }
    }

    // ── Channel payload sealing ─────────────────────────────────
    // DM channels (type 0) are sealed with the DM ratchet session and group channels (type 1)
    // with the group session when one is available; otherwise the payload is encrypted with
    // the channel key.
    private fun channelType(channelId: ByteArray): Int? =
        db.queryFirst("SELECT Type FROM Channel WHERE IdHash = ?", channelId) { it.longOf("Type").toInt() }

    private fun sealChannelPayload(channelId: ByteArray, effKey: ByteArray, json: String): DagPayloadEnvelope {
        // Only the session paths use these bytes. The fallback encrypts the json string itself and
        // leaves header unset.
        val pt = json.toByteArray(Charsets.UTF_8)
        // A missing channel row (null) or an unknown type falls through to the channel-key path.
        when (channelType(channelId)) {
            0 -> {
                val peer = dmPeer(channelId)
                // The DM path also falls back when the peer is unknown, no session exists, or
                // dmSeal returns null.
                if (peer != null && sessions.hasDm(peer)) {
                    sessions.dmSeal(peer, pt)?.let { (hdr, ct) ->
                        return DagPayloadEnvelope(
                            type = "ChannelMessage",
                            channelId = channelId,
                            header = hdr,
                            ciphertext = b64(ct),
                        )
                    }
                }
            }
            1 -> {
                // A null result from groupSeal falls back to the channel key.
                sessions.groupSeal(channelId, pt)?.let { (hdr, ct) ->
                    return DagPayloadEnvelope(
                        type = "ChannelMessage",
                        channelId = channelId,
                        header = hdr,
                        ciphertext = b64(ct),
                    )
                }
            }
        }
        // No session available: encrypt with the channel key.
        return DagPayloadEnvelope(
            type = "ChannelMessage",
            channelId = channelId,
            ciphertext = CryptoManager.encryptPayloadGcm(effKey, json),
        )
    }
}
