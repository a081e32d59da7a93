package com.brarator.chat.dagchat.dag

import com.brarator.chat.protocol.WireReader
import java.util.concurrent.ExecutorService
import org.json.JSONArray
import org.json.JSONObject

class ChatNode(
    private val broadcaster: DagBroadcaster,
    private val log: (String) -> Unit,
    /** Executor on which all DAG work is run. */
    private val exec: ExecutorService,
    private val db: DagDatabase,
    /** Applies transaction payloads and verifies node signatures. */
    private val handler: DagPayloadHandler,
) {
    /**
     * DEFER means the node may become valid once missing state arrives. REJECTED means it never
     * will.
     */
    private enum class Accept { ACCEPTED, REJECTED, DEFER }
    /**
     * Thrown inside the transaction only to roll it back and signal a firewall refusal.
     */
    private class FirewallReject : Exception()

    /** Decodes a node response (uvarint count, then length-prefixed node bytes) and handles each node. */
    private fun processNodeResponse(payload: ByteArray) {
        /**
         * A decode failure stops the remaining nodes silently. Nodes handled before it stay
         * handled.
         */
        try {
            val r = WireReader(payload); val n = r.uvarint().toInt()
            // Entries that do not decode are skipped without stopping the rest.
            for (i in 0 until n) decodeNode(r.lenBytes())?.let { handleIncomingLocked(it) }
        } catch (_: Exception) {}
    }

    // ── Social-dictionary routing (dispatched onto the DAG executor) ────────
    fun handleDictDigest(peerId: String, payload: ByteArray) { exec.submit { dictStore.onDigestReceived(peerId, payload) } }
    fun handleDictRequest(peerId: String, payload: ByteArray) { exec.submit { dictStore.onRequestReceived(peerId, payload) } }
    fun handleDictEntries(payload: ByteArray) { exec.submit { dictStore.onEntriesReceived(payload) } }

    /** A device has just been identified — handled on the DAG executor. */
    fun handlePeerDiscovered(peerId: String) { exec.submit { dictStore.onPeerDiscovered(peerId) } }

    /** Periodic sync tick: re-requests the missing ancestors of quarantined nodes and lets the
     *  dictionary store and the broadcaster run their own ticks. */
    fun onSyncTick() {
        exec.submit {
            dictStore.onSyncTick()
            // Heal quarantined nodes: a missing mother is requested by hash; a missing father
            // is requested as a chain up to the sender's newest stored node on that network,
            // or by hash when the row lacks the sender or the network.
            val missing = LinkedHashSet<ByteArray>()
            // Entries are keyed by the father's base64 form because ByteArray keys compare by
            // identity, and that would let the same father be requested twice.
            val chainReqs = LinkedHashMap<String, Pair<ByteArray, ByteArray?>>() // father ⇒ (father, sender's newest node)
            db.queryEach(
                "SELECT Mother, Father, UserHash, NetworkIdHash FROM DAGQuarantine",
            ) { r ->
                r.blobOrNull("Mother")?.let { if (!dagExists(it)) missing.add(it) }
                r.blobOrNull("Father")?.let { father ->
                    if (!dagExists(father)) {
                        val user = r.blobOrNull("UserHash"); val nid = r.blobOrNull("NetworkIdHash")
                        if (user != null && nid != null) {
                            // The result is null when the sender has no stored node on that
                            // network, and the chain is then open-ended.
                            val until = db.queryFirst(
                                "SELECT IdHash FROM DAG WHERE UserHash = ? AND NetworkIdHash = ? " +
                                    "ORDER BY Timestamp DESC LIMIT 1",
                                arrayOf(user, nid),
                            ) { it.blobOrNull("IdHash") }
                            chainReqs[b64(father)] = father to until
                        } else missing.add(father)
                    }
                }
            }
            requestNodesAndChains(missing, chainReqs.values.toList())
        }
        // This runs on the calling thread right away, not on exec, so it does not wait for the
        // healing work above.
        broadcaster.onSyncTick()
    }


    private fun tryAcceptNode(packet: DagNodePacket): Accept {
        // A packet missing any required field is rejected at once; a later arrival cannot complete
        // it.
        val idHash = packet.idHash ?: return Accept.REJECTED
        val sender = packet.userHash ?: return Accept.REJECTED
        val payload = packet.payload ?: return Accept.REJECTED
        val srvId = packet.networkIdHash ?: return Accept.REJECTED

        // Nodes more than 300 s ahead of local time are rejected, not deferred; there is no lower
        // bound on age. E.g. a timestamp of now + 301000 ms is refused.
        if (packet.timestamp > now() + 300_000L) {
            log("[DAG] REJECT ${idHash.short6()} from ${sender.short6()}: " +
                "timestamp is ${(packet.timestamp - now()) / 1000}s ahead of our clock (limit 300s)")
            return Accept.REJECTED
        }
        // This comes before signature verification because the sender's key comes from the User
        // row.
        if (!userKnown(sender)) {
            log("[DAG] defer ${idHash.short6()}: sender ${sender.short6()} unknown (no User row yet)")
            return Accept.DEFER
        }

        val content = nodeContent(packet.timestamp, srvId, packet.mother, packet.father, sender, payload)
        // A missing signature is checked as an empty array and fails verification instead of being
        // skipped.
        if (!handler.verifySignatures(content, sender, packet.uovSignature ?: ByteArray(0))) {
            log("[DAG] REJECT ${idHash.short6()}: bad signature from ${sender.short6()} " +
                "(their UOV key here may be wrong or missing)")
            return Accept.REJECTED
        }
        val envelope = try { DagPayloadEnvelope.fromJson(payload) } catch (_: Exception) {
            // A payload that does not parse as an envelope is rejected.
            return Accept.REJECTED
        }

        // ── Father integrity + ordering ──────────────────────────────────────────────
        val father = packet.father
        if (father != null) {
            val fatherNode = db.queryFirst("SELECT UserHash, Timestamp FROM DAG WHERE IdHash = ?", arrayOf(father)) {
                it.blobOrNull("UserHash")!! to it.longOf("Timestamp")
            }
            if (fatherNode == null) {
                log("[DAG] defer ${idHash.short6()}: awaiting father ${father.short6()} from ${sender.short6()}")
                return Accept.DEFER
            }
            // A father written by someone else is rejected outright, because it can never become
            // valid.
            if (!fatherNode.first.contentEquals(sender)) {
                log("[Security Block] Father must continue the sender's own chain.")
                return Accept.REJECTED
            }
            // Equal timestamps are rejected, so a sender's chain strictly increases in time.
            if (packet.timestamp <= fatherNode.second) {
                log("[Security Block] Node timestamp must be strictly greater than Father's.")
                return Accept.REJECTED
            }
        } else {
            // A node without a father is a genesis, so it is refused if the sender already has any
            // node on this network.
            val existing = db.queryFirst(
                "SELECT 1 FROM DAG WHERE UserHash = ? AND NetworkIdHash = ? LIMIT 1",
                arrayOf(sender, srvId),
            ) { true }
            if (existing == true) {
                log("[Equivocation] Genesis fork detected for ${sender.short6()}.")
                return Accept.REJECTED
            }
        }

        // ── Mother ordering + propagation observation ────────────────────────────────
        packet.mother?.let { mother ->
            observePropagation(mother)
            val motherTs = db.queryFirst("SELECT Timestamp FROM DAG WHERE IdHash = ?", arrayOf(mother)) { it.longOf("Timestamp") }
            if (motherTs == null) {
                log("[DAG] defer ${idHash.short6()}: awaiting mother ${mother.short6()}")
                return Accept.DEFER
            }
            if (packet.timestamp <= motherTs) {
                log("[Security Block] Node timestamp must be strictly greater than Mother's.")
                return Accept.REJECTED
            }
        }

        // ── Equivocation fork detection (same sender + same father already stored) ──
        val forkCheck = if (father != null) {
            // This matches any stored node by this sender with the same father on any network, and
            // records the stored payload and the incoming packet as evidence.
            db.queryFirst(
                "SELECT Payload FROM DAG WHERE UserHash = ? AND Father = ?",
                arrayOf(sender, father),
            ) { it.strOrNull("Payload") }
        } else null
        if (forkCheck != null) {
            log("[Equivocation] Fork detected from ${sender.short6()} at Father ${father?.short6()}.")
            db.exec(
                "INSERT INTO ForkEvidence (UserHash, NetworkIdHash, FatherIdHash, PacketA, PacketB, DetectedAt) VALUES (?,?,?,?,?,?)",
                sender, srvId, father, forkCheck, packet.toJson(), now(),
            )
            return Accept.REJECTED
        }

        // ── Admit: firewall-screen the transaction, then store the node ──────────────
        // One transaction: the firewall verdict and its own insert commit together.
        return try {
            // The firewall verdict and the DAG insert share one transaction, so throwing
            // FirewallReject rolls back anything applyEnvelope wrote before refusing.
            db.transaction {
                when (handler.applyEnvelope(envelope, sender, packet.timestamp)) {
                    DagPayloadHandler.ApplyOutcome.REJECTED -> throw FirewallReject()
                    DagPayloadHandler.ApplyOutcome.APPLIED -> insertDagNodeRaw(packet, applied = true)
                    DagPayloadHandler.ApplyOutcome.DEFERRED -> insertDagNodeRaw(packet, applied = false)
                }
            }
            Accept.ACCEPTED
        } catch (_: FirewallReject) {
            log("[DAG] REJECT ${idHash.short6()}: ACL firewall refused ${sender.short6()}'s transaction")
            Accept.REJECTED
        } catch (e: MissingDependencyException) {
            // The transaction references state this device hasn't seen yet — defer,
            // don't forget: the node may become valid later.
            log("[DAG] defer ${idHash.short6()}: ${e.message}")
            Accept.DEFER
        } catch (e: Exception) {
            log("[DAG] defer ${idHash.short6()}: ${e::class.simpleName} ${e.message}")
            Accept.DEFER
        }
    }

    /** Intentionally does nothing: accepted nodes are not re-broadcast from here. */
    private fun relay(packet: DagNodePacket) {
    }

    /** Broadcasts a repair request: discrete node hashes under "hashes", and chains under
     *  "chains" (each with "from" and, when known, "until"). */
    private fun requestNodesAndChains(missing: Set<ByteArray>, chains: List<Pair<ByteArray, ByteArray?>>) {
        val req = JSONObject()
        val hashesArr = JSONArray()
        for (h in missing) hashesArr.put(b64(h))
        if (hashesArr.length() > 0) req.put("hashes", hashesArr)
        val chainsArr = JSONArray()
        for ((from, until) in chains) chainsArr.put(JSONObject().put("from", b64(from)).apply {
            if (until != null) put("until", b64(until))
        })
        if (chainsArr.length() > 0) req.put("chains", chainsArr)
        // An empty request is not broadcast.
        if (req.length() == 0) return
        broadcaster.broadcastTyped(6.toByte(), req.toString().toByteArray(Charsets.UTF_8))
        log("[DAG Repair] Requested ${hashesArr.length()} discrete nodes and ${chainsArr.length()} chains via Transport.")
    }

    private fun quarantine(p: DagNodePacket) {
        try { quarantineRaw(p) }
        catch (e: Exception) { log("[DAG] could not quarantine ${p.idHash?.short6()}: ${e.message}") }
    }

    /**
     * Stage a dependency-missing node into the quarantine database.
     */
    private fun quarantineRaw(p: DagNodePacket) {
        // Without an id or network the row cannot be keyed or matched to a chain, so the node is
        // dropped.
        val id = p.idHash ?: return
        val srv = p.networkIdHash ?: return
        // Store all fields so the node can be fully reconstructed when drainQuarantine
        // promotes it.
        db.exec(
            "INSERT OR REPLACE INTO DAGQuarantine (IdHash, NetworkIdHash, Timestamp, Mother, Father, UserHash, Payload, UOVSignature, FirstSeen) VALUES (?,?,?,?,?,?,?,?,?)",
            id, srv, p.timestamp, p.mother, p.father, p.userHash, p.payload,
            p.uovSignature, now(),
        )
        // Request a missing mother by hash, and a missing father as a chain up to the
        // sender's newest stored node on this network.
        val missing = LinkedHashSet<ByteArray>()
        val chains = ArrayList<Pair<ByteArray, ByteArray?>>()
        p.mother?.let { if (!dagExists(it)) missing.add(it) }
        p.father?.let { f ->
            if (!dagExists(f)) {
                // The head is null when the sender is unknown or has no node here yet; the chain
                // request then has no "until".
                val head = p.userHash?.let { u ->
                    db.queryFirst(
                        "SELECT IdHash FROM DAG WHERE UserHash = ? AND NetworkIdHash = ? ORDER BY Timestamp DESC LIMIT 1",
                        arrayOf(u, srv),
                    ) { it.blobOrNull("IdHash") }
                }
                chains.add(f to head)
            }
        }
        requestNodesAndChains(missing, chains)
    }

    /**
     * For any quarantined node `Q` whose Mother/Father/Sender is now satisfied, run the FULL
     * verification path and, if it passes, promote `Q` to the DAG. Repeat until quiescent.
     */
    private fun drainQuarantine() {
        // The loop stops after a pass with no progress. Every pass that makes progress removes at
        // least one quarantine row, so the loop ends.
        var progress = true
        while (progress) {
            progress = false
            val rows = ArrayList<DagNodePacket>()
            val query = """
                SELECT * FROM DAGQuarantine 
                WHERE (Mother IS NULL OR Mother IN (SELECT IdHash FROM DAG))
                  AND (Father IS NULL OR Father IN (SELECT IdHash FROM DAG))
                  AND (UserHash IS NULL OR UserHash IN (SELECT PublicKeyHash FROM User))
                ORDER BY Timestamp ASC
            """
            // Snapshot candidates first; promoting inside the scan would mutate the cursor.
            db.queryEach(query) { r ->
                rows.add(DagNodePacket(
                    r.blobOrNull("IdHash"),
                    r.blobOrNull("NetworkIdHash"),
                    r.longOf("Timestamp"),
                    r.blobOrNull("Mother"),
                    r.blobOrNull("Father"),
                    r.blobOrNull("UserHash"),
                    r.strOrNull("Payload"),
                    r.blobOrNull("UOVSignature"),
                ))
            }

            // Rows are in ascending timestamp order, and parents always have smaller timestamps,
            // so a parent admitted earlier in this pass lets its children pass in the same pass.
            for (p in rows) {
                val id = p.idHash ?: continue
                // This node was already admitted by another path, so only its quarantine row is
                // dropped.
                if (dagExists(id)) {
                    deleteQuarantine(id)
                    progress = true
                    continue
                }
                // Re-verify the FULL chain — a quarantined node must not skip signature /
                // chain checks just because it took the detour through quarantine.
                when (tryAcceptNode(p)) {
                    Accept.ACCEPTED -> {
                        deleteQuarantine(id)
                        relay(p)
                        progress = true
                    }
                    // DEFER does not count as progress, or a node that never resolves would keep
                    // the loop running forever.
                    Accept.DEFER -> { /* still missing something — keep quarantined */ }
                    Accept.REJECTED -> {
                        // Invalid: remove it from quarantine.
                        deleteQuarantine(id)
                        progress = true
                    }
                }
            }
        }

        // Expire stale entries so the quarantine table can't grow without bound.
        db.exec("DELETE FROM DAGQuarantine WHERE FirstSeen < ?", now() - 86_400_000L)

        // Drained nodes may have supplied state that deferred payloads were waiting for.
        reapplyDeferred()
    }

    private fun deleteQuarantine(id: ByteArray) {
        db.exec("DELETE FROM DAGQuarantine WHERE IdHash = ?", id)
    }

    private fun userKnown(hash: ByteArray): Boolean =
        db.queryFirst("SELECT 1 FROM User WHERE PublicKeyHash = ?", arrayOf(hash)) { true } ?: false

    private fun dagExists(idHash: ByteArray): Boolean =
        db.queryFirst("SELECT 1 FROM DAG WHERE IdHash = ?", arrayOf(idHash)) { true } ?: false

}
