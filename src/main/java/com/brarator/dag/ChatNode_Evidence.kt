/*
 * Collects evidence of misbehaviour in a network's DAG and turns it into suspensions. Signed tip
 * receipts record which frontier a user had seen at a given time. Incoming nodes and receipts are
 * checked against each other through contradicts, and any contradiction is queued by `object` and
 * later published by flushObjections. Objections found in the store are judged once and cached in
 * ObjectionVerdict. computeSuspensions rebuilds the Suspension table from forks, ratchet-counter
 * reuse and Valid objections, and isSuspended reads that table against Reinstatement rows;
 * receipts are signed only after noteFrontierImpl has marked a network caught up.
 */
package com.brarator.dag

import com.brarator.protocol.Clock
import com.brarator.protocol.KeyCodec
import com.brarator.protocol.RingProtocol
import com.brarator.protocol.b64
import com.brarator.protocol.hex
import com.brarator.protocol.short6
import com.brarator.sync.TipReceipt
import kotlin.math.max

/**
 * Sixty seconds after a network's frontier was first noted, the network counts as caught up even
 * if parts of that frontier are still unknown.
 */
private const val CatchUpFallbackMs = 60_000L
/**
 * A received receipt marks its signer as heard only if its timestamp is less than six minutes
 * behind the local clock.
 */
private const val ReceiptFreshMs = 6 * 60_000L

/** The [Objection] carried by [env], if it is one. */
fun objectionOf(env: DagPayloadEnvelope): Objection? =
    if (env.type == "Objection") Objection.parse(env.plaintextJson) else null

/** [objectionOf] for a payload already read from the store (the cheap `LIKE` match has
 *  false positives, so this has to parse to be sure). */
fun objectionOfPayload(payload: String?): Objection? =
    if (payload != null && payload.contains("Objection")) {
        // A payload that mentions Objection but fails to parse counts as no objection, so a scan
        // over many rows is not stopped by one malformed row.
        try {
            objectionOf(DagPayloadEnvelope.fromJson(payload))
        } catch (_: Exception) {
            null
        }
    } else {
        null
    }

/** Remembers when this network's frontier was first noted; caught up once all of it is
 *  known, or once [CatchUpFallbackMs] has passed since then. */
fun ChatNode.noteFrontierImpl(network: ByteArray, allKnown: Boolean) {
    val key = hex(network)
    val now = Ticks.now()
    // putIfAbsent returns the earlier stored time when there is one, so `seen` stays the first
    // noting; on the first call it returns null and `now` is used, so the fallback starts counting
    // from zero.
    val seen = firstFrontier.putIfAbsent(key, now) ?: now
    // This function only adds entries to caughtUp, so once a network is marked here it stays
    // caught up for later calls.
    if (allKnown || now - seen > CatchUpFallbackMs) caughtUp[key] = true
}

/** Are we caught up with this network (see [noteFrontierImpl])? */
fun ChatNode.caughtUpWith(network: ByteArray): Boolean = caughtUp.containsKey(hex(network))

/** The timestamp of the last receipt we signed for this network, or 0. */
fun ChatNode.lastReceiptTs(network: ByteArray): Long =
    db.queryFirst(
        "SELECT Value FROM LocalState WHERE Key = ?",
        "receipt:" + hex(network)
    ) { it.longOf("Value") } ?: 0L

/**
 * Signs a fresh [TipReceipt] for every [include]-accepted network we are caught up on.
 * Runs on the node executor; read-only identities produce nothing.
 */
fun ChatNode.signReceiptsImpl(include: (ByteArray) -> Boolean): List<TipReceipt> =
    executor.submit {
        val out = mutableListOf<TipReceipt>()
        // A read-only identity cannot sign, so the caller gets an empty list.
        if (identityReadOnly) return@submit out
        for ((net, tips) in dagFrontier()) {
            if (!include(net) || !caughtUpWith(net)) continue
            val last = lastReceiptTs(net)
            if (last >= ChatNode.now() + 1_000) continue // last receipt is stamped more than a second ahead
            // Our frontier's newest timestamp.
            var tipMax = 0L
            // A tip missing from the DAG table counts as timestamp 0, so it never raises tipMax.
            for (tip in tips) {
                val ts = db.queryFirst(
                    "SELECT Timestamp FROM DAG WHERE IdHash = ?",
                    tip
                ) { it.longOf("Timestamp") } ?: 0L
                tipMax = max(tipMax, ts)
            }
            // Strictly after both the frontier's newest node and the previous receipt.
            val ts = max(max(ChatNode.now(), tipMax + 1), last + 1)
            // The stamp is stored before signing, so the next call reads it back as `last`; INSERT
            // OR REPLACE keeps a single row per network.
            db.exec(
                "INSERT OR REPLACE INTO LocalState (Key, Value) VALUES (?,?)",
                "receipt:" + hex(net),
                ts
            )
            // The signed content is the same tuple (signer, network, timestamp, tips) that
            // receiptValid rebuilds when it verifies.
            val sig = identity.sign(TipReceipt.signedContent(myUserHash, net, ts, tips))
            out += TipReceipt(myUserHash, net, ts, tips, sig)
        }
        out
    }

/** Is [node] one of [tips] or an ancestor of them, walking back only through nodes stamped
 *  at or after [nodeTs]? */
fun ChatNode.covered(node: ByteArray, nodeTs: Long, tips: List<ByteArray>): Boolean {
    // An empty tip list would leave the IN clause empty, so nothing can be covered.
    if (tips.isEmpty()) return false
    val placeholders = tips.joinToString(",") { "?" }
    // Argument order follows the SQL: one value per tip placeholder, then the Timestamp bound,
    // then the node being looked for.
    val args = ArrayList<Any>(tips)
    args += nodeTs
    args += node
    // The recursive query starts at the tips and repeatedly adds Mother and Father parents stamped
    // at or after nodeTs, which bounds the walk; UNION drops repeats, so the recursion ends. A
    // path that passes through an older node is not followed.
    return db.queryFirst(
        "WITH RECURSIVE anc(id) AS (SELECT IdHash FROM DAG WHERE IdHash IN (" + placeholders +
            ") UNION SELECT p.IdHash FROM anc JOIN DAG c ON c.IdHash = anc.id JOIN DAG p ON (p.IdHash = c.Mother OR p.IdHash = c.Father) WHERE p.Timestamp >= ?) SELECT 1 FROM anc WHERE id = ? LIMIT 1",
        *args.toTypedArray()
    ) { true } ?: false
}

/** The stored timestamp of node [id], or 0 if it is unknown. */
fun ChatNode.timestampOf(id: ByteArray): Long =
    db.queryFirst(
        "SELECT Timestamp FROM DAG WHERE IdHash = ?",
        id
    ) { it.longOf("Timestamp") } ?: 0L

/**
 * Does [receipt] itself prove its signer wrong about [node]? When it does, returns a short
 * reason. "No" is also the answer whenever a signer's tip nodes aren't local yet. Only the
 * signer's own nodes in the receipt's network are checked.
 */
fun ChatNode.contradicts(receipt: TipReceipt, node: ByteArray): String? {
    // A node not in the DAG table yields no verdict.
    val found = db.queryFirst(
        "SELECT UserHash, Timestamp, Mother, NetworkIdHash FROM DAG WHERE IdHash = ?",
        node
    ) { arrayOf<Any?>(it.blobOrNull("UserHash"), it.longOf("Timestamp"), it.blobOrNull("Mother"), it.blobOrNull("NetworkIdHash")) }
        ?: return null
    val author = found[0] as? ByteArray
    val ts = found[1] as? Long ?: 0L
    val mother = found[2] as? ByteArray
    val net = found[3] as? ByteArray
    // Only a node authored by the receipt's signer in the receipt's own network can contradict it.
    if (author == null || !author.contentEquals(receipt.signer) || !receipt.net.contentEquals(net)) return null
    // A signer's tips must be local before the verdict means anything.
    if (receipt.tips.any { !dagExists(it) }) return null
    // Example: receipt stamped 5000 and node stamped 4000; the node must be reachable from the
    // receipt's tips, or the receipt omits a node its author claims to have made earlier.
    if (ts <= receipt.timestamp) {
        // Stamped before the signer's receipt: it must be covered by the receipt's tips.
        return if (covered(node, ts, receipt.tips)) null else "node stamped before its author's receipt, but missing from it (backdated)"
    }
    // Stamped after the receipt: its Mother must be at least as new as the receipt's
    // freshest tip.
    val tipMax = if (receipt.tips.isEmpty()) 0L else receipt.tips.maxOf { timestampOf(it) }
    // A missing or unknown Mother counts as 0, so it contradicts any receipt whose tips are
    // stamped above 0.
    val mom = mother?.let { timestampOf(it) } ?: 0L
    return if (mom < tipMax) "node's Mother is older than what its author's receipt says it had seen" else null
}

/** Does [receipt] carry a valid signature by its signer? */
fun ChatNode.receiptValid(receipt: TipReceipt): Boolean {
    // Without the signer's public key the receipt cannot be checked and is treated as invalid.
    val pub = keys.uovOf(receipt.signer) ?: return false
    return KeyCodec.uovVerify(
        pub,
        TipReceipt.signedContent(receipt.signer, receipt.net, receipt.timestamp, receipt.tips),
        receipt.signature
    )
}

/** When a node arrives: if we hold a receipt from its author for its network that the node
 *  contradicts, queue an objection. */
fun ChatNode.checkAgainstReceipt(packet: DagNodePacket) {
    if (packet.userHash!!.contentEquals(myUserHash)) return // our own nodes need no second opinion
    // When no receipt lookup is installed, nodes are not checked at all.
    val receipts = receiptOf ?: return
    val receipt = receipts(packet.userHash!!, packet.networkIdHash!!) ?: return
    val why = contradicts(receipt, packet.idHash!!) ?: return
    // A Backdate objection carries the encoded receipt as its evidence; the link index 0 and null
    // link key are used only by BadKeyring.
    `object`(packet.networkIdHash!!, Objection("Backdate", packet.idHash!!, TipReceipt.encode(receipt), 0, null), why)
}

/** A receipt arrived: record that its author is receipting, and check everything of theirs
 *  already held against it, as [checkAgainstReceipt] does. */
fun ChatNode.onReceiptImpl(receipt: TipReceipt) {
    if (receipt.signer.contentEquals(myUserHash)) return
    // Only a fresh receipt marks its signer as heard.
    if (Clock.nowMs() - receipt.timestamp < ReceiptFreshMs) receiptHeard[hex(receipt.signer)] = Ticks.now()
    // The scan and any objection run on the node executor, after the heard mark above has been set
    // on the calling thread.
    executor.submit {
        val key = hex(receipt.signer) + ":" + hex(receipt.net)
        // Only nodes newer than the newest receipt already checked for this signer and network.
        val checked = receiptChecked[key] ?: Long.MIN_VALUE
        receiptChecked[key] = max(checked, receipt.timestamp)
        val nodes = mutableListOf<ByteArray>()
        db.queryEach(
            "SELECT IdHash FROM DAG WHERE UserHash = ? AND NetworkIdHash = ? AND Timestamp > ? ORDER BY Timestamp",
            receipt.signer,
            receipt.net,
            checked
        ) { nodes += it.blobOrNull("IdHash")!! }
        for (node in nodes) {
            val why = contradicts(receipt, node) ?: continue
            `object`(receipt.net, Objection("Backdate", node, TipReceipt.encode(receipt), 0, null), why)
            // One objection per receipt suffices, since `object` already allows only one per
            // accused node.
            break
        }
        // The block returns a value so it is submitted as a value-returning task.
        true
    }
}

/** The keyring being folded does not verify. With [evidence] (link index and link key) an
 *  objection is queued; without it only our own private key shows the cheat, so it is just
 *  logged. */
fun ChatNode.onBadKeyring(issuer: ByteArray, scope: ByteArray, evidence: Pair<Int, ByteArray>?) {
    // Outside a keyring fold there is no node or network to accuse, so nothing happens.
    val node = foldingNode ?: return
    val net = foldingNetwork ?: return
    if (evidence == null) {
        log(
            "[Objection] keyring ${short6(node)} from ${short6(issuer)} cheats us, but only " +
                "our private key shows it - the other ring members can prove it"
        )
        return
    }
    `object`(
        net,
        Objection("BadKeyring", node, null, evidence.first, evidence.second),
        "keyring from ${short6(issuer)} does not verify"
    )
}

/** Queue [objection] for publishing, at most once per accused node. */
fun ChatNode.`object`(network: ByteArray, objection: Objection, why: String) {
    // The lock on pendingObjections also guards `objected`, so the dedup check and the enqueue
    // happen together.
    synchronized(pendingObjections) {
        // `objected` is keyed by the accused node alone, so a second objection against the same
        // node is dropped even if its kind differs.
        if (!objected.add(hex(objection.node))) return
        log("[Objection] ${objection.kind} against node ${short6(objection.node)}: $why")
        pendingObjections += network to objection
    }
}

/** Publish the queued objections. */
fun ChatNode.flushObjections() {
    // The queue is copied and cleared under the lock, and publishing happens outside it, so new
    // objections can be queued while these are being published.
    val pending = synchronized(pendingObjections) {
        if (pendingObjections.isEmpty()) return
        ArrayList(pendingObjections).also { pendingObjections.clear() }
    }
    for ((net, objection) in pending) {
        // Skip nodes that already carry a valid objection.
        if (alreadyObjected(net, objection.node)) continue
        val id = publish(
            net,
            DagPayloadEnvelope("Objection", net, plaintextJson = objection.toJson())
        )
        log(if (id == null) "[Objection] could not publish" else "[Objection] OBJECTION! published ${short6(id)}")
    }
}

/** Is a valid objection against [node] already in [network]? An objection judged invalid
 *  does not count. */
fun ChatNode.alreadyObjected(network: ByteArray, node: ByteArray): Boolean {
    var found = false
    // The LIKE filter only narrows the rows, and objectionOfPayload confirms each one. The scan
    // does not stop at the first match.
    db.queryEach(
        "SELECT IdHash, Payload FROM DAG WHERE NetworkIdHash = ? AND Payload LIKE '%Objection%'",
        network
    ) {
        val ob = objectionOfPayload(it.strOrNull("Payload")) ?: return@queryEach
        if (ob.node.contentEquals(node) &&
            db.queryFirst(
                "SELECT 1 FROM ObjectionVerdict WHERE IdHash = ? AND Valid = 1",
                it.blobOrNull("IdHash")
            ) { true } == true
        ) found = true
    }
    return found
}

/** The objection's judgement, stored once decided (a Pending one is not stored). */
fun ChatNode.judge(objectionId: ByteArray, network: ByteArray, objection: Objection): Judgement {
    // A stored verdict is reused as it is; its Reason column is not read back, so cached
    // judgements carry an empty reason.
    val cached = db.queryFirst(
        "SELECT Valid, Offender, OffenceTs FROM ObjectionVerdict WHERE IdHash = ?",
        objectionId
    ) {
        val verdict = if (it.longOf("Valid") == 1L) Verdict.Valid else Verdict.Invalid
        Judgement(verdict, it.blobOrNull("Offender"), it.longOf("OffenceTs"), "")
    }
    if (cached != null) return cached
    val j = judgeFresh(network, objection)
    // Pending verdicts are not stored, so the objection is judged again on a later call, once the
    // missing keys may have arrived.
    if (j.verdict != Verdict.Pending) {
        db.exec(
            "INSERT OR REPLACE INTO ObjectionVerdict (IdHash, Valid, Offender, OffenceTs, Reason) VALUES (?,?,?,?,?)",
            objectionId,
            if (j.verdict == Verdict.Valid) 1L else 0L,
            j.offender,
            j.offenceTs,
            j.reason
        )
        log(
            "[Objection] ${short6(objectionId)} " +
                (if (j.verdict == Verdict.Valid) "SUSTAINED against ${short6(j.offender!!)}" else "OVERRULED") +
                ": ${j.reason}"
        )
    }
    return j
}

/**
 * Decides an objection from the store alone. The accused node must be in [network]. A Backdate
 * objection then needs the accused's own validly signed receipt for this network, and that receipt
 * must still be contradicted by the node. Any other kind is treated as a keyring objection,
 * checked by walking the ring from the revealed link; it stays Pending while ring members' keys
 * are missing.
 */
fun ChatNode.judgeFresh(network: ByteArray, objection: Objection): Judgement {
    // A row missing from the DAG table ends the judgement as Invalid before any field is read.
    val (author, ts, net, payload) =
        db.queryFirst(
            "SELECT UserHash, Timestamp, NetworkIdHash, Payload FROM DAG WHERE IdHash = ?",
            objection.node
        ) { row -> arrayOf<Any?>(row.blobOrNull("UserHash"), row.longOf("Timestamp"), row.blobOrNull("NetworkIdHash"), row.strOrNull("Payload")) }
            ?: return Judgement(Verdict.Invalid, null, 0L, "the accused node is not in this network")
    val accusedAuthor = author as? ByteArray
    val accusedTs = ts as? Long ?: 0L
    val accusedNet = net as? ByteArray
    val accusedPayload = payload as? String
    // A node stored without an author, or in another network, cannot be accused here.
    if (accusedAuthor == null || !network.contentEquals(accusedNet)) {
        return Judgement(Verdict.Invalid, null, 0L, "the accused node is not in this network")
    }
    when (objection.kind) {
        "Backdate" -> {
            val receipt = objection.receipt?.let {
                try {
                    TipReceipt.decode(it)
                } catch (_: Exception) {
                    null
                }
            } ?: return Judgement(Verdict.Invalid, null, 0L, "the objection carries no readable receipt")
            // Only the accused's own receipt for this network can indict them.
            if (!receipt.signer.contentEquals(accusedAuthor) || !receipt.net.contentEquals(network) ||
                !receiptValid(receipt)
            ) {
                return Judgement(
                    Verdict.Invalid,
                    null,
                    0L,
                    "the receipt is not the accused's own signed receipt for this network"
                )
            }
            // contradicts runs again here rather than trusting the objector; while the receipt's
            // tips are not yet local the verdict stays Pending.
            if (receipt.tips.any { !dagExists(it) }) {
                return Judgement(Verdict.Pending, null, 0L, "waiting for the receipt's tip nodes")
            }
            val why = contradicts(receipt, objection.node)
                ?: return Judgement(Verdict.Invalid, null, 0L, "the node does not contradict the receipt")
            // The offence dates from the accused node's own timestamp, which becomes the
            // suspension's FromTs.
            return Judgement(Verdict.Valid, accusedAuthor, accusedTs, why)
        }
        else -> {
            // The accused payload must parse as a Keyring envelope that carries keyring bytes; a
            // parse failure counts as not a keyring.
            val ring = accusedPayload?.let {
                try {
                    DagPayloadEnvelope.fromJson(it)
                } catch (_: Exception) {
                    null
                }
            }?.takeIf { it.type == "Keyring" && it.keyring != null }
                ?.let { RingProtocol.fromBytes(it.keyring!!) }
                ?: return Judgement(Verdict.Invalid, null, 0L, "accused node is not a keyring")
            var missingKeys = false
            // Each key lookup that misses is requested for later through wantLater and flagged, so
            // the result can be held as Pending instead of being judged on partial data.
            val cheat = RingProtocol.provesCheat(ring, objection.index, objection.linkKey!!) { ref ->
                keys.get(ref) ?: run {
                    missingKeys = true
                    keys.wantLater(ref, 2)
                    null
                }
            }
            // Missing keys take precedence: even when provesCheat returns a boolean, a lookup miss
            // makes the verdict Pending.
            return when {
                missingKeys || cheat == null ->
                    Judgement(Verdict.Pending, null, 0L, "waiting for ring members' KEM keys")
                cheat -> Judgement(
                    Verdict.Valid,
                    accusedAuthor,
                    accusedTs,
                    "walking the keyring from link ${objection.index} breaks the ring"
                )
                else -> Judgement(
                    Verdict.Invalid,
                    null,
                    0L,
                    "the keyring verifies from that link (or the key does not open it)"
                )
            }
        }
    }
}

/**
 * Recompute [network]'s suspensions. Forks and ratchet-counter reuse are read straight from
 * the store; objections count once judged Valid and stay Pending until their keys arrive.
 * The earliest offence sets `FromTs`.
 * Returns true when an objection decision is still waiting on key material or receipt tips.
 */
fun ChatNode.computeSuspensions(network: ByteArray): Boolean {
    // The table for this network is rebuilt from scratch on each call, so an offence no longer
    // found in the store disappears.
    db.exec("DELETE FROM Suspension WHERE NetworkIdHash = ?", network)
    data class Off(
        val net: ByteArray,
        val user: ByteArray,
        val fromTs: Long?,
        val reason: String
    )

    val offences = mutableListOf<Off>()
    // Forks: two distinct nodes carrying the same Father, or two chain starts.
    db.queryEach(
        "SELECT UserHash, MIN(Timestamp) AS FromTs FROM DAG WHERE NetworkIdHash = ? AND Father IS NOT NULL GROUP BY UserHash, Father HAVING COUNT(*) > 1",
        network
    ) { offences.add(Off(network, it.blobOrNull("UserHash")!!, it.longOf("FromTs"), "fork: two nodes continue the same Father")) }
    db.queryEach(
        "SELECT UserHash, MIN(Timestamp) AS FromTs FROM DAG WHERE NetworkIdHash = ? AND Father IS NULL GROUP BY UserHash HAVING COUNT(*) > 1",
        network
    ) { offences.add(Off(network, it.blobOrNull("UserHash")!!, it.longOf("FromTs"), "fork: two chain starts")) }
    // Ratchet reuse: the same (channel, key, counter) claimed by one sender twice.
    db.queryEach(
        "SELECT UserHash, MIN(Timestamp) AS FromTs FROM RatchetUse WHERE NetworkIdHash = ? GROUP BY UserHash, ChannelIdHash, KeyId, Counter HAVING COUNT(*) > 1",
        network
    ) { offences.add(Off(network, it.blobOrNull("UserHash")!!, it.longOf("FromTs"), "reused a ratchet counter")) }

    var anyPending = false
    val objections = mutableListOf<Pair<ByteArray, Objection>>()
    db.queryEach(
        "SELECT IdHash, Payload FROM DAG WHERE NetworkIdHash = ? AND Payload LIKE '%Objection%'",
        network
    ) {
        objectionOfPayload(it.strOrNull("Payload"))?.let { ob -> objections += it.blobOrNull("IdHash")!! to ob }
    }
    // judge caches decided verdicts, so repeated recomputation only does fresh work for new or
    // still-Pending objections.
    for ((id, objection) in objections) {
        val j = judge(id, network, objection)
        when (j.verdict) {
            Verdict.Pending -> anyPending = true
            // The offender comes from the judgement, which for Valid is always the accused node's
            // author.
            Verdict.Valid -> offences.add(
                Off(network, j.offender!!, j.offenceTs, objection.kind)
            )
            Verdict.Invalid -> {}
        }
    }
    for (o in offences) {
        // Offences are inserted in the order found: forks, ratchet reuse, then objections; OR
        // IGNORE drops any row that collides with one already inserted.
        db.exec(
            "INSERT OR IGNORE INTO Suspension (NetworkIdHash, UserHash, FromTs, Reason) VALUES (?,?,?,?)",
            o.net,
            o.user,
            o.fromTs,
            o.reason
        )
    }
    return anyPending
}

/** Is [user] suspended in [network] at [ts]: a suspension from at or before [ts] that no
 *  later reinstatement up to [ts] clears? */
fun ChatNode.isSuspended(network: ByteArray, user: ByteArray, ts: Long): Boolean =
    db.queryFirst(
        "SELECT 1 FROM Suspension s WHERE s.NetworkIdHash = ? AND s.UserHash = ? AND s.FromTs <= ? " +
            "AND NOT EXISTS (SELECT 1 FROM Reinstatement r WHERE r.NetworkIdHash = s.NetworkIdHash " +
            "AND r.UserHash = s.UserHash AND r.Timestamp > s.FromTs AND r.Timestamp <= ?) LIMIT 1",
        network,
        user,
        ts,
        ts
    ) { true } ?: false

/** Publish a Reinstate command clearing [user]'s suspension in [network]. */
fun ChatNode.reinstateImpl(network: ByteArray, user: ByteArray): Boolean =
    executor.submit<Boolean> {
        // The result is whatever publishNetworkCommands returns; network and user go into the
        // command as base64 strings.
        publishNetworkCommands(
            network,
            listOf(
                DagTransactionCommand.create(
                    "Reinstate",
                    "NetworkIdHash" to b64(network),
                    "UserHash" to b64(user)
                )
            )
        )
    }

/** Live suspensions for one network, for display: (user, fromTs, reason). */
fun ChatNode.suspensionsImpl(network: ByteArray): List<Triple<ByteArray, Long, String>> =
    read { db ->
        val out = mutableListOf<Triple<ByteArray, Long, String>>()
        db.queryEach(
            "SELECT UserHash, FromTs, Reason FROM Suspension WHERE NetworkIdHash = ? ORDER BY FromTs",
            network
        ) {
            val user = it.blobOrNull("UserHash")!!
            // A ts this large covers every suspension and every reinstatement stamped after it, so
            // this lists the suspensions still in force now.
            if (isSuspended(network, user, Long.MAX_VALUE - 1)) {
                // A missing reason is shown as an empty string.
                out += Triple(user, it.longOf("FromTs"), it.strOrNull("Reason") ?: "")
            }
        }
        out
    }

/** Debug: publish a BadKeyring objection against [issuer]'s latest keyring in [network],
 *  revealing our own link key in it. */
fun ChatNode.debugRevealHonestLinkImpl(network: ByteArray, issuer: ByteArray): Boolean =
    executor.submit<Boolean> {
        // The issuer's most recent node whose payload text mentions Keyring is taken; the debug
        // call returns false when there is none.
        val (id, json) = db.queryFirst(
            "SELECT IdHash, Payload FROM DAG WHERE NetworkIdHash = ? AND UserHash = ? AND Payload LIKE '%Keyring%' ORDER BY Timestamp DESC LIMIT 1",
            network,
            issuer
        ) { it.blobOrNull("IdHash") to it.strOrNull("Payload") } ?: return@submit false
        val ring = json?.let { DagPayloadEnvelope.fromJson(it).keyring }?.let { RingProtocol.fromBytes(it) }
        // Our KEM key in the ring, and the private key the handler holds for it, are both needed
        // to derive our own link key.
        val priv = ring?.kemKeyOf(myPersonHash)?.let { handler.kemPrivateFor(it) }
        val myLink = if (ring != null && priv != null) RingProtocol.myLinkKey(ring, myPersonHash, priv) else null
        // The debug call returns false when the node has no id, the payload has no ring, or we
        // have no link in it.
        if (id == null || myLink == null) return@submit false
        // The objection reveals our link's index and key so that judges can walk the ring from
        // that link.
        val ob = Objection("BadKeyring", id, null, myLink.index, myLink.linkKey)
        publish(network, DagPayloadEnvelope("Objection", network, plaintextJson = ob.toJson())) != null
    }

/** Debug: publish an objection against [user]'s latest node in [network] that should be
 *  judged Invalid - a BadKeyring one with a random link key if that node is a keyring,
 *  otherwise a Backdate one carrying a receipt we signed in their name. */
fun ChatNode.debugFalseObjectionImpl(network: ByteArray, user: ByteArray): Boolean =
    executor.submit<Boolean> {
        val (node, json) = db.queryFirst(
            "SELECT IdHash, Payload FROM DAG WHERE NetworkIdHash = ? AND UserHash = ? ORDER BY Timestamp DESC LIMIT 1",
            network,
            user
        ) { it.blobOrNull("IdHash") to it.strOrNull("Payload") } ?: return@submit false
        if (node == null) return@submit false
        // A plain text match on the quoted word Keyring picks the BadKeyring variant.
        val objection = if (json!!.contains("\"Keyring\"")) {
            // Bad-ring proof from a random key - won't open their link.
            Objection("BadKeyring", node, null, 0, ChatNode.randomKey())
        } else {
            // A Backdate receipt the accused never signed.
            val ts = ChatNode.now() + 60_000
            // The content names [user] as signer but is signed with our own identity, and
            // receiptValid checks it against [user]'s key.
            val sig = identity.sign(
                TipReceipt.signedContent(user, network, ts, emptyList())
            )
            Objection("Backdate", node, TipReceipt.encode(TipReceipt(user, network, ts, emptyList(), sig)), 0, null)
        }
        publish(network, DagPayloadEnvelope("Objection", network, plaintextJson = objection.toJson())) != null
    }
