/*
 * Decides whether a signed DAG node may enter the local store, and parks undecidable nodes in a
 * bounded quarantine table. tryAcceptNode checks fields, refused parents, the author's key and
 * signature, the node's date, its envelope, the author's own chain and the Mother, in that order,
 * and returns Accepted, Rejected, Defer (a key or parent is missing) or NotYet (dated in the
 * future and held). An accepted node is stored unapplied and then projected. drainQuarantine
 * re-runs tryAcceptNode over held nodes whose parents are now stored, until a pass changes
 * nothing. dagFrontier and noteNotYet report childless nodes per network and keep a capped map of
 * future-dated ids.
 */
package com.brarator.dag

import com.brarator.protocol.Ratchet
import com.brarator.protocol.b64
import com.brarator.protocol.hex
import com.brarator.protocol.short6
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap

// This file shows one part of the ChatNode class. The part handles accepting, quarantining and
// draining DAG nodes, plus frontier and not-yet-due bookkeeping. Members used here but declared elsewhere:
//   val myUserHash: ByteArray
//   fun <T> read(block: (DagDatabase) -> T): T
//   internal fun insertDagNodeRaw(node: DagNodePacket, applied: Boolean)
//   internal fun isRejected(idHash: ByteArray): Boolean
//   internal fun recordRejected(idHash: ByteArray, reason: String)
//   internal fun dagExists(idHash: ByteArray): Boolean
//   internal fun holdUntilDue(packet: DagNodePacket)
//   val identityReadOnly: Boolean
//   companion object members (now(), nodeContent(...))
class ChatNode(
    private val db: DagDatabase,
    private val log: (String) -> Unit,
    // node-id-hex -> the node's timestamp, for nodes signed by a known key but dated in our future.
    private val notYet: ConcurrentHashMap<String, Long>,
    private val keys: KeyStore,
    private val handler: DagPayloadHandler
) : Closeable {
    /**
     * While true, a node signed with myUserHash is not taken as a sign that a second copy of this
     * identity exists.
     */
    private var acceptingOwn = false

    /**
     * Verify signature, validate and store one node - the trust core.
     */
    internal fun tryAcceptNode(packet: DagNodePacket): Accept {
        val idHash = packet.idHash
        val userHash = packet.userHash
        val payloadJson = packet.payload
        val networkIdHash = packet.networkIdHash
        val uovSignature = packet.uovSignature
        // Author and network hashes must be exactly 32 bytes; the id and signature only need to be
        // present.
        if (idHash == null || userHash == null || payloadJson == null || networkIdHash == null ||
            userHash.size != 32 || networkIdHash.size != 32 || uovSignature == null
        ) return Accept.Rejected

        // Checked before any key lookup, so a child of a refused node is refused even when its
        // author's key is still unknown.
        if (isRejected(packet.mother) || isRejected(packet.father)) {
            log("[DAG] REJECT ${idHash.short6()}: built on a node we refused")
            return Accept.Rejected
        }

        // 1. The sender's identity must be known to verify the signature.
        val uovPublicKey = keys.uovOf(userHash)
        if (uovPublicKey == null) {
            // Defer leaves the node undecided, so it can be tried again once the key is present.
            keys.want(userHash, 1)               // request the key
            return Accept.Defer
        }
        // The signed content is rebuilt from the packet's own fields, so changing the timestamp,
        // either parent, the network, the author or the payload makes verification fail.
        val content = nodeContent(packet.timestamp, networkIdHash, packet.mother, packet.father, userHash, payloadJson)
        if (!handler.verifySignatures(content, userHash, uovSignature)) {
            log("[DAG] REJECT ${idHash.short6()}: bad signature from ${userHash.short6()}")
            return Accept.Rejected
        }
        // A verified node signed with our own identity that this device never wrote means
        // a second copy of this key is in use: stop sending. Checked after signature
        // verification so an unsigned impostor cannot disable us.
        // A node we already hold or have quarantined is our own write coming back, not a clone.
        if (userHash.contentEquals(myUserHash) && !acceptingOwn && !identityReadOnly && !dagExists(idHash)) {
            // A quarantined copy of this id counts as our own write coming back, just like a
            // stored one.
            val quarantined = db.queryFirst("SELECT 1 FROM DAGQuarantine WHERE IdHash = ?", idHash) { true } ?: false
            if (!quarantined) {
                // Only the flag is written; this node is not refused here and goes on through the
                // checks below.
                db.exec("INSERT OR REPLACE INTO LocalState (Key, Value) VALUES (?, 1)", "identity-readonly")
                log("[Identity] READ-ONLY: the network has a message signed with this identity that this device never wrote (restored backup or a second copy?). Nothing more is sent from here.")
            }
        }
        // 2. A node dated in our future is neither stored nor rejected: its id is remembered
        // and the node is held until it is due.
        val future = packet.timestamp
        // Strictly later than now: a node dated exactly now is processed at once. A node 5000 ms
        // ahead is logged as 5s in our future.
        if (future > now()) {
            noteNotYet(idHash, future)
            // Keep the node itself until it is due.
            holdUntilDue(packet)
            // The hold is otherwise invisible; say so once per sender.
            logOnce(("future:${userHash.hex()}"),
                "[DAG] not yet: ${idHash.short6()} from ${userHash.short6()} is dated ${(future - now()) / 1000}s in our future - taking it when its time comes",
            )
            // Nothing is stored in the DAG and nothing is recorded as rejected.
            return Accept.NotYet
        }
        // 3. The payload must be a known envelope type; a node with a ratchet header must be
        // a ChannelMessage whose counter does not exceed its chain depth.
        var isObjection = false
        // Any exception thrown in this block, from parsing or from the queries, ends in Rejected.
        try {
            val father = packet.father
            val envelope = DagPayloadEnvelope.fromJson(payloadJson)
            val type = envelope.type
            // A missing type is treated the same as an unknown one.
            if (type == null || !EnvelopeTypes.contains(type)) {
                log("[DAG] REJECT ${idHash.short6()}: unknown envelope type")
                return Accept.Rejected
            }
            val header = envelope.ratchetHeader
            if (header != null) {
                // A counter that cannot be read comes back null, and such a header is rejected
                // below.
                val n = Ratchet.counter(header)
                // Deferring here keeps a not-yet-stored Father from being misread as a chain that
                // starts at depth 0.
                if (father != null && !dagExists(father)) return Accept.Defer
                // No Father gives depth 0; a Father stored at Depth 4 gives 5, so counters 0 to 5
                // pass and 6 fails. A Father row without a Depth value counts as depth 0 and gives
                // 1.
                val chainDepth = father?.let { db.queryFirst("SELECT Depth FROM DAG WHERE IdHash = ?", it) { r -> r.longOf("Depth") } ?: 0L }
                    ?.let { it + 1 } ?: 0L
                // Only a ChannelMessage may carry a ratchet header; any other type that has one is
                // rejected.
                if (!(envelope.type == "ChannelMessage" && n != null && n <= chainDepth)) {
                    log("[DAG] REJECT ${idHash.short6()}: bad ratchet header (${envelope.type}, counter ${n?.toString() ?: "?"}, chain depth $chainDepth)")
                    return Accept.Rejected
                }
            }
            // An objection's references are its evidence: none may be refused, and all must
            // resolve locally, else the node waits.
            if (envelope.type == "Objection") {
                val objection = objectionOf(envelope)
                // The network named inside the envelope must match the packet's network.
                if (objection == null || !networkIdHash.contentEquals(envelope.networkIdHash)) {
                    log("[DAG] REJECT ${idHash.short6()}: malformed objection")
                    return Accept.Rejected
                }
                // References are checked in order: a refused one rejects at once, even if a later
                // one is missing, and the first missing one defers.
                for (reference in objection.references()) {
                    if (isRejected(reference)) {
                        log("[DAG] REJECT ${idHash.short6()}: objection cites a node we refused")
                        return Accept.Rejected
                    }
                    if (!dagExists(reference)) return Accept.Defer
                }
                // The flag's only use is to mark the network dirty once the node is stored.
                isObjection = true
            }
            // A device statement must parse and belong to this network.
            if (envelope.type == "Devices") {
                if (DeviceStatement.fromEnvelopeJson(envelope.plaintextJson) == null ||
                    !networkIdHash.contentEquals(envelope.networkIdHash)
                ) {
                    log("[DAG] REJECT ${idHash.short6()}: malformed device statement")
                    return Accept.Rejected
                }
                // A device statement sets the same flag, so it marks the network dirty too.
                isObjection = true
            }
        } catch (e: Exception) {
            log("[DAG] REJECT ${idHash.short6()}: malformed envelope")
            return Accept.Rejected
        }
        // The structural author rules: a Father continues the author's own chain in this network.
        var fatherTs = 0L
        val fatherId = packet.father
        // A fork does not reject the node; it is logged and marks the network dirty.
        var forked = false
        if (fatherId != null) {
            // The Father is the author's previous node in this network.
            val fatherRow = db.queryFirst(
                "SELECT UserHash, Timestamp, NetworkIdHash FROM DAG WHERE IdHash = ?", fatherId,
            ) { Triple(it.blobOrNull("UserHash"), it.longOf("Timestamp"), it.blobOrNull("NetworkIdHash")) }
                ?: return Accept.Defer
            // Kept for the Mother check in step 4; it stays 0 for a root node, so any Mother time
            // passes that check.
            fatherTs = fatherRow.second
            // A Father row without an author is treated as unresolved, not as a mismatch.
            val fatherAuthor = fatherRow.first ?: return Accept.Defer    // a hole: resolve later
            // A Father row with no network hash never matches, so the node is rejected.
            if (!fatherAuthor.contentEquals(userHash) || !networkIdHash.contentEquals(fatherRow.third)) {
                log("[DAG] REJECT ${idHash.short6()}: Father must continue the sender's own chain in this network")
                return Accept.Rejected
            }
            // Equal timestamps are rejected too: the chain must strictly advance.
            if (packet.timestamp <= fatherTs) {
                log("[DAG] REJECT ${idHash.short6()}: timestamp not after its Father")
                return Accept.Rejected
            }
            // A continuing node must name the latest node its author had seen.
            if (packet.mother == null) {
                // Only a root node, one without a Father, may leave out the Mother.
                log("[DAG] REJECT ${idHash.short6()}: a continuing node must name the latest node its author had seen")
                return Accept.Rejected
            }
            // A second continuation of the same Father is a fork of the author's own
            // chain; both branches are kept as evidence.
            forked = db.queryFirst(
                "SELECT 1 FROM DAG WHERE UserHash = ? AND Father = ? LIMIT 1", userHash, fatherId,
            ) { true } ?: false
        } else {
            // A second root of the author's chain in this network is a fork too.
            forked = db.queryFirst(
                "SELECT 1 FROM DAG WHERE UserHash = ? AND NetworkIdHash = ? AND Father IS NULL LIMIT 1",
                userHash, networkIdHash,
            ) { true } ?: false
        }
        // The query above runs before this node is inserted, so any match is an earlier sibling on
        // the same Father, or an earlier root.
        if (forked) {
            log("[Equivocation] OBJECTION! ${userHash.short6()} forked its own chain in ${networkIdHash.short6()} - both branches kept as evidence; the author is suspended from the fork point")
        }
        // 4. The Mother must be known, in this network, and older than this node.
        val motherId = packet.mother
        if (motherId != null) {
            // An unknown Mother defers the node rather than rejecting it.
            val motherRow = db.queryFirst(
                "SELECT Timestamp, NetworkIdHash FROM DAG WHERE IdHash = ?", motherId,
            ) { it.longOf("Timestamp") to it.blobOrNull("NetworkIdHash") } ?: return Accept.Defer
            val motherTs = motherRow.first
            // A Mother row with no network hash counts as another network.
            if (!networkIdHash.contentEquals(motherRow.second)) {
                log("[DAG] REJECT ${idHash.short6()}: Mother is in another network")
                return Accept.Rejected
            }
            // Strictly later: a node dated the same as its Mother is refused.
            if (packet.timestamp <= motherTs) {
                log("[DAG] REJECT ${idHash.short6()}: timestamp not after its Mother")
                return Accept.Rejected
            }
            // A Mother behind the author's own Father is a lie about what they had seen.
            if (motherTs < fatherTs) {
                // With the Father at 100, a Mother at 90 is rejected and a Mother at 100 passes,
                // provided the node itself is later than both.
                log("[DAG] REJECT ${idHash.short6()}: Mother is older than the author's own previous node")
                return Accept.Rejected
            }
        }
        // 5. Store unapplied, then project it.
        insertDagNodeRaw(packet, applied = false)
        // A fork, an objection or a device statement marks the network dirty.
        if (forked || isObjection) markDirty(networkIdHash)
        // The node is stored before projection, and projection runs before checkAgainstReceipt.
        project(packet)
        checkAgainstReceipt(packet)
        return Accept.Accepted
    }

    /** Hold an unprocessable node - the "hole" (handled at the quarantine drain). */
    internal fun quarantine(packet: DagNodePacket) {
        // A packet without an id is dropped without a log entry.
        val idHash = packet.idHash ?: return
        // Failures are logged and swallowed, so a caller's loop carries on.
        try {
            quarantineRaw(packet, idHash)
        } catch (e: Exception) {
            log("[DAG] could not quarantine ${idHash.short6()}: ${e.message}")
        }
    }

    // Bounded: a flood of never-resolvable nodes must not grow the store without limit. Full = drop.
    private fun quarantineRaw(packet: DagNodePacket, idHash: ByteArray) {
        // The count is taken before inserting, so the table tops out at exactly 50,000 rows.
        val stored = db.queryFirst("SELECT COUNT(*) AS N FROM DAGQuarantine") { it.longOf("N") } ?: 0L
        // Once full, every new node is dropped, including a fresh copy of an id already held.
        if (stored >= 50_000L) return
        // Re-quarantining the same id replaces the row and resets FirstSeen to now.
        db.exec(
            "INSERT OR REPLACE INTO DAGQuarantine (IdHash, NetworkIdHash, Timestamp, Mother, Father, UserHash, Payload, UOVSignature, FirstSeen) VALUES (?,?,?,?,?,?,?,?,?)",
            idHash, packet.networkIdHash, packet.timestamp, packet.mother, packet.father, packet.userHash,
            packet.payload, packet.uovSignature, now(),
        )
    }

    /**
     * Deleting an id that is not held does nothing.
     */
    internal fun deleteQuarantine(idHash: ByteArray) {
        db.exec("DELETE FROM DAGQuarantine WHERE IdHash = ?", idHash)
    }

    /**
     * Re-evaluate every quarantined node whose parents are now present and drain the whole
     * dependency chain. Loops until no progress, so the full chain heals now, not one node
     * per round. A node rejected once decidable is recorded as rejected, and so is a held
     * node built on a refused node.
     */
    internal fun drainQuarantine() {
        var progress = true
        // One pass can only pick up nodes whose parents are already in the DAG, so a chain of held
        // nodes heals one generation per pass. The loop repeats until a pass makes no progress.
        while (progress) {
            progress = false
            val ready = mutableListOf<DagNodePacket>()
            // Each parent must be absent or already stored. Oldest first means that, among ready
            // nodes, earlier ones are tried before later ones.
            db.queryEach(
                "SELECT * FROM DAGQuarantine WHERE (Mother IS NULL OR Mother IN (SELECT IdHash FROM DAG)) AND (Father IS NULL OR Father IN (SELECT IdHash FROM DAG)) ORDER BY Timestamp ASC",
            ) { ready.add(
                DagNodePacket(
                    it.blobOrNull("IdHash"), it.blobOrNull("NetworkIdHash"), it.longOf("Timestamp"),
                    it.blobOrNull("Mother"), it.blobOrNull("Father"), it.blobOrNull("UserHash"),
                    it.strOrNull("Payload"), it.blobOrNull("UOVSignature"),
                )
            ) }
            for (packet in ready) {
                val id = packet.idHash ?: continue
                when {
                    // Already stored, so the held copy is dropped without running the checks
                    // again.
                    dagExists(id) -> { deleteQuarantine(id); progress = true }          // arrived by another path
                    else -> when (tryAcceptNode(packet)) {
                        Accept.Accepted -> { deleteQuarantine(id); progress = true }
                        // A contradiction now decidable: remember it.
                        Accept.Rejected -> { recordRejected(id, "rejected from quarantine"); progress = true }
                        // Deleted without setting progress: the NotYet path has already handed the
                        // node to holdUntilDue.
                        Accept.NotYet -> deleteQuarantine(id)     // now a future hole, not a corrupt one
                        // The node stays held, for example while its author's key or a cited
                        // reference is still missing.
                        Accept.Defer -> {}                         // still waiting on a parent
                    }
                }
            }
            // A held node that cites a node we have since refused can never be accepted.
            val tainted = mutableListOf<ByteArray>()
            // Catches held nodes whose parent was refused after they were quarantined; such nodes
            // never reach the ready query, because a refused parent is not in the DAG.
            db.queryEach(
                "SELECT IdHash FROM DAGQuarantine WHERE Mother IN (SELECT IdHash FROM RejectedNode) OR Father IN (SELECT IdHash FROM RejectedNode)",
            ) { val id = it.blobOrNull("IdHash") ?: return@queryEach; tainted.add(id) }
            // Each tainted id is recorded as rejected and counts as progress, so the loop runs one
            // more pass.
            for (id in tainted) {
                log("[DAG] REJECT ${id.short6()}: built on a node we refused")
                recordRejected(id, "built on a refused node")
                progress = true
            }
        }
    }

    /**
     * The graph's frontier per network: nodes with no known child.
     *
     * @return pairs of (networkIdHash, the frontier node ids), one per network
     */
    fun dagFrontier(): List<Pair<ByteArray, List<ByteArray>>> = read {
        // Keyed by the base64 of the network hash because a ByteArray key would compare by
        // identity; LinkedHashMap keeps networks in first-seen order.
        val grouped = LinkedHashMap<String, Pair<ByteArray, ArrayList<ByteArray>>>()
        // A node that any stored node names as Mother or Father is not frontier; children still in
        // quarantine do not count.
        it.queryEach(
            "SELECT NetworkIdHash, IdHash FROM DAG d WHERE NOT EXISTS (SELECT 1 FROM DAG c WHERE c.Mother = d.IdHash OR c.Father = d.IdHash)",
        ) { row ->
            val net = row.blobOrNull("NetworkIdHash") ?: return@queryEach
            val id = row.blobOrNull("IdHash") ?: return@queryEach
            grouped.getOrPut(net.b64()) { net to ArrayList() }.second.add(id)
        }
        ArrayList(grouped.values)
    }

    /** Does the store hold this node (by id hash)? */
    fun dagHas(id: ByteArray): Boolean = read { dagExists(id) }

    /** Remember a future-dated node's id with its timestamp. Bounded: once full, entries
     *  already due are dropped first, and past that no new id is remembered. */
    internal fun noteNotYet(id: ByteArray, timestamp: Long) {
        // Pruning runs only when the map is full, and it drops only entries whose time has come.
        if (notYet.size >= 10_000) {
            notYet.entries.filter { it.value <= now() }.map { it.key }.forEach(notYet::remove)
            // Still full after pruning: this id is not remembered, though the caller still holds
            // the node itself.
            if (notYet.size >= 10_000) return
        }
        // Keyed by hex; noting the same id again overwrites its timestamp.
        notYet[id.hex()] = timestamp
    }

    /**
     * The set of allowed envelope types checked in step 3 of tryAcceptNode.
     */
    companion object {
        /** Envelope types this version knows; any other is rejected. */
        private val EnvelopeTypes = hashSetOf(
            "NetworkMessage", "ChannelMessage", "KeyDelivery",
            "Keyring", "Objection", "Devices",
        )
    }
}
