/*
 * Applies signed DAG commands that change identity and network-root state to a local database, and
 * answers lookups about KEM keys. User rows bind a signing key hash to a KEM key hash once the UOV
 * signature checks out. They record the binding per network in KemBinding and queue the KEM key
 * for fetching. Root statements are verified against the network's current root key and applied in
 * sequence order, rewriting NetworkRoot, NetworkOwner, ACL and StaleScope rows before being
 * stored. When a needed key is absent, both appliers request it through keys.wantLater and throw
 * MissingBlobException instead of returning; false means rejected, true means applied or already
 * applied.
 */
package com.brarator.dag

import com.brarator.platform.Platform
import com.brarator.protocol.KeyCodec
import com.brarator.protocol.b64
import com.brarator.protocol.short6

/**
 * Holds only the database, key store and log sink; every method reads and writes state through
 * these, so nothing is cached between calls.
 */
class DagPayloadHandler(
    private val db: DagDatabase,
    private val keys: KeyStore,
    /** Append a line to the log. */
    private val log: (String) -> Unit,
) {
    /**
     * A User row: binds a person's KEM key hash to their signing key, checked against
     * the signature made with that signing key, and records the binding for the network.
     */
    private fun applyUserCommand(cmd: DagTransactionCommand, sender: ByteArray?, networkIdHash: ByteArray?, nowMs: Long): Boolean {
        val pub = getHash(cmd.data, "PublicKeyHash")
        val kemHash = getHash(cmd.data, "KemPublicKeyHash")
        val kemSig = getHash(cmd.data, "KemKeySignature")
        // A missing or non-Long timestamp becomes 0, which never beats an existing row in the
        // newer-than comparison below.
        val kemTs = (cmd.data["KemKeyTimestamp"] as? Long) ?: 0L
        // Both hashes must be exactly 32 bytes; the signature only has to be present, since a
        // wrong length simply fails verification.
        val wellFormed = pub != null && pub.size == 32 && kemHash != null && kemHash.size == 32 && kemSig != null
        // Any field beyond these four rejects the row, so a User row can carry nothing else.
        val restricted = cmd.data.keys.any { it !in setOf("PublicKeyHash", "KemPublicKeyHash", "KemKeyTimestamp", "KemKeySignature") }
        if (!wellFormed || restricted) {
            log("[Security Block] malformed User row from ${short6(sender)}")
            return false
        }
        // The signing key is looked up under the very hash being bound. If it is absent, it is
        // requested at priority 1 and the command is abandoned by exception.
        val signingKey = keys.uovOf(pub) ?: run {
            keys.wantLater(pub, 1); throw MissingBlobException(pub, 1)
        }
        // The signature covers pub, kemHash and kemTs together, so altering the timestamp alone
        // invalidates it.
        if (!KeyCodec.uovVerify(signingKey, KeyStore.kemBindingContent(pub, kemHash, kemTs), kemSig)) {
            log("[Security Block] User row for ${short6(pub)} has an invalid KEM binding (from ${short6(sender)})")
            return false
        }
        // A KEM key not yet bound for this person in this network must not be dated
        // ahead of its node, nor lie within a day of another binding of theirs.
        if (networkIdHash != null) {
            // An exact binding already on record skips the date checks, so the same row arriving
            // twice still passes.
            val recognizedKey = db.queryFirst(
                "SELECT 1 FROM KemBinding WHERE NetworkIdHash = ? AND UserHash = ? AND KemHash = ?",
                networkIdHash, pub, kemHash,
            ) { true } == true
            if (!recognizedKey) {
                val clusterKem = db.queryFirst(
                    // A rotation keeps at least a day between keys. Timestamps are
                    // self-reported, hence the window on both sides of the clock.
                    "SELECT 1 FROM KemBinding WHERE NetworkIdHash = ? AND UserHash = ? AND ABS(Timestamp - ?) < ?",
                    networkIdHash, pub, kemTs, 24L * 3_600_000L,
                ) { true } == true
                // Future tolerance is five minutes: with nowMs 1_000_000, kemTs 1_300_000 passes
                // and 1_300_001 fails. The day window is strict, so an older binding at T blocks a
                // new one at T+23h but not at T+24h.
                if (kemTs > nowMs + 5 * 60_000L || clusterKem) {
                    log("[Security Block] ${short6(pub)} bound a KEM key ${if (clusterKem) "within a day of another" else "dated ahead of its node"}")
                    return false
                }
            }
        }
        val existing = db.queryFirst(
            "SELECT KemKeyTimestamp, KemPublicKeyHash FROM User WHERE PublicKeyHash = ?", pub,
        ) { it.longOf("KemKeyTimestamp") to it.blobOrNull("KemPublicKeyHash") }
        // A first row is inserted whatever its timestamp.
        if (existing == null) {
            db.exec(
                "INSERT INTO User (PublicKeyHash, KemPublicKeyHash, KemKeyTimestamp, KemKeySignature) VALUES (?,?,?,?)",
                pub, kemHash, kemTs, kemSig,
            )
        } else if (kemTs > existing.first && !kemHash.contentEquals(existing.second)) {
            db.exec(
                "UPDATE User SET KemPublicKeyHash = ?, KemKeyTimestamp = ?, KemKeySignature = ? WHERE PublicKeyHash = ?",
                kemHash, kemTs, kemSig, pub,
            )
            log("[Identity] ${short6(pub)} rotated their KEM key")
        }
        // INSERT OR IGNORE turns a repeated binding into a no-op.
        if (networkIdHash != null) {
            db.exec(
                "INSERT OR IGNORE INTO KemBinding (NetworkIdHash, UserHash, KemHash, Timestamp) VALUES (?,?,?,?)",
                networkIdHash, pub, kemHash, kemTs,
            )
        }
        // The key may already have arrived as a blob; if not, ask for it.
        keys.wantLater(kemHash, priority = 2)
        return true
    }

    /** A member's KEM hash in this network, falling back to their newest binding. */
    fun networkKemHash(network: ByteArray, member: ByteArray): ByteArray? =
        personKemAt(network, member, Long.MAX_VALUE)
            ?: db.queryFirst(
                "SELECT KemHash FROM KemBinding WHERE NetworkIdHash = ? AND UserHash = ? " +
                    "ORDER BY Timestamp DESC LIMIT 1",
                network, member,
            ) { it.blobOrNull("KemHash") }

    /** The private half of a KEM hash, if this device holds it. */
    fun kemPrivateFor(kemHash: ByteArray): ByteArray? =
        db.queryFirst("SELECT PrivateKey FROM KemPrivate WHERE KemHash = ?", kemHash) {
            it.blobOrNull("PrivateKey")
        }?.let(Platform.secrets::open)

    /** Every KEM private this device holds, newest first. */
    fun kemPrivates(): List<ByteArray> = buildList {
        db.queryEach("SELECT PrivateKey FROM KemPrivate ORDER BY CreatedAt DESC") {
            // The non-null assertion means a row with a null PrivateKey throws and aborts the
            // whole list.
            add(Platform.secrets.open(it.blobOrNull("PrivateKey")!!))
        }
    }

    /**
     * A signed root statement: rotation to a new root key, a new owner set, or a
     * transferred owner seat. Accepted in order from the network's current root.
     */
    private fun applyRootStatement(cmd: DagTransactionCommand, sender: ByteArray?, networkIdHash: ByteArray?, nowMs: Long): Boolean {
        // Membership test against NetworkOwner, used by ReplaceOwner to check both keys.
        fun isOwner(net: ByteArray?, person: ByteArray): Boolean =
            db.queryFirst(
                "SELECT 1 FROM NetworkOwner WHERE NetworkIdHash = ? AND UserHash = ?",
                net, person,
            ) { true } == true
        val statement = NetworkRoot.fromCommand(cmd)
        // A null networkIdHash makes contentEquals false, so such a statement is rejected as
        // malformed.
        if (statement == null || !statement.networkId.contentEquals(networkIdHash)) {
            log("[Security Block] malformed root statement from ${short6(sender)}")
            return false
        }
        val start = db.queryFirst(
            "SELECT RootHash, Seq, OwnerQuorum FROM NetworkRoot WHERE NetworkIdHash = ?", networkIdHash,
        ) { Triple(it.blobOrNull("RootHash"), it.longOf("Seq"), it.longOf("OwnerQuorum")) }
        var currentRoot = start?.first
        var lastSeq = start?.second ?: 0L
        var quorum = start?.third ?: 0L
        // Before any statement has been applied, the root comes from the Network row with sequence
        // 0 and quorum off. Without a Network row, the command fails with
        // MissingDependencyException.
        if (currentRoot == null) {
            currentRoot = db.queryFirst(
                "SELECT RootHash FROM Network WHERE IdHash = ?", networkIdHash,
            ) { it.blobOrNull("RootHash") }
                ?: throw MissingDependencyException("Missing Network")
            lastSeq = 0L
        }
        // Sequences must rise but may skip: after #4, #3 returns true with nothing written, and #7
        // is accepted.
        if (statement.seq <= lastSeq) return true // replay of an applied statement
        // The root key is fetched at priority 1 if absent, and the command is abandoned by
        // exception.
        val rootKey = keys.get(currentRoot) ?: run {
            keys.wantLater(currentRoot, 1); throw MissingBlobException(currentRoot, 1)
        }
        if (!NetworkRoot.verify(rootKey, statement)) {
            log("[Security Block] root statement #${statement.seq} is not signed by the current root")
            return false
        }
        val newRoot: ByteArray
        when (statement.kind) {
            "RotateRoot" -> {
                // A body that isn't a 32-byte hash is rejected without logging.
                if (statement.body.size != 32) return false
                newRoot = statement.body
                keys.wantLater(newRoot, priority = 1) // fetch the new key ourselves
                log("[Root] root of ${short6(networkIdHash)} rotated to ${short6(newRoot)} (#${statement.seq})")
            }
            "Owners", "OwnersQuorum" -> {
                newRoot = currentRoot

                val wasQuorum = quorum
                // The flag follows the kind alone: Owners switches quorum off, OwnersQuorum
                // switches it on, and an event fires only when it flips.
                quorum = if (statement.kind == "OwnersQuorum") 1L else 0L
                if (quorum != wasQuorum) {
                    event(networkIdHash, null, if (quorum == 1L) "owner_quorum_on" else "owner_quorum_off", sender, null, "", nowMs)
                }

                val owners = NetworkRoot.parseOwners(statement.body) ?: return false
                // The previous owners are captured before the delete, since that is the only way
                // to compute who was demoted.
                val before = buildList {
                    db.queryEach(
                        "SELECT UserHash FROM NetworkOwner WHERE NetworkIdHash = ?", networkIdHash,
                    ) { add(it.blobOrNull("UserHash")!!) }
                }
                // The owner set is replaced wholesale rather than merged.
                db.exec("DELETE FROM NetworkOwner WHERE NetworkIdHash = ?", networkIdHash)
                for (u in owners) db.exec("INSERT INTO NetworkOwner (NetworkIdHash, UserHash) VALUES (?,?)", networkIdHash, u)
                // Former owners missing from the new set.
                val demoted = before.filter { b -> owners.none { o -> o.contentEquals(b) } }
                for (u in demoted) {
                    // Membership means an ACL row with Perms of 0 or more; a demoted owner lacking
                    // one is treated as having left.
                    val stillMember = db.queryFirst("SELECT 1 FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ? AND Perms >= 0", networkIdHash, u) { true } == true
                    val couldHoldKeys = db.queryFirst(
                        "SELECT 1 FROM KemBinding WHERE NetworkIdHash = ? AND UserHash = ?", networkIdHash, u,
                    ) { true } == true
                    if (!stillMember) {
                        event(networkIdHash, null, "member_out", sender, u, "", nowMs)
                    }
                    if (!stillMember && couldHoldKeys) {
                        // Someone who left after being able to hold keys marks the network
                        // and every group channel they were in as stale from now on.
                        db.exec(
                            "INSERT OR IGNORE INTO StaleScope (ScopeId, NetworkIdHash, SinceTs, Removed) VALUES (?,?,?,?)",
                            networkIdHash, networkIdHash, nowMs, u,
                        )
                        // Each group channel (Type 2) where they still held non-negative perms
                        // gets its own StaleScope row stamped nowMs.
                        db.exec(
                            "INSERT OR IGNORE INTO StaleScope (ScopeId, NetworkIdHash, SinceTs, Removed) " +
                                "SELECT c.IdHash, c.NetworkIdHash, ?, ? FROM Channel c JOIN ChannelACL a ON a.ChannelIdHash = c.IdHash " +
                                "WHERE c.NetworkIdHash = ? AND c.Type = 2 AND a.UserHash = ? AND a.Perms >= 0",
                            nowMs, u, networkIdHash, u,
                        )
                        // Their remaining access to channels of type 2 and 3 is revoked.
                        db.exec(
                            "UPDATE ChannelACL SET Perms = -1 WHERE UserHash = ? AND Perms >= 0 AND " +
                                "ChannelIdHash IN (SELECT IdHash FROM Channel WHERE NetworkIdHash = ? AND Type IN (2, 3))",
                            u, networkIdHash,
                        )
                    }
                }
                // The event payload lists the new owners as comma-separated base64 hashes.
                event(networkIdHash, null, "owners_changed", sender, null, owners.joinToString(",") { b64(it) }, nowMs)
                log("[Root] owners of ${short6(networkIdHash)} are now ${owners.joinToString(",") { short6(it) }} (#${statement.seq})")
            }
            "ReplaceOwner" -> {
                // The body is the outgoing owner's key hash followed by the incoming one.
                if (statement.body.size != 64) return false
                // First 32 bytes are the outgoing key, last 32 the incoming.
                val outgoing = statement.body.copyOfRange(0, 32)
                val incoming = statement.body.copyOfRange(32, 64)
                // The outgoing key must be an owner; the incoming one a member with a
                // KEM binding who isn't already an owner.
                val eligible = isOwner(networkIdHash, outgoing) && !isOwner(networkIdHash, incoming)
                val incomingPerms = db.queryFirst(
                    "SELECT Perms FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ?",
                    networkIdHash, incoming,
                ) { it.longOf("Perms") }
                // Rejects if the incoming key has no ACL row, holds negative Perms, or has no KEM
                // binding in this network.
                if (!eligible || incomingPerms == null || incomingPerms < 0 ||
                    db.queryFirst(
                        "SELECT 1 FROM KemBinding WHERE NetworkIdHash = ? AND UserHash = ?",
                        networkIdHash, incoming,
                    ) { true } != true
                ) {
                    log("[Security Block] ReplaceOwner: ${short6(outgoing)} must be an owner and " +
                        "${short6(incoming)} a member who isn't one")
                    return false
                }
                // An outgoing owner without an ACL row counts as 0, so with an incoming Perms of 5
                // the seat gets maxOf(0, 5) = 5.
                val outgoingPerms = db.queryFirst(
                    "SELECT Perms FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ?",
                    networkIdHash, outgoing,
                ) { it.longOf("Perms") } ?: 0L
                // The seat is renamed in NetworkOwner before moveSeat runs.
                db.exec(
                    "UPDATE NetworkOwner SET UserHash = ? WHERE NetworkIdHash = ? AND UserHash = ?",
                    incoming, networkIdHash, outgoing,
                )
                // The moved seat keeps the broader of the two permission sets.
                if (!moveSeat(networkIdHash, outgoing, incoming, null, sender,
                        nowMs, wasLive = true, freshPerms = maxOf(outgoingPerms, incomingPerms),
                        freshDenied = 0L, ownerSeat = true)) {
                    return false
                }
                // Pending root votes cast by the outgoing key are discarded.
                db.exec("DELETE FROM RootVote WHERE NetworkIdHash = ? AND Voter = ?", networkIdHash, outgoing)
                log("[Root] owner ${short6(outgoing)} of ${short6(networkIdHash)} moved to key ${short6(incoming)} (#${statement.seq})")
                // The root key doesn't change here.
                newRoot = currentRoot
            }
            else -> {
                log("[Security Block] unknown root statement kind")
                return false
            }
        }
        // The sequence advances for every kind. Quorum is rewritten as well, staying unchanged
        // except for the Owners kinds.
        db.exec(
            "INSERT OR REPLACE INTO NetworkRoot (NetworkIdHash, RootHash, Seq, OwnerQuorum) VALUES (?,?,?,?)",
            networkIdHash, newRoot, statement.seq, quorum,
        )
        // Votes on this or earlier statements no longer count.
        db.exec("DELETE FROM RootVote WHERE NetworkIdHash = ? AND Seq <= ?", networkIdHash, statement.seq)
        // Keyed by network and sequence, so a statement already stored is left as it was.
        db.exec(
            "INSERT OR IGNORE INTO RootStatement (NetworkIdHash, Seq, Kind, Body, Signature) VALUES (?,?,?,?,?)",
            networkIdHash, statement.seq, statement.kind, statement.body, statement.signature,
        )
        return true
    }
}
