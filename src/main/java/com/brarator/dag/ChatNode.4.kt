/*
 * keeps nodes of a message DAG that arrive ahead of their timestamp in a bounded in-memory map,
 * then feeds them through acceptance when they fall due. it also answers peers' sync queries over
 * the DAG table: known and quarantined checks, stop lists, bounded ancestor walks and node bytes.
 * before handing out a node it applies a membership check, and it ingests fetched bytes on the
 * executor. waiting and waitingBytes must change together; holdUntilDue and takeDueWaiting both
 * pair each map change with its byte delta.
 */
package com.brarator.dag

import com.brarator.protocol.hex
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class ChatNode(
    private val db: DagDatabase,
    private val keys: KeyStore,
    private val handler: DagPayloadHandler,
    private val executor: SerialExecutor,
) : Closeable {

    private var person: ByteArray? = null
    /**
     * hex id mapped to the time in milliseconds until which that node counts as not yet due;
     * notYetDue clears an entry lazily once its time passes, and takeDueWaiting clears it when the
     * held packet is taken.
     */
    private val notYet = ConcurrentHashMap<String, Long>()
    /**
     * held packets keyed by the hex of their id hash, so a second copy of the same node is never
     * held twice.
     */
    private val waiting = ConcurrentHashMap<String, DagNodePacket>()
    /**
     * running total of the size estimate of every packet in waiting, checked against the 16 MiB
     * cap.
     */
    private val waitingBytes = AtomicLong()

    /**
     * maps the first DAG row with this id hash into a packet, and returns null when no row
     * matches.
     */
    internal fun getPacket(idHash: ByteArray): DagNodePacket? =
        db.queryFirst("SELECT * FROM DAG WHERE IdHash = ?", idHash) { r ->
            DagNodePacket(
                timestamp = r.longOf("Timestamp"), networkIdHash = r.blobOrNull("NetworkIdHash"), mother = r.blobOrNull("Mother"),
                father = r.blobOrNull("Father"), userHash = r.blobOrNull("UserHash"), payload = r.strOrNull("Payload"),
                uovSignature = r.blobOrNull("UOVSignature"), idHash = r.blobOrNull("IdHash"),
            )
        }

    /** holds a packet in memory until its timestamp is due. a packet more than
     *  sixty seconds ahead is dropped, not held, and so is any packet past the
     *  caps of 2000 held packets or 16 MiB, counting the payload plus 256 bytes
     *  per packet. */
    internal fun holdUntilDue(packet: DagNodePacket) {
        // a rough size, not the packet's real size: a payload of 1000 characters counts as 1256.
        val size = (packet.payload?.length ?: 0).toLong() + 256
        if (packet.timestamp > now() + 60_000L
            || waiting.size >= 2000 || waitingBytes.get() + size > 16_777_216L) return
        // idHash must already be set, since the key is built from it.
        val k = hex(packet.idHash!!)
        // only a packet that was not already held adds to the byte count, so a duplicate cannot
        // inflate it.
        if (waiting.putIfAbsent(k, packet) == null) waitingBytes.addAndGet(size)
    }

    /**
     * takes the held packets that are now due off the map, in timestamp order,
     * and accepts, quarantines or rejects each one. the byte count drops as each
     * packet leaves the map, so the held packets and their bytes cannot drift.
     */
    internal fun takeDueWaiting() {
        val now = now()
        // a snapshot taken once, so packets added while the loop runs wait for the next call.
        val due = waiting.values.filter { it.timestamp <= now }.sortedBy { it.timestamp }
        for (p in due) {
            val k = hex(p.idHash!!)
            // only the caller that actually removes the entry handles it, so a packet is processed
            // and subtracted once even under concurrent calls.
            if (waiting.remove(k) != null) {
                // subtracts the same estimate holdUntilDue added, payload length plus 256.
                waitingBytes.addAndGet(-((p.payload?.length ?: 0).toLong() + 256))
                notYet.remove(hex(p.idHash!!))
                // a node stored in the meantime needs no second attempt.
                if (dagExists(p.idHash!!)) continue
                val outcome = tryAcceptNode(p)
                when (outcome) {
                    Accept.Accepted -> {}
                    Accept.Defer -> quarantine(p)
                    // a node still not due when taken is simply dropped from memory here.
                    Accept.NotYet -> {}
                    Accept.Rejected -> recordRejected(p.idHash!!, "rejected when due")
                }
            }
        }
        // runs once after the batch, so newly accepted nodes can release quarantined children.
        if (due.isNotEmpty()) drainQuarantine()
    }

    internal fun anyWaitingDue(): Boolean {
        // lets a caller poll cheaply before paying for the filter and sort in takeDueWaiting.
        val now = now(); return waiting.values.any { it.timestamp <= now }
    }

    /** true while a node recorded as not yet due still has its due time ahead.
     *  the entry is cleared once that time has passed. */
    fun notYetDue(id: ByteArray): Boolean {
        val until = notYet[hex(id)] ?: return false
        if (until <= now()) { notYet.remove(hex(id)); return false }
        return true
    }

    /** true when LocalState marks the identity as read-only. */
    val identityReadOnly: Boolean
        get() = db.queryFirst("SELECT Value FROM LocalState WHERE Key = ?", "identity-readonly") { it.longOf("Value") } == 1L

    /** true when the node is stored or has been rejected. */
    fun dagKnown(id: ByteArray): Boolean = read {
        dagExists(id) || isRejected(id)
    }
    fun dagQuarantined(id: ByteArray): Boolean =
        read { db -> db.queryFirst("SELECT 1 FROM DAGQuarantine WHERE IdHash = ?", id) { true } ?: false }

    /** the stop hashes for an ancestor walk: the six newest nodes of the network and
     *  the four newest quarantined ones older than beforeTs. */
    fun dagStopList(network: ByteArray, beforeTs: Long): List<ByteArray> = read { db ->
        val stop = ArrayList<ByteArray>()
        // at most ten hashes in all: six from the DAG table and four from quarantine.
        db.queryEach("SELECT IdHash FROM DAG WHERE NetworkIdHash = ? ORDER BY Timestamp DESC LIMIT 6", network) { stop.add(it.blobOrNull("IdHash")!!) }
        db.queryEach("SELECT IdHash FROM DAGQuarantine WHERE NetworkIdHash = ? AND Timestamp < ? ORDER BY Timestamp DESC LIMIT 4", network, beforeTs) { stop.add(it.blobOrNull("IdHash")!!) }
        stop
    }

    /** walks up from id through its parents in the same network, skipping the stop
     *  nodes and anything not newer than the newest stored stop node. returns at most
     *  max ancestor ids, ordered by timestamp. */
    fun dagAncestorsFor(id: ByteArray, max: Int, stop: List<ByteArray>): List<ByteArray> {
        // a max of zero or less does no queries at all.
        if (max <= 0) return emptyList()
        return read { db ->
            val stops = stop.map { hex(it) }.toHashSet()
            var since = Long.MIN_VALUE
            // since becomes the largest timestamp among stop nodes found in DAG; stops with no
            // stored row are ignored, and with none stored since stays at Long.MIN_VALUE and
            // filters nothing.
            for (s in stop) db.queryFirst("SELECT Timestamp FROM DAG WHERE IdHash = ?", s) { it.longOf("Timestamp") }?.takeIf { it > since }?.let { since = it }
            // an id that is not stored has no network to walk, so the result is empty.
            val network = db.queryFirst("SELECT NetworkIdHash FROM DAG WHERE IdHash = ?", id) { it.blobOrNull("NetworkIdHash") } ?: return@read emptyList()
            val seen = hashSetOf(hex(id)); val queue = ArrayDeque<ByteArray>(); queue.addLast(id)
            val found = ArrayList<Pair<ByteArray, Long>>(); var lookups = 0
            // the walk is breadth-first and also capped at max * 4 lookups, counting both
            // parent-pair and parent-row queries; with max 10 it stops after 40 queries even if
            // few ancestors matched.
            while (queue.isNotEmpty() && found.size < max && lookups < max * 4) {
                // a queued id with no row counts as having no parents.
                val mother = db.queryFirst("SELECT Mother, Father FROM DAG WHERE IdHash = ?", queue.removeFirst()) { it.blobOrNull("Mother") to it.blobOrNull("Father") }
                    ?: (null to null)
                lookups++
                for (parent in listOf(mother.first, mother.second)) {
                    // seen.add returning false means this parent was already visited from another
                    // child.
                    if (parent == null || !seen.add(hex(parent)) || hex(parent) in stops) continue
                    val row = db.queryFirst("SELECT NetworkIdHash, Timestamp FROM DAG WHERE IdHash = ?", parent) { it.blobOrNull("NetworkIdHash") to it.longOf("Timestamp") }
                    lookups++
                    if (row?.first != null && row.first.contentEquals(network) && row.second > since) { found.add(parent to row.second); if (found.size >= max) break; queue.addLast(parent) }
                }
            }
            // breadth-first order is discarded; the caller gets oldest first.
            found.sortedBy { it.second }.map { it.first }
        }
    }

    /** a node's bytes for a peer. a peer that is no longer a member gets only nodes
     *  no newer than the node that carried its removal. */
    fun dagNodeBytesFor(id: ByteArray, peerHash: ByteArray): ByteArray? = read { database ->
        val network = database.queryFirst("SELECT NetworkIdHash FROM DAG WHERE IdHash = ?", id) { it.blobOrNull("NetworkIdHash") }
            ?: return@read null
        if (!isMemberLocked(network, peerHash)) {
            // a non-member with no recorded removal gets nothing at all.
            val left = removalOfLocked(network, peerHash) ?: return@read null
            // a node whose timestamp cannot be read counts as 0 and so passes the cutoff.
            if ((db.queryFirst("SELECT Timestamp FROM DAG WHERE IdHash = ?", id) { it.longOf("Timestamp") } ?: 0L) > left.second) return@read null
        }
        val packet = getPacket(id)
        // one of our own nodes going out: record when it was handed to this peer.
        if (packet?.userHash?.contentEquals(getMyUserHash()) == true) {
            // an own node more than one second in the future is withheld and no handout is noted.
            if (packet.timestamp > now() + 1000) return@read null
            noteHandoutLocked(network, peerHash, packet.timestamp)
        }
        // null when the packet is not stored.
        packet?.let(NodeWire::encode)
    }

    fun removalOf(network: ByteArray, user: ByteArray): Pair<ByteArray, Long>? =
        read { removalOfLocked(network, user) }

    /** the node that carried a user's removal and its timestamp. when the user still
     *  maps to a person, the person's member_out event, otherwise the device's last
     *  unlink from its person. */
    private fun removalOfLocked(network: ByteArray, user: ByteArray): Pair<ByteArray, Long>? {
        // a current member has no removal, so callers get null.
        if (isMemberLocked(network, user)) return null
        // no current person for the user: falls back to the latest closed PersonDevice link,
        // taking the carrier of the PersonChain entry whose T equals that link's ToTs.
        val person = handler.currentPersonOf(network, user) ?: return db.queryFirst(
                "SELECT c.CarrierId, d.Timestamp FROM PersonDevice p JOIN PersonChain c ON c.NetworkIdHash = p.NetworkIdHash AND c.PersonHash = p.PersonHash AND c.T = p.ToTs JOIN DAG d ON d.IdHash = c.CarrierId WHERE p.NetworkIdHash = ? AND p.DeviceHash = ? AND p.ToTs IS NOT NULL ORDER BY p.ToTs DESC LIMIT 1",
                network, user) { it.blobOrNull("CarrierId")!! to it.longOf("Timestamp") }
        // the newest member_out event targeting the person wins when there are several.
        return db.queryFirst(
            "SELECT NodeId, Timestamp FROM SystemEvent WHERE NetworkIdHash = ? AND Kind = 'member_out' AND Target = ? ORDER BY Timestamp DESC LIMIT 1",
            network, person) { it.blobOrNull("NodeId")!! to it.longOf("Timestamp") }
    }

    /** a stored node's wire bytes, or null when it is not stored. */
    fun dagNodeBytes(id: ByteArray): ByteArray? = read { db ->
        val packet = getPacket(id) ?: return@read null
        // the wire bytes carry the requested id, whatever the row held.
        packet.idHash = id
        NodeWire.encode(packet)
    }

    /** the id hash a node's bytes compute to, or null when they do not decode or
     *  lack a network or user hash. */
    fun dagIdOf(bytes: ByteArray): ByteArray? {
        return try {
            val packet = NodeWire.decode(bytes)
            // the id is recomputed from the decoded fields, not taken from the bytes.
            if (packet.networkIdHash == null || packet.userHash == null) null
            else computeIdHash(packet.timestamp, packet.networkIdHash, packet.mother, packet.father, packet.userHash, packet.payload)
        } catch (_: Exception) {
            // any decode or hashing failure is reported as null rather than thrown.
            null
        }
    }

    /** the node ids a node's bytes name, mother and father, or nothing when the
     *  bytes do not decode. */
    fun dagParents(bytes: ByteArray): List<ByteArray> = try {
        val packet = NodeWire.decode(bytes)
        buildList {
            packet.mother?.let(::add)
            packet.father?.let(::add)
            // the nodes an objection refers to are listed like parents.
            objectionOfPayload(packet.payload)?.let { addAll(it.references()) }
        }
    } catch (_: Exception) {
        // malformed bytes give an empty list, the same as a node with no parents.
        emptyList()
    }

    /** ingests fetched node bytes. false when they do not decode, lack a network or
     *  user hash, or the node is rejected. */
    fun dagIngest(bytes: ByteArray): Boolean {
        val packet = try {
            NodeWire.decode(bytes)
        } catch (_: Exception) {
            return false
        }
        // checked before the executor is used, so bad input costs no queued task.
        if (packet.networkIdHash == null || packet.userHash == null) return false
        // the id, the existence checks and acceptance all run in one executor task, and its
        // Boolean is the result.
        return executor.submit<Boolean> {
            val id = computeIdHash(packet.timestamp, packet.networkIdHash, packet.mother, packet.father, packet.userHash, packet.payload)
            packet.idHash = id
            when {
                // a node already stored counts as success without another acceptance attempt.
                dagExists(id) -> true
                // a node rejected earlier fails again without another acceptance attempt.
                isRejected(id) -> false
                else -> {
                    val outcome = tryAcceptNode(packet)
                    when (outcome) {
                        Accept.Accepted -> { drainQuarantine(); true }
                        Accept.Defer -> { quarantine(packet); true }
                        // a node not yet due is not a failure.
                        Accept.NotYet -> true
                        // drains quarantine even on rejection, so children waiting on this node
                        // can be settled.
                        Accept.Rejected -> { recordRejected(id, "rejected on ingest"); drainQuarantine(); false }
                    }
                }
            }
        }
    }

    /** a user's UOV public key, or null. */
    fun uovPubOf(userHash: ByteArray): ByteArray? = read { keys.uovOf(userHash) }

}
