/*
 * Keeps each network's projected tables in step with its DAG nodes. project folds a node straight
 * away when it sorts after the stored cursor; otherwise it only flags the network dirty. The timer
 * loop or onBlobsChanged later runs processDirty, which calls replay to clear the tables and
 * refold every node in timestamp-then-id order. Both paths go through foldOne, which applies one
 * envelope inside a savepoint and writes the node's Applied status. The single Projection row per
 * network holds the cursor, the dirty flag and the blob hash a fold is waiting for.
 */
package com.brarator.dag

import com.brarator.protocol.ByteUtil
import com.brarator.protocol.hex
import com.brarator.protocol.short6

// Projection of the DAG into tables: an incremental fold per node, and a full replay per network
// whenever the projection is marked dirty.

const val AppliedUnread = 0
const val AppliedYes = 1
const val AppliedNoEffect = 2

// background loop: replays dirty projections, flushes objections and runs the periodic heals
fun ChatNode.startReplayTimer() {
    // The timer thread does only cheap checks and hands the heavy work to executor; as a daemon it
    // does not keep the JVM alive.
    replayTimer = java.util.concurrent.Executors.newSingleThreadScheduledExecutor { r -> Thread(r).apply { isDaemon = true; name = "dag-replay-timer" } }
    // every 200ms
    replayTimer!!.scheduleWithFixedDelay({
        try {
            // queryFirst yields null when no row matches, so the elvis turns "no dirty network"
            // into false.
            val unread = db.queryFirst("SELECT 1 FROM Projection WHERE Dirty = 1 LIMIT 1") { true } ?: false
            // A non-empty objection list is enough on its own to submit processDirty and
            // flushObjections below, even with no dirty network.
            val waiting = synchronized(pendingObjections) { pendingObjections.isNotEmpty() }
            // every ~5s: sweep the dict store, run the heals and the clock tick, retry the quarantine
            if (Ticks.now() - lastQuarantineRetry > 5000) {
                // The stamp is taken before submitting, so the next round comes 5000ms later
                // whether or not the submitted heals have finished.
                lastQuarantineRetry = Ticks.now()
                dictStore.sweep()
                executor.submit(java.util.concurrent.Callable {
                    healStaleScopes()
                    carryDeviceChains()
                    clockTick()
                    true
                })
                if (db.queryFirst("SELECT 1 FROM DAGQuarantine LIMIT 1") { true } ?: false)
                    executor.submit(java.util.concurrent.Callable { drainQuarantine(); true })
            }
            if (anyWaitingDue()) executor.submit(java.util.concurrent.Callable { takeDueWaiting(); true })
            // processDirty runs before flushObjections within the same task.
            if (unread || waiting) executor.submit(java.util.concurrent.Callable { processDirty(); flushObjections(); true })
        } catch (t: Exception) { log("[DAG] replay error: ${t.message}") }
    }, 200, 200, java.util.concurrent.TimeUnit.MILLISECONDS)
}

// total order over execution: timestamp, then the hex of the id hash
fun compareOrder(tsA: Long, idA: ByteArray?, tsB: Long, idB: ByteArray?): Int {
    // Example: timestamps 100 and 200 decide at once; with equal timestamps the hex strings of the
    // ids decide, and a null id becomes the empty string, which sorts before any id.
    val tsC = tsA.compareTo(tsB)
    if (tsC != 0) return tsC
    val ha = idA?.hex() ?: ""; val hb = idB?.hex() ?: ""
    return compareOrdinal(ha, hb)   // ordinal string comparison
}

/**
 * A network with no Projection row reads as cursor 0 with no id, clean and unblocked, so any node
 * with a non-negative timestamp and an id sorts after it.
 */
fun ChatNode.projectionState(network: ByteArray): ProjectionState =
    db.queryFirst("SELECT LastTs, LastId, Dirty, BlockedOn FROM Projection WHERE NetworkIdHash = ?", network) {
        ProjectionState(it.longOf("LastTs"), it.blobOrNull("LastId"), it.longOf("Dirty") == 1L, it.blobOrNull("BlockedOn"))
    } ?: ProjectionState(0, null, false, null)

// where the projection now stands, and which blob the fold is blocked on
fun ChatNode.saveProjection(network: ByteArray, ts: Long, id: ByteArray?, dirty: Boolean, blocked: ByteArray?) {
    // INSERT OR REPLACE rewrites every column, so callers must pass back the fields they mean to
    // keep, as markDirty does.
    db.exec("INSERT OR REPLACE INTO Projection (NetworkIdHash, LastTs, LastId, Dirty, BlockedOn) VALUES (?,?,?,?,?)",
        network, ts, id, if (dirty) 1L else 0L, blocked)
}

// marks the network for a full replay, keeping its cursor and blocker
fun ChatNode.markDirty(network: ByteArray) {
    val s = projectionState(network)
    saveProjection(network, s.ts, s.id, true, s.blocked)
}

// fast path: a node that lands after LastId is folded directly; anything else marks the network dirty
fun ChatNode.project(packet: DagNodePacket) {
    val network = packet.networkIdHash!!
    val s = projectionState(network)
    // the fast path only applies while no seize is open on the network
    val seizePending = db.queryFirst(
        "SELECT 1 WHERE EXISTS (SELECT 1 FROM DeviceProposal WHERE NetworkIdHash = ? AND substr(Statement, 1, 1) = x'02') OR EXISTS (SELECT 1 FROM PersonChain WHERE NetworkIdHash = ? AND Seize = 1 AND T > ?)",
        network, network, packet.timestamp) { true } == true
    // Example: with the cursor at ts 500, a node at ts 500 whose id hex sorts below the cursor's
    // gives a negative result, and the cursor node itself gives 0; both only mark the network
    // dirty instead of folding.
    if (s.dirty || s.blocked != null || seizePending || compareOrder(packet.timestamp, packet.idHash, s.ts, s.id) <= 0) { markDirty(network); return }   // dirty or before LastId → replay
    // Reset so the flag read back in the save below reflects only this fold; if it turns true the
    // network is saved dirty and will be replayed.
    epochs.changed = false
    val (r, reason) = foldOne(packet)
    // A Blocked fold keeps the old cursor and clears dirty; onBlobsChanged finds the network again
    // through BlockedOn once the blob is stored.
    when (r) {
        FoldResult.Blocked -> saveProjection(network, s.ts, s.id, false, reason)                       // wait for the blob
        else -> saveProjection(network, packet.timestamp, packet.idHash, epochs.changed, null)    // advance LastId
    }
}

// folds one node inside a savepoint and records its Applied status; Blocked carries the missing blob hash
fun ChatNode.foldOne(packet: DagNodePacket): Pair<FoldResult, ByteArray?> {
    // An unparsable payload is final: the node is marked no-effect without reaching the handler.
    val env: DagPayloadEnvelope = try {
        DagPayloadEnvelope.fromJson(packet.payload!!)
    } catch (e: Exception) {
        setApplied(packet.idHash!!, AppliedNoEffect)
        return FoldResult.NoEffect to null
    }

    val nu = packet.networkIdHash!!
    val un = packet.userHash!!
    // A suspended author at this timestamp also gets no effect, judged by the suspension state at
    // fold time.
    if (isSuspended(nu, un, packet.timestamp)) {
        setApplied(packet.idHash!!, AppliedNoEffect)
        return FoldResult.NoEffect to null
    }
    // These fields expose the node being folded to code the handler calls; the finally block
    // clears them on every path, including the Blocked return.
    foldingNode = packet.idHash; handler.foldingNode = packet.idHash; foldingNetwork = packet.networkIdHash
    val r = try {
        // seizes due by this node's timestamp take effect first
        applyDueSeizes(packet.networkIdHash!!, packet.timestamp)
        // Throwing RollbackSignal both undoes the handler's writes and carries the outcome out to
        // the catch below.
        db.savepoint {
            val outcome = handler.applyEnvelope(env, packet.userHash!!, packet.timestamp, packet.networkIdHash!!)
            // roll back anything that did not apply
            if (outcome != ApplyOutcome.Applied) throw RollbackSignal(outcome)
        }
        FoldResult.Applied
    } catch (b: RollbackSignal) {
        // Locked becomes AppliedUnread below; every other outcome that is not Applied becomes no
        // effect.
        if (b.outcome == ApplyOutcome.Locked) FoldResult.Locked else FoldResult.NoEffect
    } catch (ex: MissingBlobException) {
        keys.flushDeferred(); keys.want(ex.hash, ex.kind)            // request the missing blob
        // Returning here skips setApplied, so the node keeps its current Applied value until it is
        // folded again.
        return FoldResult.Blocked to ex.hash
    } catch (e: MissingDependencyException) {
        FoldResult.NoEffect   // missing dependency → no effect
    } catch (e: Exception) {
        log("[DAG] ${packet.idHash!!.short6()} had no effect: ${e.message}")
        FoldResult.NoEffect
    } finally {
        foldingNode = null; handler.foldingNode = null; foldingNetwork = null
    }
    // Key work deferred during the fold is flushed only after the savepoint has closed.
    keys.flushDeferred()
    setApplied(packet.idHash!!, when (r) { FoldResult.Applied -> AppliedYes; FoldResult.Locked -> AppliedUnread; else -> AppliedNoEffect })
    return r to null
}

// number of objection verdicts decided so far
fun ChatNode.decidedVerdicts(): Long = db.queryFirst("SELECT COUNT(*) AS N FROM ObjectionVerdict") { it.longOf("N") } ?: 0

// Applied status of a node: 0 = unread, 1 = applied, 2 = no effect
fun ChatNode.setApplied(id: ByteArray, status: Int) {
    db.exec("UPDATE DAG SET Applied = ? WHERE IdHash = ?", status.toLong(), id)
}

fun ChatNode.replay(network: ByteArray) {
  db.transaction {
    // The whole rebuild runs inside db.transaction; the Blocked branch leaves the lambda early
    // with the tables folded up to the blocked node.
    resetProjection(network)   // clear the projected tables before replay
    // the network's nodes, oldest first
    val nodes = ArrayList<DagNodePacket>()
    db.queryEach("SELECT * FROM DAG WHERE NetworkIdHash = ? ORDER BY Timestamp, IdHash", network) {
        nodes.add(DagNodePacket(it.blobOrNull("IdHash"), network, it.longOf("Timestamp"), it.blobOrNull("Mother"), it.blobOrNull("Father"), it.blobOrNull("UserHash"), it.strOrNull("Payload"), it.blobOrNull("UOVSignature")))
    }
    // Both results are computed before the loop and only decide whether the extra passes after the
    // loop run.
    val devicesWait = computeDevices(network)
    val verdicts = computeSuspensions(network)
    // The cursor starts at 0 with no id, so if the very first node is blocked the saved cursor
    // sorts before every node.
    var started = 0L; var startId: ByteArray? = null
    epochs.changed = false
    for (node in nodes) {
        // Blocked (missing blob) stops the replay and keeps the cursor before this node
        val (res, reason) = foldOne(node)
        when (res) {
            FoldResult.Blocked -> { saveProjection(network, started, startId, false, reason); return@transaction }
            else -> { started = node.timestamp; startId = node.idHash }     // Applied / Locked / NoEffect → cursor advances
        }
    }
    // the network stays dirty if the epochs changed or new verdicts were decided during this replay
    var again = epochs.changed
    if (verdicts) {
        val decided = decidedVerdicts()
        // Suspensions are recomputed after the fold; if the ObjectionVerdict count moves, say from
        // 3 to 4, the network is saved dirty and replayed again.
        computeSuspensions(network)
        again = again or (decidedVerdicts() != decided)
        keys.flushDeferred()
    }
    if (devicesWait) keys.flushDeferred()
    // The cursor ends at the last node folded, so later nodes can take the fast path in project.
    saveProjection(network, started, startId, again, null)
  }
}

// clears the projected tables of a network before a replay
fun ChatNode.resetProjection(network: ByteArray) {
    db.exec("DELETE FROM Network WHERE IdHash = ?", network)
    db.exec("DELETE FROM RootStatement WHERE NetworkIdHash = ?", network)
    db.exec("DELETE FROM Suspension WHERE NetworkIdHash = ?", network)
    db.exec("DELETE FROM KemBinding WHERE NetworkIdHash = ?", network)
    db.exec("DELETE FROM SystemEvent WHERE NetworkIdHash = ?", network)
    db.exec("DELETE FROM KeySuccession WHERE NetworkIdHash = ?", network)
    db.exec("DELETE FROM PersonDevice WHERE NetworkIdHash = ?", network)
    db.exec("DELETE FROM PersonChain WHERE NetworkIdHash = ?", network)
    db.exec("DELETE FROM DeviceProposal WHERE NetworkIdHash = ?", network)
    db.exec("UPDATE DAG SET Applied = 0 WHERE NetworkIdHash = ?", network)   // mark all unread for the replay
}

fun ChatNode.processDirty() {
    // replays dirty networks until none are left, bounded at 8 rounds
    for (round in 0 until 8) {
        val dirty = ArrayList<ByteArray>()
        db.queryEach("SELECT NetworkIdHash FROM Projection WHERE Dirty = 1") { dirty.add(it.blobOrNull("NetworkIdHash")!!) }
        if (dirty.isEmpty()) return
        // A replay may leave its network dirty again, which the next round rereads; after 8 rounds
        // any network still dirty waits for a later timer tick.
        for (nu in dirty) replay(nu)
    }
}

// blobs arrived: mark dirty the networks blocked on them, those with undecided objections and
// those with pending devices, then replay
fun ChatNode.onBlobsChanged() {
    val unblocked = ArrayList<ByteArray>()
    // Only networks whose awaited blob hash now has a row in Blob are picked up.
    db.queryEach("SELECT NetworkIdHash FROM Projection WHERE BlockedOn IN (SELECT Hash FROM Blob)") { unblocked.add(it.blobOrNull("NetworkIdHash")!!) }
    // Payload is matched as text, so any node whose payload contains that substring and has no
    // verdict row qualifies.
    db.queryEach(
        "SELECT DISTINCT NetworkIdHash FROM DAG WHERE Payload LIKE '%Objection%' AND IdHash NOT IN (SELECT IdHash FROM ObjectionVerdict)"
    ) { unblocked.add(it.blobOrNull("NetworkIdHash")!!) }
    // devicesPending holds hex strings, converted back to hashes; a network may appear several
    // times in the list, which only repeats markDirty.
    synchronized(devicesPending) { unblocked.addAll(devicesPending.map { ByteUtil.fromHex(it) }) }
    for (nu in unblocked) markDirty(nu)
    drainQuarantine()
    processDirty()
}

// folds the envelope inside a savepoint that always rolls back and returns the handler's outcome
fun ChatNode.dryRun(network: ByteArray, env: DagPayloadEnvelope, timestamp: Long): ApplyOutcome {
    // Rejected stays as the answer if the handler throws before assigning.
    var verdict = ApplyOutcome.Rejected
    try {
        db.savepoint {
            // The envelope is tried as the local user, myUserHash, rather than as any packet's
            // author.
            verdict = handler.applyEnvelope(env, myUserHash, timestamp, network)
            throw RollbackSignal(verdict)   // always unwind; the verdict is the answer
        }
    } catch (b: RollbackSignal) {
        // the verdict is already set
    } catch (e: MissingDependencyException) {
        // A missing dependency reports Deferred rather than Rejected.
        verdict = ApplyOutcome.Deferred
    } catch (e: Exception) {
        log("[DAG] dry run failed: ${e.message}")
        verdict = ApplyOutcome.Rejected
    }
    keys.flushDeferred()          // flush key work deferred during the dry run
    return verdict
}
