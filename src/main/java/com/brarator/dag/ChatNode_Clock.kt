/*
 * Measures how far each peer's signed clock sits from ours and reports it. When our own signed
 * timestamps have run well ahead of now, it takes those nodes back out of the DAG and queues their
 * commands to be sent again with current times. Samples arrive through the dictStore callback that
 * wireClock installs and are kept per signer in clockSamples. peerOffset reads them back for both
 * the report and the rollback. clockTick drives the cycle: it publishes heartbeats, then tries a
 * rollback in each network, then flushes the Resend queue, while hand-outs recorded by
 * noteHandoutLocked tell the rollback which peers must be heard from first.
 */
package com.brarator.dag

import com.brarator.protocol.LinkProfile
import com.brarator.protocol.Params
import com.brarator.protocol.b64
import com.brarator.protocol.hex
import com.brarator.protocol.short6
import com.brarator.protocol.json.JsonArray
import com.brarator.protocol.json.JsonNode
import com.brarator.protocol.json.JsonObject
import com.brarator.protocol.json.JsonValue
import kotlin.math.abs

// ---- Clock skew & self-correction ----

private val HeartbeatEveryMs get() = LinkProfile.current.clockHeartbeatMs
/**
 * Heartbeat records expire after two publish intervals, and samples stay fresh for four, so a peer
 * that skips one heartbeat still has usable samples.
 */
private val HeartbeatTtlMs get() = 2 * HeartbeatEveryMs
private val SampleFreshMs get() = 4 * HeartbeatEveryMs
/**
 * Added to each handed-out peer's estimated now in tryClockRollback, which raises both the receipt
 * bound and the cut.
 */
private const val RollbackMarginMs = 5L * 1000
/**
 * Rollback starts only when our newest receipt or own node lies more than this past now.
 */
private const val RollbackAheadMs  = 90L * 1000        // beyond this, our own signed clock is suspect
/**
 * With now = 1,000,000 the cut starts at 1,075,000; only own nodes dated strictly above it are
 * taken back.
 */
private const val RollbackCutMs    = 75L * 1000        // take back everything signed after now + this
/**
 * Counted from FirstTried, the time of a batch's first failed attempt.
 */
private const val ResendGiveUpMs   = 60L * 60 * 1000   // an unsendable resend is dropped after an hour

/**
 * Until this runs, no samples are collected; assigning the callback replaces any earlier one.
 */
fun ChatNode.wireClock() { dictStore.onClockSample = { nid, user, at -> onClockSample(nid, user, at) } }

/** Record one heard clock signature: its offset from our own clock + our arrival tick. Warns once if a clock is wildly off.**/
fun ChatNode.onClockSample(network: ByteArray, signer: ByteArray, signedAt: Long) {
    // A positive offset means the signer is ahead: signedAt 1,120,000 against now 1,000,000 gives
    // +120,000, which crosses the 60 s warning threshold.
    val offset = signedAt - ChatNode.now()
    // Freshness is measured on Ticks, the same scale used by peerOffset and handoutTick.
    val tick = Ticks.now()
    if (abs(offset) >= 60_000L)
        logOnce("clock-off:${signer.hex()}", "[Clock] ${signer.short6()}'s clock differs from ours by ${offset / 1000} s")
    val key = signer.hex()
    val samples = clockSamples.computeIfAbsent(key) { java.util.ArrayList() }
    // Each signer's list is its own lock; peerOffset takes the same one.
    synchronized(samples) {
        samples.add(tick to offset)
        // Drops samples that arrived more than four heartbeat intervals before this one.
        samples.removeAll { tick - it.first > SampleFreshMs }
        // Keeps the 12 newest: with 15 entries the first 3 are cleared.
        if (samples.size > 12) samples.subList(0, samples.size - 12).clear()
    }
}

/** A peer's offset (theirSignedClock - ourClock): the largest among its fresh samples, paired with the newest arrival tick.**/
fun ChatNode.peerOffset(user: ByteArray): Pair<Long, Long>? {   // (offset, heardAtTick)
    val samples = clockSamples[user.hex()] ?: return null
    val now = Ticks.now()
    synchronized(samples) {
        val fresh = samples.filter { now - it.first <= SampleFreshMs }
        if (fresh.isEmpty()) return null
        // The most-ahead reading wins, not the latest: fresh offsets −2,000 and +5,000 give
        // +5,000.
        val best = fresh.maxOf { it.second }
        // The tick is the newest arrival, which may belong to a different sample than the chosen
        // offset.
        return best to fresh.maxOf { it.first }
    }
}

/** Publish our own clock signature to every network we're an active member of, at most once per heartbeat interval.**/
fun ChatNode.publishClockHeartbeats() {
    // lastHeartbeat is shared node state; a call within one interval of the last publish does
    // nothing.
    if (Ticks.now() - lastHeartbeat < HeartbeatEveryMs) return
    lastHeartbeat = Ticks.now()
    for (nid in myNetworksLocked()) {
        if (!isMemberLocked(nid, myUserHash)) continue
        // The payload is built from the timestamp supplied at signing, and the record lives for
        // HeartbeatTtlMs.
        dictStore.createMutable(nid, DictStore.clockTopic(nid), { at -> Params.leLong(at) }, HeartbeatTtlMs)
    }
}

/** Records, on the node's executor, that we handed [peer] nodes signed up to [ts].**/
fun ChatNode.noteHandoutImpl(network: ByteArray, peer: ByteArray, ts: Long) {
    executor.submit {
        // Runs later on the executor thread, so the caller never waits on the database.
        noteHandoutLocked(network, peer, ts)
        true
    }
}

/** Stores the highest timestamp handed to [peer]; a hand-out dated ahead of now also notes our current tick.**/
fun ChatNode.noteHandoutLocked(network: ByteArray, peer: ByteArray, ts: Long) {
    // The upsert keeps the maximum, so a smaller later ts never lowers the stored value.
    db.exec("INSERT INTO OwnHandout (NetworkIdHash, PeerHash, MaxTs) VALUES (?,?,?)" +
            " ON CONFLICT(NetworkIdHash, PeerHash) DO UPDATE SET MaxTs = MAX(MaxTs, excluded.MaxTs)", network, peer, ts)
    // Only hand-outs dated more than 1 s ahead record a tick; tryClockRollback then needs a sample
    // heard after it.
    if (ts > ChatNode.now() + 1000) handoutTick["${network.hex()}:${peer.hex()}"] = Ticks.now()
}

/** Diagnostics report. Observes only, it makes no changes.**/
fun ChatNode.clockImpl(): ClockReport = read { database ->
    val members = LinkedHashSet<String>()
    for (n in myNetworksLocked()) {
        // ACL rows with Perms >= 0 plus owners; the set removes duplicates and keeps first-seen
        // order.
        database.queryEach("SELECT UserHash FROM NetworkACL WHERE NetworkIdHash = ? AND Perms >= 0", n) { row -> members.add(row.blobOrNull("UserHash")!!.hex()) }
        database.queryEach("SELECT UserHash FROM NetworkOwner WHERE NetworkIdHash = ?", n) { row -> members.add(row.blobOrNull("UserHash")!!.hex()) }
    }
    members.remove(myUserHash.hex())

    // Members with no fresh sample are left out of peers entirely.
    val peers = members.mapNotNull { hex -> val u = hex.fromHex(); peerOffset(u)?.let { u to it.first } }

    val baseline: Long?           // our correction relative to the peers' clocks (placing their time at 0)
    var warning: String? = null
    if (peers.size == 1) {
        // With one peer at +90,000 the baseline is −90,000, and a warning follows because the gap
        // is at least 60 s.
        baseline = -peers[0].second
        if (abs(peers[0].second) >= 60_000L)
            warning = "Your clock and ${nameForClock(peers[0].first)}'s differ by ${span(peers[0].second)}. " +
                "One of them is wrong; messages from the one that is ahead wait until the other catches up."
    } else if (peers.size >= 2) {
        // Median over peers plus ourselves: offsets +10,000 and +200,000 give sorted [0, 10,000,
        // 200,000], so the median is 10,000 and the baseline is −10,000.
        val offs = peers.map { it.second } + 0L          // samples + ourselves (= 0)
        val sorted = offs.sorted()
        // With an even count the two middle values are averaged using integer division.
        val good = if (sorted.size % 2 == 1) sorted[sorted.size / 2]
        else (sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2
        baseline = -good                                  // median time defined as 0
        when {
            // A positive median means the others are ahead of us, so our clock is reported slow.
            abs(good) >= 60_000L ->
                warning = "Your clock seems to be ${span(good)}${if (good >= 0) " slow" else " fast"} " +
                    "compared with everyone else. Please set the right time" +
                    (if (good < 0) ": until then, others won't see your messages until that time comes." else ".")
            else -> {
                // In the example above, the +200,000 peer is 190,000 from the median and is listed
                // as "3 minutes fast".
                val rel = peers.filter { abs(it.second - good) >= 60_000L }
                    .map { (u, off) -> "${nameForClock(u)} (${span(off - good)}${if (off > good) " fast" else " slow"})" }
                if (rel.isNotEmpty()) warning = "Some clocks are off: ${rel.joinToString(", ")}."
            }
        }
    } else baseline = null

    // Newest own timestamp across networks; when it lies ahead of now, our messages are held until then
    var latestOwn = 0L
    for (n in myNetworksLocked()) {
        // Our newest time in a network is the larger of its receipt timestamp and our newest own
        // DAG node.
        val mine = lastReceiptTs(n).coerceAtLeast(
            database.queryFirst("SELECT COALESCE(MAX(Timestamp), 0) AS T FROM DAG WHERE NetworkIdHash = ? AND UserHash = ?", n, myUserHash) { row -> row.longOf("T") } ?: 0L)
        latestOwn = maxOf(latestOwn, mine)
    }
    // Reported only when more than 1 s ahead; otherwise 0.
    val heldUntil = if (latestOwn > ChatNode.now() + 1000) latestOwn else 0L

    val pending = (database.queryFirst("SELECT COUNT(*) AS N FROM Resend") { row -> row.longOf("N") } ?: 0L).toInt()
    // The rollback notice is shown for ten minutes after it was set.
    val notice = clockNotice?.takeIf { Ticks.now() - it.second < 10 * 60_000 }?.first
    ClockReport(baseline, peers, warning, notice, heldUntil, pending)
}

/**
 * Falls back to the short form of the hash when no username is stored.
 */
fun ChatNode.nameForClock(user: ByteArray): String =
    db.queryFirst("SELECT Username FROM MemberName WHERE UserHash = ? LIMIT 1", user) { row -> row.strOrNull("Username") }
        ?: user.short6()

/** Rounds a duration to whole seconds, minutes, hours or days.**/
fun span(ms: Long): String {
    // 100,000 ms gives 100 s, which lands in the minutes band and rounds to "2 minutes"; the bands
    // switch at 90 s, 1.5 h and 1.5 days.
    val s = abs(ms) / 1000.0
    return when {
        s < 90 -> "${kotlin.math.round(s).toLong()} seconds"
        s < 5400 -> "${kotlin.math.round(s / 60).toLong()} minutes"
        s < 129600 -> "${kotlin.math.round(s / 3600).toLong()} hours"
        else -> "${kotlin.math.round(s / 86400).toLong()} days"
    }
}

/** Autonomous pass: heartbeats + self-correction, once per main-loop tick.**/
fun ChatNode.clockTick() {
    publishClockHeartbeats()
    // A read-only identity still publishes heartbeats but neither rolls back nor flushes resends.
    if (identityReadOnly) return
    for (n in myNetworksLocked()) {
        // A failure in one network doesn't stop the others
        try {
            tryClockRollback(n)
        } catch (e: Exception) {
            log("[Clock] take-back failed: ${e.message}")
        }
    }
    // Runs after the rollbacks, so batches queued in this pass are tried in the same tick.
    flushResends()
}

/**
 * Once our own signed clock has run too far ahead, takes back everything we personally signed after the cut and queues it to be re-sent retimed.
 * The cut starts at our own now + [RollbackCutMs] and is raised by peers whose clocks are further ahead.
 * Conservative guards: nothing unreadable, nothing already built-upon by a foreign user or by a quarantined node.**/
fun ChatNode.tryClockRollback(network: ByteArray) {
    val now = ChatNode.now()
    val latest = lastReceiptTs(network)
    val ownLatest = db.queryFirst("SELECT COALESCE(MAX(Timestamp), 0) AS T FROM DAG WHERE NetworkIdHash = ? AND UserHash = ?", network, myUserHash) { row -> row.longOf("T") } ?: 0L
    if (maxOf(latest, ownLatest) <= now + RollbackAheadMs) return          // our clock is plausible

    val ahead = span(maxOf(latest, ownLatest) - now)

    // Every peer we handed nodes dated past now must have been heard since that hand-out; otherwise we wait.
    // A peer whose clock is further ahead raises the cut.
    var cut = now + RollbackCutMs
    var heldBack = now
    val minePeers = java.util.ArrayList<ByteArray>()
    // Only peers handed nodes dated after now must be heard from.
    db.queryEach("SELECT PeerHash FROM OwnHandout WHERE NetworkIdHash = ? AND MaxTs > ?", network, now) { row -> minePeers.add(row.blobOrNull("PeerHash")!!) }
    var heavier: ByteArray? = null
    for (p in minePeers) {
        val off = peerOffset(p)                    // their signed clock at a fresh tick, or null
        val seenAt = handoutTick["${network.hex()}:${p.hex()}"]     // our tick at the hand-out
        // With a hand-out at tick 5,000 and the newest sample at tick 4,800, the peer is not
        // fresh, and the whole rollback for this network waits.
        val fresh = off != null && (seenAt == null || off.second > seenAt)
        if (!fresh) {                              // no fresh signature since the hand-out
            logOnce("clock-wait:${network.hex()}${p.hex()}",
                "[Clock] our clock was $ahead fast in ${network.short6()}; waiting to hear ${p.short6()}'s clock before taking our messages back")
            return
        }
        // With now 1,000,000 and offset +40,000, peerNow is 1,045,000 and hi is 1,105,000, which
        // beats the cut of 1,075,000 and raises it.
        val peerNow = now + off!!.first + RollbackMarginMs
        heldBack = maxOf(heldBack, peerNow)
        val hi = 60_000L + peerNow
        if (hi > cut) {
            cut = hi
            heavier = p
        }
    }
    // Nothing of ours lies above the cut: keep messages, wait for their time
    if (maxOf(latest, ownLatest) <= cut) {
        if (heavier != null) {
            logOnce("clock-held:${network.hex()}${heavier.hex()}",
                "[Clock] ${heavier.short6()}'s clock is ahead too, so it may hold our fast-dated messages - they stay and we wait for their time")
        }
        return
    }
    val own = java.util.ArrayList<Pair<ByteArray, String>>()
    // Oldest first, ties broken by id, so the resend queue keeps the original order.
    db.queryEach(
        "SELECT IdHash, Payload FROM DAG WHERE NetworkIdHash = ? AND UserHash = ? AND Timestamp > ? ORDER BY Timestamp, IdHash",
        network, myUserHash, cut) { row -> own.add(row.blobOrNull("IdHash")!! to row.strOrNull("Payload")!!) }
    for ((id, _) in own) {
        // A single child by another user, or in quarantine, stops the whole rollback for this
        // network.
        val built = db.queryFirst("SELECT 1 FROM DAG WHERE UserHash <> ? AND (Mother = ? OR Father = ?) LIMIT 1", myUserHash, id, id) { true } == true
            || db.queryFirst("SELECT 1 FROM DAGQuarantine WHERE Mother = ? OR Father = ? LIMIT 1", id, id) { true } == true
        if (built) { logOnce("clock-built:${network.hex()}", "[Clock] our clock was $ahead fast in ${network.short6()}; someone already built on those messages, so they stay and we wait for their time"); return }
    }

    // Collect re-send, in order, refusing if anything is unreadable (leave the fault visible instead of losing traffic).**/
    val resend = java.util.ArrayList<Pair<ByteArray?, String>>()         // (conversation, command-batch json)
    val conversations = LinkedHashSet<String>()
    var skipped = 0
    for ((id, text) in own) {
        val env = DagPayloadEnvelope.fromJson(text)
        val plain = when {
            // Ratcheted channel messages can only be recovered from the plaintext cache; their
            // conversation is marked for key retirement.
            env.type == "ChannelMessage" && env.ratchetHeader != null && env.channelIdHash != null -> ratchets.cachedPlaintext(id).also { conversations.add(env.channelIdHash!!.hex()) }
            env.type == "NetworkMessage" || env.type == "ChannelMessage" -> handler.plaintextOf(env, network)
            else -> { if (env.type == "Keyring" && env.channelIdHash != null) conversations.add(env.channelIdHash!!.hex()); skipped++; continue }
        }
        // Returns before any database change, so an unreadable node leaves everything as it was.
        if (plain == null) { logOnce("clock-unreadable:${network.hex()}", "[Clock] can't read one of our fast-dated messages back, so nothing is taken back"); return }
        // Network messages queue with a null conversation, which flushResends routes to
        // publishNetworkCommands.
        resend += (if (env.type == "ChannelMessage") env.channelIdHash else null) to plain
    }

    db.transaction {
        // Deleting children before parents keeps parent references from dangling midway through.
        for ((id, _) in own.reversed()) {                                 // newest first: children before parents
            db.exec("DELETE FROM RatchetUse WHERE IdHash = ?", id)
            db.exec("DELETE FROM NodePlaintext WHERE IdHash = ?", id)
            db.exec("DELETE FROM DAG WHERE IdHash = ?", id)
        }
        // Retire our own key chains in the affected conversations so they are re-established
        for (key in conversations) {
            db.queryEach("SELECT KeyId FROM ConversationKey WHERE ChannelIdHash = ? AND Writer = ?", key.fromHex(), myUserHash) { row ->
                val epoch = row.blobOrNull("KeyId")!!
                // Each of our key ids in the conversation is flagged; isRetiredChain reads this
                // flag back.
                db.exec("INSERT OR REPLACE INTO LocalState (Key, Value) VALUES (?,1)", "retired:${epoch.hex()}")
            }
        }
        for ((conv, commands) in resend)
            db.exec("INSERT INTO Resend (NetworkIdHash, ChannelIdHash, Commands) VALUES (?,?,?)", network, conv, commands)
        // The receipt drops to the lower of its old value and the latest peer-based now.
        db.exec("INSERT OR REPLACE INTO LocalState (Key, Value) VALUES (?,?)", "receipt:${network.hex()}", minOf(latest, heldBack))
        // Hand-outs recorded above the cut are lowered to it
        db.exec("UPDATE OwnHandout SET MaxTs = ? WHERE NetworkIdHash = ? AND MaxTs > ?", cut, network, cut)
    }
    // Cached heads may reference the rolled-back nodes.
    personalHeads.remove(b64(network))
    // Recomputes the network state now that nodes have been removed.
    markDirty(network); processDirty()
    clockNotice = "Your clock was $ahead fast. ${resend.size} of your messages ${if (resend.size == 1) "was" else "were"} taken back and sent again with the right time." to Ticks.now()
    log("[Clock] took back ${own.size} fast-dated node(s) in ${network.short6()} (${resend.size} to re-send, $skipped key/evidence node(s) rebuilt as needed)")
}

/**
 * Re-sends queued command batches with their timestamps pulled back to now.
 * A batch that fails blocks the rest of its network; one that still fails [ResendGiveUpMs] after its first failed attempt is dropped.**/
fun ChatNode.flushResends() {
    class ResendRow(val seq: Long, val network: ByteArray, val channel: ByteArray?, val commands: String, val firstTried: Long)
    val rows = mutableListOf<ResendRow>()
    db.queryEach("SELECT Seq, NetworkIdHash, ChannelIdHash, Commands, FirstTried FROM Resend ORDER BY Seq") { row ->
        rows += ResendRow(row.longOf("Seq"), row.blobOrNull("NetworkIdHash")!!, row.blobOrNull("ChannelIdHash"), row.strOrNull("Commands")!!, row.longOf("FirstTried"))
    }
    val blockedNets = HashSet<String>()
    for (row in rows) {
        // After one failure in a network, later batches there wait for the next pass, which keeps
        // their order.
        if (row.network.hex() in blockedNets) continue
        // Every "At" field later than now is pulled back to the moment of sending.
        val json = retime(row.commands, ChatNode.now())
        val sent = if (row.channel == null) publishNetworkCommands(row.network, DagTransactionCommand.listFromJson(json))
        else submitChannelCommandsLocked(row.channel, json)
        if (sent) { db.exec("DELETE FROM Resend WHERE Seq = ?", row.seq); continue }
        // The first failure stamps the time; a later failure more than an hour after that deletes
        // the batch without blocking the network.
        if (row.firstTried == 0L) db.exec("UPDATE Resend SET FirstTried = ? WHERE Seq = ?", ChatNode.now(), row.seq)
        else if (ChatNode.now() - row.firstTried > ResendGiveUpMs) {
            db.exec("DELETE FROM Resend WHERE Seq = ?", row.seq)
            log("[Clock] gave up re-sending a taken-back message after an hour (it no longer applies)")
            continue
        }
        blockedNets += row.network.hex()
    }
}

/** Lowers every field whose name ends in "At" and whose value lies beyond [now] down to [now]; other values are left alone.**/
fun retime(commands: String, now: Long): String {
    val root = jsonParse(commands)
    fun walk(node: JsonNode?) {
        if (node is JsonObject) for ((key, _) in node.entriesInOrder()) {
            val child = node.get(key)
            val long = if (key.endsWith("At") && child is JsonValue) tryLong(child) else null
            // {"sentAt": 2,000} with now 1,500 becomes {"sentAt": 1,500}; non-"At" keys and values
            // that are not longs are walked into instead.
            if (long != null && long > now) node.set(key, jv(now)) else walk(child)
        } else if (node is JsonArray) for (el in node.elements()) walk(el)
    }
    walk(root)
    // If parsing yields nothing, the input string is returned unchanged.
    return root?.toJsonString() ?: commands
}

/** True when the chain with [keyId] was retired by a clock rollback.**/
fun ChatNode.isRetiredChain(keyId: ByteArray): Boolean =
    db.queryFirst("SELECT 1 FROM LocalState WHERE Key = ?", "retired:${keyId.hex()}") { true } ?: false
