/*
 * Applies one transaction's command list to the local DAG database and rejects the whole
 * transaction at the first command that fails a check. applyCommands parses the JSON, checks that
 * the network exists or is being created, and checks that the sender is a member. It sends User,
 * Reinstate, ReplaceKey and RootStatement commands to their own handlers. Every other row goes
 * through CommandPolicy normalization, scope checks, authorship, introduction and permission
 * checks before an update or insert. After each write come follow-up effects: system events,
 * follow backfill, vote tallies, LocalSeq bumps, stale-scope marks and ACL revocation. foldingNode
 * and channelsCreatedInThisNode are state the caller can read or set between calls.
 */
package com.brarator.dag

import com.brarator.protocol.hex
import com.brarator.protocol.short6

/**
 * Writes through db, reports every rejection through log with a "[Security Block]" prefix, and
 * takes sequence numbers from nextLocalSeq.
 */
class DagPayloadHandler(
    private val db: DagDatabase,
    private val log: (String) -> Unit,
    // Allocates the next local sequence number; claimed lazily at the first row a transaction writes.
    private val nextLocalSeq: () -> Long
) {
    /**
     * Rows of these tables have their pre-write state captured and produce system events through
     * recordEvents, but only when a network and foldingNode are both present.
     */
    private val EventTables = hashSetOf("Network", "NetworkACL", "Channel", "ChannelACL", "ChannelFollow", "MemberName")
    // This node's own identity hash; system events are recorded only while it is set.
    var foldingNode: ByteArray? = null

    // Channels created by the transaction currently being applied; cleared at the start of each one.
    val channelsCreatedInThisNode = HashSet<String>()

    /**
     * Returns true only if every command passed; returns false at the first rejection. A null
     * network skips the network gates, and a non-null channel marks a channel message limited to
     * Post and Reaction rows.
     */
    private fun applyCommands(transactionJson: String, senderHash: ByteArray, dagTimestamp: Long, network: ByteArray?, channel: ByteArray?): Boolean {
        // A command list that fails to parse is rejected before any check or write runs.
        val commands: List<DagTransactionCommand> = try {
            DagTransactionCommand.listFromJson(transactionJson)
        } catch (e: Exception) {
            log("[Security Block] malformed command list from ${short6(senderHash)}")
            return false
        }

        // We lazily allocate a local sequence id only when the first row is actually mutated.
        // A transaction can be 'successful' yet mutate zero rows (e.g., an old profile timestamp).
        var localSeq = -1L
        // Keys introduced by User commands earlier in this transaction, so later rows may name them.
        val introduced = HashSet<String>()
        // Reset on every call, so after a call the set holds only the channels inserted by the
        // latest transaction.
        channelsCreatedInThisNode.clear()

        // A network that does not exist yet may only be created by a transaction that carries
        // both its Network row and a RootStatement.
        if (network != null && !networkExists(network)) {
            // Only a Network row whose IdHash equals the target network counts as its genesis; a
            // Network row for any other id does not.
            val genesis = commands.any { it.table == "Network" &&
                JsonUtil.toBytes(it.data["IdHash"])?.contentEquals(network) == true }
            val root = commands.any { it.table == "RootStatement" }
            if (!genesis || !root) {
                log("[Security Block] ${short6(senderHash)}: nothing but the genesis can precede the network")
                return false
            }
        } else if (network != null) {
            // The network exists, so the sender must be a current member of it.
            val access = getNetworkAccess(network, senderHash)
            // A missing access record and a record without membership are rejected alike.
            if (access == null || !access.isMember) {
                log("[Security Block] ${short6(senderHash)} is not a current member of ${short6(network)}")
                return false
            }
        }

        for (command in commands) {
            val table = command.table

            // Channel messages carry only posts and their reactions.
            if (channel != null && table != "Post" && table != "Reaction") {
                log("[Security Block] ${short6(senderHash)}: a channel message may only carry posts and reactions")
                return false
            }

            // User commands skip CommandPolicy. Once one succeeds, its key joins introduced, so
            // later rows in the same transaction that name that user pass knownHere.
            when (table) {
                "User" -> {
                    if (!applyUserCommand(command, senderHash, network, dagTimestamp)) return false
                    // If PublicKeyHash is absent or does not convert to bytes, nothing is added,
                    // and later rows naming that user must find them already known in the network.
                    JsonUtil.toBytes(command.data["PublicKeyHash"])?.let { introduced.add(it.hex()) }
                    continue
                }
                "Reinstate", "ReplaceKey", "RootStatement" -> {
                    // Handled apart from the permission-checked CRUD path; all three need a network.
                    if (network == null) return false
                    // These handlers write on their own; continue skips the generic path, so they
                    // never allocate localSeq in this loop.
                    val passed = when (table) {
                        "Reinstate" -> applyReinstate(command, senderHash, network, dagTimestamp)
                        "ReplaceKey" -> applyReplaceKey(command, senderHash, network, dagTimestamp)
                        else -> applyRootStatement(command, senderHash, network, dagTimestamp)
                    }
                    if (!passed) return false
                    continue
                }
                else -> {}
            }

            // Validate against the strict whitelist
            val result = CommandPolicy.normalize(command)
            // normalize yields either whitelisted data or a reason; only the reason is logged on
            // rejection.
            val data = result.data ?: run {
                log("[Security Block] ${short6(senderHash)}: ${result.reason}")
                return false
            }

            // getValue throws NoSuchElementException for a table missing from
            // CommandPolicy.Tables.
            val schema = CommandPolicy.Tables.getValue(table)
            val pkColumns = schema.primaryKey

            // The row must belong to the transaction's network.
            if (network != null &&
                !inNetwork(table, data, network)) {
                log("[Security Block] ${short6(senderHash)}: $table row belongs to another network")
                return false
            }
            // Outside a channel message, Post and Reaction rows that isConversationRow flags are
            // refused; channel messages were already limited to these two tables.
            if (channel == null && (table == "Post" || table == "Reaction") && isConversationRow(table, data)) {
                log("[Security Block] ${short6(senderHash)}: conversation content outside a ratchet message")
                return false
            }
            if (channel != null && !inChannel(table, data, channel)) {
                log("[Security Block] ${short6(senderHash)}: row belongs to another channel")
                return false
            }

            // Authorship is checked before permissions.
            val exists = checkIfRowExists(table, pkColumns, data)
            // exists decides update versus insert and also feeds the authorship and permission
            // checks. A non-null result is the rejection reason.
            checkAuthorship(table, data, senderHash, exists)?.let {
                log("[Security Block] ${short6(senderHash)}: $it")
                return false
            }
            // Every user the row names must be known in this network or introduced in this transaction.
            if (network != null && !knownHere(table, data, network, introduced)) {
                log("[Security Block] ${short6(senderHash)}: $table names someone never introduced in this network")
                return false
            }

            // Permission is judged with the transaction's DAG timestamp and with whether the row
            // already exists.
            val isAuthorized = validateCommandPermissions(table, data, senderHash, exists, dagTimestamp)

            if (!isAuthorized) {
                log("[Security Block] Dropped unauthorized $table transaction from ${short6(senderHash)}")
                return false
            }

            // A profile update that is not newer than the stored one is skipped.
            if (table == "UserProfile" && exists) {
                // A missing stored timestamp counts as 0, so any positive dagTimestamp then counts
                // as newer.
                val currentTs = db.queryFirst(
                    "SELECT TimestampChanged FROM UserProfile WHERE PublicKeyHash = ?",
                    arrayOf(req(data, "PublicKeyHash"))
                ) { it.longOf("TimestampChanged") } ?: 0L
                // Equal timestamps also skip. For example, stored 1000 and incoming 1000 means no
                // write and no sequence number allocated.
                if (currentTs >= dagTimestamp) continue
            }

            // Allocated once per transaction; every row written afterwards shares this one
            // localSeq.
            if (localSeq < 0) {
                localSeq = nextLocalSeq()
            }

            // Capture before the write, only for System-surfaced tables in a known network.
            val capture = if (network != null && foldingNode != null && table in EventTables && exists)
                // The snapshot of the pre-write row feeds recordEvents and the IsMandatory
                // comparison below; it stays null for new rows.
                currentRow(table, pkColumns, data) else null

            // Perms >= 0 is live authority; -1 is a tombstone. Stale scopes are marked only when
            // a live row is revoked, never when an already revoked row is written again.
            val prevLive = if (exists && (table == "NetworkACL" || table == "ChannelACL")) {
                // A missing or non-Long Perms counts as -1, i.e. not live. For example, a stored
                // Perms of 3 makes prevLive true.
                val prevPerms = (currentRow(table, pkColumns, data)?.get("Perms")) as? Long ?: -1L
                prevPerms >= 0L
            } else false

            // Both branches stamp the row with dagTimestamp and localSeq.
            if (exists) {
                executeUpdate(table, pkColumns, data, dagTimestamp, localSeq)
            } else {
                executeInsert(table, data, dagTimestamp, localSeq)
                // Only an insert counts as a creation; updating an existing Channel row never adds
                // to the set.
                if (table == "Channel") (data["IdHash"] as? ByteArray)?.let { channelsCreatedInThisNode.add(it.hex()) }
            }

            // capture is null for a new row, so recordEvents receives no prior state then.
            if (network != null && foldingNode != null && table in EventTables) {
                recordEvents(table, data, capture, senderHash, network, dagTimestamp)
            }
            // A mandatory channel turned optional: every current member (live ACL or owner)
            // keeps following it.
            val wasMandatory = capture?.get("IsMandatory") as? Long
            val nowMandatory = data["IsMandatory"] as? Long
            // Because wasMandatory comes from capture, this backfill runs only when foldingNode is
            // set and the channel existed before this write, with IsMandatory going from 1 to 0.
            if (table == "Channel" && wasMandatory == 1L && nowMandatory == 0L && network != null) {
                // UNION merges users who are both ACL members and owners, and INSERT OR IGNORE
                // leaves any conflicting ChannelFollow row unchanged.
                db.exec(
                    "INSERT OR IGNORE INTO ChannelFollow (ChannelIdHash, UserHash, IsFollowing) " +
                        "SELECT ?, m.UserHash, 1 FROM (SELECT UserHash FROM NetworkACL " +
                        "WHERE NetworkIdHash = ? AND Perms >= 0 UNION SELECT UserHash FROM NetworkOwner " +
                        "WHERE NetworkIdHash = ?) m",
                    req(data, "IdHash"), network, network)
            }
            // The tally reruns after every RootVote row, so it sees each vote as soon as it is
            // written.
            if (table == "RootVote" && network != null) {
                tallyRootVotes(network, senderHash, dagTimestamp)
            }
            // These ids come from the normalized row; a table without the column yields null, and
            // its branch below is skipped.
            val postId = data["PostId"] as? ByteArray
            val channelId = data["ChannelIdHash"] as? ByteArray
            val netId = data["NetworkIdHash"] as? ByteArray
            when {
                // A reaction moves its parent post to this transaction's sequence number.
                table == "Reaction" && postId != null -> db.exec(
                    "UPDATE Post SET LocalSeq = ? WHERE Id = ?", localSeq, postId)
                table == "ChannelACL" && channelId != null -> {
                    // Any channel ACL change moves that channel to this transaction's sequence
                    // number.
                    db.exec("UPDATE Channel SET LocalSeq = ? WHERE IdHash = ?", localSeq, channelId)
                    // A live member removed from a Type 2 channel marks that channel stale from now.
                    val perms = data["Perms"] as? Long
                    val actor = data["UserHash"] as? ByteArray
                    // Only a live-to-revoked transition marks the channel. For example, Perms 2
                    // before and -1 now marks it; -1 before and -1 now does not.
                    if (prevLive && perms == -1L && actor != null) db.exec(
                        "INSERT OR IGNORE INTO StaleScope (ScopeId, NetworkIdHash, SinceTs, Removed) " +
                            "SELECT IdHash, NetworkIdHash, ?, ? FROM Channel WHERE IdHash = ? AND Type = 2",
                        dagTimestamp, actor, channelId)
                }
                table == "NetworkACL" && netId != null -> {
                    // A network ACL change moves every channel of that network to the new sequence
                    // number.
                    db.exec("UPDATE Channel SET LocalSeq = ? WHERE NetworkIdHash = ?", localSeq, netId)
                    // On (re)admission, drop the admitted user's name if a current member
                    // (live ACL or owner) already holds the same name.
                    val perms = data["Perms"] as? Long
                    val user = data["UserHash"] as? ByteArray
                    // Runs on admission, when Perms was absent or -1 and is now 0 or more. It
                    // deletes the admitted user's MemberName row if a different current member
                    // already uses the same Username.
                    if (!prevLive && perms != null && perms >= 0L && user != null) db.exec(
                        "DELETE FROM MemberName WHERE NetworkIdHash = ? AND UserHash = ? AND EXISTS " +
                            "(SELECT 1 FROM MemberName o WHERE o.NetworkIdHash = MemberName.NetworkIdHash " +
                            "AND o.Username = MemberName.Username AND o.UserHash <> MemberName.UserHash " +
                            "AND (EXISTS (SELECT 1 FROM NetworkACL a WHERE a.NetworkIdHash = o.NetworkIdHash " +
                            "AND a.UserHash = o.UserHash AND a.Perms >= 0) OR " +
                            "EXISTS (SELECT 1 FROM NetworkOwner w WHERE w.NetworkIdHash = o.NetworkIdHash " +
                            "AND w.UserHash = o.UserHash)))",
                        netId, user)
                    // A live member removed from the network: mark the network and every Type 2
                    // channel they were live in as stale from now.
                    val perms2 = data["Perms"] as? Long
                    val lostUser = data["UserHash"] as? ByteArray
                    // Runs only when a previously live member is set to -1.
                    if (prevLive && perms2 == -1L && lostUser != null) {
                        // The network itself is recorded as a scope, using its own id as ScopeId.
                        db.exec("INSERT OR IGNORE INTO StaleScope (ScopeId, NetworkIdHash, SinceTs, Removed) VALUES (?,?,?,?)",
                            netId, netId, dagTimestamp, lostUser)
                        // This must run before the revocation below: it selects Type 2 channels
                        // where the user's ACL is still Perms >= 0, which the revocation then sets
                        // to -1.
                        db.exec(
                            "INSERT OR IGNORE INTO StaleScope (ScopeId, NetworkIdHash, SinceTs, Removed) " +
                                "SELECT c.IdHash, c.NetworkIdHash, ?, ? FROM Channel c " +
                                "JOIN ChannelACL a ON a.ChannelIdHash = c.IdHash " +
                                "WHERE c.NetworkIdHash = ? AND c.Type = 2 AND a.UserHash = ? AND a.Perms >= 0",
                            dagTimestamp, lostUser, netId, lostUser)
                        // Revoke their live ACL rows in the network's Type 2 and 3 channels.
                        db.exec(
                            "UPDATE ChannelACL SET Perms = -1 WHERE UserHash = ? AND Perms >= 0 AND " +
                                "ChannelIdHash IN (SELECT IdHash FROM Channel WHERE NetworkIdHash = ? AND Type IN (2, 3))",
                            lostUser, netId)
                    }
                }
            }
        }
        // Reached only when no command was rejected; commands skipped as not newer still count as
        // passed.
        return true
    }

    /**
     * Builds the WHERE clause from the primary-key columns and returns the schema's columns from
     * the matched row, or null when no row matches.
     */
    private fun currentRow(table: String, pkColumns: Array<String>, data: Map<String, Any?>): Map<String, Any?>? {
        val where = pkColumns.joinToString(" AND ") { "$it = ?" }
        var snapshot: Map<String, Any?>? = null
        db.queryEach("SELECT * FROM $table WHERE $where",
            pkColumns.map { req(data, it) }.toTypedArray()) { reader ->
            snapshot = CommandPolicy.Tables.getValue(table).columns.keys.associateWith { reader.valueOrNull(it) }
        }
        return snapshot
    }

    // Records a system event for this node; Seq is the number of events already recorded for it.
    private fun event(network: ByteArray?, channel: ByteArray?, kind: String, actor: ByteArray?,
                      target: ByteArray?, detail: String, timestamp: Long) {
        // Without foldingNode no event is stored.
        val node = foldingNode ?: return
        // Seq is the count of this node's stored events, so it starts at 0. For example, with
        // three events already stored the new one gets Seq 3.
        val seq = (db.queryFirst(
            "SELECT COUNT(*) AS N FROM SystemEvent WHERE NodeId = ?", arrayOf(node)) { it.longOf("N") } ?: 0L)
        db.exec("INSERT INTO SystemEvent (NodeId, NetworkIdHash, ChannelIdHash, Kind, Actor, Target, Detail, Timestamp, Seq) VALUES (?,?,?,?,?,?,?,?,?)",
            node, network, channel, kind, actor, target, detail, timestamp, seq)
    }
}
