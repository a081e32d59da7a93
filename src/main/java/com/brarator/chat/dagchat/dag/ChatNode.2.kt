package com.brarator.chat.dagchat.dag

import com.brarator.chat.protocol.Hashes
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import org.json.JSONObject

/**
 * Ingest, incoming nodes, node requests and responses, and stored dictionary entries are all
 * handled as tasks on exec.
 */
class ChatNode(
    private val broadcaster: DagBroadcaster,
    private val log: (String) -> Unit,
    private val nextLocalSeq: () -> Long,
    private val db: DagDatabase,
    private val exec: ExecutorService,
    private val handler: DagPayloadHandler
) {
    /**
     * DEFER nodes are held in quarantine and retried by drainQuarantine after a later acceptance.
     */
    private enum class Accept { ACCEPTED, REJECTED, DEFER }

    var inviteHandshakeListener: ((DagPayloadEnvelope) -> Unit)? = null
    var keyRequestListener: ((networkIdHash: ByteArray, requesterUserHash: ByteArray) -> Unit)? = null

    /** Parses a node and runs acceptance on the executor, waiting for the result. */
    fun dagIngest(bytes: ByteArray): Boolean {
        // Any parse failure rejects the bytes outright.
        val p = try { DagNodePacket.fromJson(String(bytes, Charsets.UTF_8)) }
                catch (e: Exception) { return false }
        // The id hash needs both hashes, so a packet missing either is rejected before any work is
        // queued.
        if (p.networkIdHash == null || p.userHash == null) return false

        // Blocks until the task finishes. Calling this from a task already running on exec would
        // wait on itself if exec has a single thread.
        val prior = exec.submit(Callable {
            val idHash = computeIdHash(p.timestamp, p.networkIdHash, p.mother,
                p.father, p.userHash, p.payload)
            p.idHash = idHash
            // A node that is already stored counts as success, so a duplicate is not an error.
            if (dagExists(idHash)) return@Callable true

            when (tryAcceptNode(p)) {
                // A newly accepted node may be what quarantined nodes were waiting for, so the
                // quarantine is retried after each acceptance.
                Accept.ACCEPTED -> { drainQuarantine(); true }
                // A deferred node is quarantined and still reported as success. Only REJECTED
                // returns false.
                Accept.DEFER -> { quarantine(p); true }
                Accept.REJECTED -> false
            }
        }).get()
        return prior
    }

    /**
     * Returns null when the user is unknown or has no stored key.
     */
    fun uovPubOf(userHash: ByteArray): ByteArray? = read { db ->
        db.queryFirst("SELECT UOVPublicKey FROM User WHERE PublicKeyHash = ?", arrayOf(userHash)) {
            it.blobOrNull("UOVPublicKey")
        }
    }

    fun selfProfileCommand(): DagTransactionCommand? =
        db.queryFirst(
            "SELECT * FROM UserProfile WHERE PublicKeyHash = ?",
            arrayOf(identity.userHash)
        ) { r ->
            cmd(
                "UserProfile",
                "PublicKeyHash" to b64(identity.userHash),
                "Username" to r.strOrNull("Username"),
                "FirstName" to r.strOrNull("FirstName"),
                "LastName" to r.strOrNull("LastName"),
                "CustomStatus" to r.strOrNull("CustomStatus"),
                "AvatarFileHash" to r.blobOrNull("AvatarFileHash")?.let { b64(it) })
        }

    private fun selfUserCommand(): DagTransactionCommand = cmd(
        "User",
        "PublicKeyHash" to b64(identity.userHash),
        "UOVPublicKey" to b64(identity.uovPub),
        "McEliecePublicKey" to b64(identity.mceliecePub),
        "McEliecePublicKeyHash" to b64(identity.mceliecePubHash)
    )

    private fun resolveNetworkForChannel(channelIdHash: ByteArray?): ByteArray? {
        if (channelIdHash == null) return null
        // Returns null when the channel is not stored.
        return db.queryFirst("SELECT NetworkIdHash FROM Channel WHERE IdHash = ?", arrayOf(channelIdHash)) {
            it.blobOrNull("NetworkIdHash")
        }
    }

    // The watermark only ever moves forward in time.
    private fun updateLastPropagated(networkIdHash: ByteArray?, idHash: ByteArray, timestamp: Long) {
        if (networkIdHash == null) return
        val lastTs = db.queryFirst(
            "SELECT Timestamp FROM LastPropagated WHERE NetworkIdHash = ?",
            arrayOf(networkIdHash)
        ) { it.longOf("Timestamp") } ?: -1L
        // The comparison is strict, so an equal timestamp keeps the stored row. The -1 default
        // lets the first timestamp of zero or more set the watermark.
        if (timestamp > lastTs) {
            db.exec(
                "INSERT OR REPLACE INTO LastPropagated (NetworkIdHash, IdHash, Timestamp) VALUES (?, ?, ?)",
                networkIdHash, idHash, timestamp
            )
            log("[Watermark] Advanced LastPropagated for network ${short6(networkIdHash)} to ${short6(idHash)} (@$timestamp)")
        }
    }

    // A peer referenced this node; if it is one of mine, advance the watermark.
    private fun observePropagation(idHash: ByteArray) {
        db.queryFirst(
            "SELECT UserHash, Timestamp, NetworkIdHash FROM DAG WHERE IdHash = ?",
            arrayOf(idHash)
        ) {
            // A row with a null UserHash is treated as not mine.
            Triple(
                it.blobOrNull("UserHash")?.contentEquals(myUserHash) ?: false,
                it.longOf("Timestamp"),
                it.blobOrNull("NetworkIdHash")
            )
        }?.let { (isMine, current_ts, ih) ->
            if (isMine) updateLastPropagated(ih, idHash, current_ts)
        }
    }

    private fun onUnknownSigner(entry: DictEntry) {
        // Learn the public keys carried in an InviteHandshake envelope.
        if (entry.kind != 0) return
        val jsonStr = entry.value.toString(Charsets.UTF_8)
        val env = try { DagPayloadEnvelope.fromJson(jsonStr) } catch (e: Exception) { null }
        if (env?.type != "InviteHandshake") return
        try {
            val doc = org.json.JSONObject(env.plaintextJson!!)
            val cmds = DagTransactionCommand.listFromJson(doc.getJSONArray("UserTransaction").toString())
            // Only the first User command is read. INSERT OR IGNORE keeps any existing row for
            // that hash. The McEliece hash is derived locally with Hashes.id and not taken from
            // the message.
            cmds.firstOrNull { it.table == "User" }?.let { c ->
                val userHash = unb64(c.data["PublicKeyHash"] as String)
                val sUovBytes = unb64(c.data["UOVPublicKey"] as String)
                val sMceBytes = unb64(c.data["McEliecePublicKey"] as String)
                // Store the sender's keys
                db.exec(
                    "INSERT OR IGNORE INTO User (PublicKeyHash, UOVPublicKey, McEliecePublicKey, McEliecePublicKeyHash, McElieceKeyTimestamp) VALUES (?,?,?,?,?)",
                    userHash,
                    sUovBytes,
                    sMceBytes,
                    Hashes.id(sMceBytes),
                    now()
                )
            }
        } catch (e: Exception) {
            // Malformed handshake or keys — ignore
        }
    }

    /**
     * Handles a stored dictionary entry on the executor: envelopes (kind 0),
     * and tip proofs or key requests (kind 1).
     */
    private fun onDictEntryStored(entry: DictEntry) {
        exec.submit {
            if (entry.kind == 0) {
                val jsonStr = entry.value.toString(Charsets.UTF_8)
                // An unparseable envelope is dropped without logging.
                val env = try { DagPayloadEnvelope.fromJson(jsonStr) } catch (e: Exception) { null } ?: return@submit
                when (env.type) {
                    "InviteHandshake" -> {
                        inviteHandshakeListener?.invoke(env)
                    }
                    "KeyDelivery" -> {
                        // Only act on a delivery addressed to me.
                        if (env.targetUserHash?.contentEquals(myUserHash) == true) {
                            // A missing signer is passed as an empty array.
                            handler.applyKeyDelivery(env, entry.signerHash ?: ByteArray(0), entry.createdAt)
                            // A new key arrived, so deferred nodes may now be applicable.
                            nextLocalSeq()
                            reapplyDeferred()
                        }
                    }
                    "DmRatchetSetup" -> {
                        // Only act on a setup addressed to me.
                        if (env.targetUserHash?.contentEquals(myUserHash) == true) {
                            onDmRatchetSetup(env, entry.signerHash ?: ByteArray(0))
                        }
                    }
                    "GroupRatchetSeed" -> {
                        // Group-wide: not filtered by target.
                        onGroupRatchetSeed(env, entry.signerHash ?: ByteArray(0))
                    }
                }
            } else if (entry.kind == 1) {
                val jsonStr = entry.value.toString(Charsets.UTF_8)
                // This is a substring test made before parsing. Text containing both markers takes
                // the TipProof branch.
                if (jsonStr.contains("\"TipProof\"")) {
                    val tp = try { org.json.JSONObject(jsonStr) } catch (e: Exception) { null } ?: return@submit
                    val missing = mutableSetOf<ByteArray>()
                    val chains = mutableListOf<Pair<ByteArray, ByteArray?>>()
                    val sid = entry.networkIdHash

                    tp.optString("newestSeen", "").takeIf { it.isNotEmpty() }?.let { b64 ->
                        unb64(b64)?.let { ns ->
                            observePropagation(ns)
                            if (!dagExists(ns)) missing.add(ns)
                        }
                    }
                    tp.optString("personalHead", "").takeIf { it.isNotEmpty() }?.let { b64 ->
                        unb64(b64)?.let { ph ->
                            observePropagation(ph)
                            if (!dagExists(ph)) {
                                val signer = entry.signerHash
                                // Gets the newest node this signer has stored in the network. The
                                // chain is requested back to it, or to its start when this is
                                // null.
                                val since = if (signer != null) {
                                    db.queryFirst(
                                        "SELECT IdHash FROM DAG WHERE UserHash = ? AND NetworkIdHash = ? ORDER BY Timestamp DESC LIMIT 1",
                                        arrayOf(signer, sid)
                                    ) { it.blobOrNull("IdHash") }
                                } else null
                                chains.add(Pair(ph, since))
                            }
                        }
                    }
                    requestNodesAndChains(missing, chains)
                } else if (jsonStr.contains("\"KeyRequest\"")) {
                    // Only a well-formed JSON request is considered.
                    try { org.json.JSONObject(jsonStr) } catch (e: Exception) { null } ?: return@submit
                    val sid = entry.networkIdHash
                    val requester = entry.signerHash
                    // Unsigned requests and my own requests are ignored.
                    if (requester == null || requester.contentEquals(myUserHash)) return@submit
                    val perms = db.queryFirst(
                        "SELECT Perms FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ?",
                        arrayOf(sid, requester)
                    ) { it.intOf("Perms") } ?: 0
                    // The requester needs a nonzero Perms row for this network. A missing row
                    // counts as 0 and is ignored.
                    if (perms > 0)
                        keyRequestListener?.invoke(sid, requester)
                }
            }
        }
    }

    fun handleIncoming(packet: DagNodePacket) {
        // Errors are logged here and never reach the caller, which returns before processing
        // finishes.
        exec.submit {
            try {
                handleIncomingLocked(packet)
            } catch (e: Exception) {
                log("[DAG] handle error: ${e.message}")
            }
        }
    }

    private fun handleIncomingLocked(packet: DagNodePacket) {
        if (packet.networkIdHash == null || packet.userHash == null) return
        val idHash = computeIdHash(packet.timestamp, packet.networkIdHash, packet.mother,
            packet.father, packet.userHash, packet.payload)
        packet.idHash = idHash
        if (dagExists(idHash)) return

        when (tryAcceptNode(packet)) {
            // Only accepted nodes are relayed. Rejected ones are dropped without a log entry.
            Accept.ACCEPTED -> { relay(packet); drainQuarantine() }
            Accept.DEFER -> quarantine(packet)
            Accept.REJECTED -> {}
        }
    }

    /**
     * Answers a peer's request for nodes by hash and for chains followed back
     * through their father links.
     */
    fun handleNodeRequest(peerId: String, payload: ByteArray) {
        exec.submit {
            try {
                val req = JSONObject(String(payload))
                val out = mutableListOf<DagNodePacket>()
                
                req.optJSONArray("hashes")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val h = unb64(arr.getString(i))
                        observePropagation(h)
                        getPacket(h)?.let { out.add(it) }
                    }
                }
                
                req.optJSONArray("chains")?.let { chains ->
                    for (i in 0 until chains.length()) {
                        val c = chains.getJSONObject(i)
                        // A missing "from" throws and aborts the whole request, so hashes already
                        // collected are not sent either.
                        var curr: ByteArray? = unb64(c.getString("from"))
                        val until = if (c.has("until")) unb64(c.getString("until")) else null
                        // The default and the cap are both 200. For example, max 500 becomes 200.
                        // Zero or a negative value yields an empty chain.
                        val max = c.optInt("max", 200).coerceAtMost(200)
                        
                        observePropagation(curr!!)
                        // We'll follow the 'father' pointer backwards
                        val chain = mutableListOf<DagNodePacket>()
                        var steps = 0
                        // Yields at most max nodes. For example, with max 3 the loop adds 3 nodes
                        // and steps reaches 3.
                        while (curr != null && steps < max) {
                            val p = getPacket(curr!!)
                            if (p == null) break
                            chain.add(p)
                            
                            val parent = p.father
                            // A node with no father ends the chain.
                            if (parent == null) break 
                            // The until node itself is not included; the chain stops at its child.
                            if (until != null && parent.contentEquals(until)) break
                            // If until is specified but not found, we stop at missing parent
                            
                            curr = parent
                            steps++
                        }
                        // Add oldest first
                        out.addAll(chain.reversed())
                    }
                }
                
                // Nothing is sent when no requested node is stored.
                if (out.isNotEmpty()) {
                    broadcaster.sendTo(peerId, 7.toByte(), frameNodes(out))
                }
            } catch (e: Exception) { 
                log("[NodeRequest] Failed: ${e.message}")
            }
        }
    }

    private fun getPacket(hash: ByteArray): DagNodePacket? = db.queryFirst(
        "SELECT * FROM DAG WHERE IdHash = ?", arrayOf(hash)
    ) { r ->
        DagNodePacket(
            r.blobOrNull("IdHash"), r.blobOrNull("NetworkIdHash"),
            r.longOf("Timestamp"), r.blobOrNull("Mother"),
            r.blobOrNull("Father"), r.blobOrNull("UserHash"),
            r.strOrNull("Payload"), r.blobOrNull("UOVSignature")
        )
    }

    fun handleNodeResponse(payload: ByteArray) {
        exec.submit {
            try {
                val arr = MuxerPayloadCoder.unpack(payload)
                for (e in arr) {
                    if (e !is JSONObject) continue
                    val json = e.toString() // Our packets come as JSON objects acting as DagNodePacket
                    val p = try { DagNodePacket.fromJson(json) } catch (t: Throwable) { continue }

                    // A packet whose signature is already in HashPair is skipped before its id
                    // hash is computed.
                    val known = db.queryFirst("SELECT 1 FROM HashPair WHERE Merkle = ?", arrayOf(p.signature)) { true } ?: false
                    if (known) continue
                    // The counter is one past the current maximum, so an empty table starts at 0.
                    val counter = (db.queryFirst("SELECT MAX(Counter) FROM HashPair", emptyArray<Any?>()) { it.intAt(0) } ?: -1) + 1
                    db.exec("INSERT OR IGNORE INTO HashPair (Buggy, Merkle, Counter) VALUES (?, ?, ?)",
                        p.userHash, p.signature, counter)

                    // When idHash is absent and a required hash is null, this throws. The outer
                    // catch then abandons the rest of the batch and skips drainQuarantine.
                    val idHash = p.idHash ?: computeIdHash(p.timestamp, p.networkIdHash!!, p.mother, p.father, p.userHash!!, p.payload)
                    p.idHash = idHash
                    if (dagExists(idHash)) continue
                    // Deferred and rejected nodes from a response are dropped rather than
                    // quarantined.
                    if (tryAcceptNode(p) == Accept.ACCEPTED) {
                        relay(p)
                    }
                }
                // The quarantine is drained once per batch, not after each accepted node.
                drainQuarantine()
            } catch (t: Throwable) { log("[DAG] node-response error: ${t.message}") }
        }
    }

}
