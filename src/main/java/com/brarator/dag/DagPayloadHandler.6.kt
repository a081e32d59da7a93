/*
 * Applies and checks rows from DAG payloads against the local database in db. moveSeat moves a
 * member's seat from an old key to a fresh one across network access, channel access, follow, name
 * and succession tables. inNetwork, inChannel and knownHere check that a row belongs where it
 * claims and names a known user, while checkAuthorship checks that the sender may write the row.
 * Access rows are closed with Perms = -1 rather than deleted, and every query treats Perms >= 0 as
 * a current seat. Checks report by boolean, by a reason string (null when allowed) or by
 * MissingDependencyException for an unknown channel or post.
 */
package com.brarator.dag

import com.brarator.protocol.hex

/**
 * log receives readable messages, such as the security block written when a carried name is
 * already held by someone else.
 */
class DagPayloadHandler(
    private val db: DagDatabase,
    private val log: (String) -> Unit,
) {

    /** Move every seat of [old] over to [fresh] and close [old]'s rows.
     *  Returns false if the name carried over to [fresh] already belongs to
     *  another current member or owner of the network.
     */
    private fun moveSeat(
        network: ByteArray, old: ByteArray, fresh: ByteArray, username: String?,
        sender: ByteArray, dagTimestamp: Long, wasLive: Boolean,
        freshPerms: Long, freshDenied: Long, ownerSeat: Boolean,
    ): Boolean {
        // Reads the old seat's name in this network. With no row, prior is null, so oldName is
        // null and first and last names become empty strings.
        val prior = db.queryFirst(
            "SELECT Username, FirstName, LastName FROM MemberName " +
                "WHERE NetworkIdHash = ? AND UserHash = ?", arrayOf(network, old),
        ) {
            Triple(
                it.strOrNull("Username"),
                it.strOrNull("FirstName").orEmpty(),
                it.strOrNull("LastName").orEmpty(),
            )
        }
        val oldName = prior?.first
        val firstName = prior?.second.orEmpty()
        val lastName = prior?.third.orEmpty()
        // Without an explicit username the old name follows the seat.
        val name = username ?: oldName

        // Network level. The old seat is closed (Perms = -1), not deleted.
        db.exec(
            "INSERT OR REPLACE INTO NetworkACL (NetworkIdHash, UserHash, Perms, Denied) " +
                "VALUES (?,?,?,?)", network, fresh, freshPerms, freshDenied,
        )
        // The fresh row is written before the old one is closed. The old row keeps its Denied
        // value and only its Perms changes.
        db.exec(
            "UPDATE NetworkACL SET Perms = -1 WHERE NetworkIdHash = ? AND UserHash = ?",
            network, old,
        )

        // A live seat gets the same announcement a departure gets.
        if (wasLive) {
            // The departure event has no channel and an empty payload, and it names the old key.
            event(network, null, "member_out", sender, old, "", dagTimestamp)
        }

        // A live seat that held a key binding leaves the network scope stale.
        if (wasLive) {
            // queryFirst yields null when no row matches, so the elvis turns "no binding" into
            // false.
            val seenWithK = db.queryFirst(
                "SELECT 1 FROM KemBinding WHERE NetworkIdHash = ? AND UserHash = ?",
                arrayOf(network, old),
            ) { true } ?: false
            if (seenWithK) {
                // ScopeId is the network hash itself, which marks the whole network scope as
                // stale. OR IGNORE keeps any existing row on a constraint conflict.
                db.exec(
                    "INSERT OR IGNORE INTO StaleScope (ScopeId, NetworkIdHash, SinceTs, Removed) " +
                        "VALUES (?,?,?,?)",
                    network, network, dagTimestamp, old,
                )
            }
        }

        // Type 2 channels: the old seat's access is marked stale and closed;
        // nothing is carried over to the fresh key.
        db.exec(
            "INSERT OR IGNORE INTO StaleScope (ScopeId, NetworkIdHash, SinceTs, Removed) " +
                "SELECT c.IdHash, c.NetworkIdHash, ?, ? FROM Channel c " +
                "JOIN ChannelACL a ON a.ChannelIdHash = c.IdHash " +
                "WHERE c.NetworkIdHash = ? AND c.Type = 2 AND " +
                "a.UserHash = ? AND a.Perms >= 0",
            dagTimestamp, old, network, old,
        )
        // This must run after the stale insert. Both select seats with Perms >= 0, and closing
        // them first would leave nothing for the insert to find.
        db.exec(
            "UPDATE ChannelACL SET Perms = -1 WHERE UserHash = ? AND Perms >= 0 " +
                "AND ChannelIdHash IN (SELECT IdHash FROM Channel " +
                "WHERE NetworkIdHash = ? AND Type = 2)",
            old, network,
        )

        // Type 0 and 1 channels: each seat is copied to the fresh key and
        // closed for the old one.
        val carried = ArrayList<Pair<ByteArray, Long>>()
        // The carried list is collected first because its channel ids are used again at the end,
        // where each one gets its own key-replaced event. Only Perms is copied for these types,
        // and Denied is not written.
        db.queryEach(
            "SELECT a.ChannelIdHash, a.Perms FROM ChannelACL a " +
                "JOIN Channel c ON c.IdHash = a.ChannelIdHash " +
                "WHERE c.NetworkIdHash = ? AND c.Type IN (0,1) " +
                "AND a.UserHash = ? AND a.Perms >= 0",
            arrayOf(network, old),
        ) { carried.add(it.blobOrNull("ChannelIdHash")!! to it.longOf("Perms")) }

        // Each carried channel gets the fresh row first and then the old row closed, so the fresh
        // key takes over the same Perms value.
        for ((id, perms) in carried) {
            db.exec(
                "INSERT OR REPLACE INTO ChannelACL (ChannelIdHash, UserHash, Perms) " +
                    "VALUES (?,?,?)", id, fresh, perms,
            )
            db.exec(
                "UPDATE ChannelACL SET Perms = -1 " +
                    "WHERE ChannelIdHash = ? AND UserHash = ?", id, old,
            )
        }

        // Type 3 channels: perms and denials are copied to the fresh key, then
        // the old seat is closed.
        db.exec(
            "INSERT OR REPLACE INTO ChannelACL " +
                "(ChannelIdHash, UserHash, Perms, Denied) " +
                "SELECT a.ChannelIdHash, ?, a.Perms, a.Denied FROM ChannelACL a " +
                "JOIN Channel c ON c.IdHash = a.ChannelIdHash " +
                "WHERE c.NetworkIdHash = ? AND c.Type = 3 AND a.UserHash = ? " +
                "AND a.Perms >= 0",
            fresh, network, old,
        )
        // Runs after the copy above for the same reason as type 2: the copy reads only open seats
        // of the old key.
        db.exec(
            "UPDATE ChannelACL SET Perms = -1 WHERE UserHash = ? AND Perms >= 0 " +
                "AND ChannelIdHash IN (SELECT IdHash FROM Channel " +
                "WHERE NetworkIdHash = ? AND Type = 3)",
            old, network,
        )

        // Follow state carries over to the fresh key.
        db.exec(
            "INSERT OR REPLACE INTO ChannelFollow (ChannelIdHash, UserHash, IsFollowing) " +
                "SELECT f.ChannelIdHash, ?, f.IsFollowing FROM ChannelFollow f " +
                "JOIN Channel c ON c.IdHash = f.ChannelIdHash " +
                "WHERE c.NetworkIdHash = ? AND f.UserHash = ?",
            fresh, network, old,
        )

        // Identity. The name must not be held by another current member or
        // owner of the network.
        if (name != null) {
            // The seat's own old and fresh keys are excluded. Another holder counts only with an
            // open network seat or an owner row, so a name held by a user whose NetworkACL Perms
            // is -1 and who is no owner is free.
            val taken = db.queryFirst(
                "SELECT 1 FROM MemberName m WHERE m.NetworkIdHash = ? AND " +
                    "m.Username = ? AND m.UserHash NOT IN (?, ?) AND " +
                    "(EXISTS (SELECT 1 FROM NetworkACL a WHERE " +
                    "a.NetworkIdHash = m.NetworkIdHash AND " +
                    "a.UserHash = m.UserHash AND a.Perms >= 0) OR " +
                    "EXISTS (SELECT 1 FROM NetworkOwner o WHERE " +
                    "o.NetworkIdHash = m.NetworkIdHash AND " +
                    "o.UserHash = m.UserHash))",
                arrayOf(network, name, old, fresh),
            ) { true } ?: false

            if (taken) {
                log("[Security Block] ReplaceKey: @$name belongs to someone else")
                // Returns before the succession record and the key-replaced events are written.
                return false
            }
            // Clears any name rows the fresh key already has in this network, so only the carried
            // name remains for it.
            db.exec("DELETE FROM MemberName WHERE NetworkIdHash = ? AND UserHash = ?",
                network, fresh)
            db.exec(
                "INSERT OR REPLACE INTO MemberName " +
                    "(NetworkIdHash, UserHash, Username, FirstName, LastName) " +
                    "VALUES (?,?,?,?,?)",
                network, fresh, name, firstName, lastName,
            )
        }

        // Record the succession from the old key to the fresh one.
        db.exec(
            "INSERT OR REPLACE INTO KeySuccession " +
                "(NetworkIdHash, OldHash, NewHash, ByHash, Timestamp) " +
                "VALUES (?,?,?,?,?)",
            network, old, fresh, sender, dagTimestamp,
        )
        // Event detail: the old name and the new name, one per line.
        val payload = "${oldName.orEmpty()}\n${name.orEmpty()}"
        // The owner flag picks the event kind for both the network-level event and the per-channel
        // events.
        val kind = if (ownerSeat) "owner_key_replaced" else "member_key_replaced"
        // The network-level event is written only when the name changed or
        // the seat is an owner's; every carried channel gets its own event.
        if (name != oldName || ownerSeat) {
            // Example: oldName "bob" and username null give name "bob". For a non-owner no network
            // event is written, but each carried type 0 or 1 channel still gets one.
            event(network, null, kind, sender, fresh, payload, dagTimestamp)
        }
        for ((id, _) in carried) {
            event(network, id, kind, sender, fresh, payload, dagTimestamp)
        }
        return true
    }

    /** Whether the user named by the row's UserHash is known in [network].
     *  NetworkACL rows need a seat introduced in this batch or already present;
     *  ChannelACL and MemberName rows need a current member. Anything else,
     *  or a row without a UserHash, passes. */
    private fun knownHere(
        table: String, data: Map<String, Any?>, network: ByteArray,
        introduced: Set<String>,
    ): Boolean {
        // A missing UserHash, or one that is not a ByteArray, passes the check.
        val hash = data["UserHash"] as? ByteArray ?: return true
        // introduced holds hex strings because ByteArray equality is by identity, so raw arrays in
        // a set would not match by content. The NetworkACL lookup has no Perms filter, so a closed
        // seat still counts as known. For the other two tables a null access result counts as
        // unknown.
        return when (table) {
            "NetworkACL" ->
                hash.hex() in introduced ||
                    db.queryFirst(
                        "SELECT 1 FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ?",
                        arrayOf(network, hash),
                    ) { true } ?: false
            "ChannelACL", "MemberName" ->
                getNetworkAccess(network, hash)?.isMember == true
            else -> true
        }
    }

    /**
     * Nullable contentEquals is true only when both sides are null or equal in content. Because
     * network is non-null, an unresolved hash gives false. A Channel with an unknown channel gives
     * false, while Post, ChannelACL, ChannelFollow and Reaction throw MissingDependencyException
     * when their channel is unknown. Unlisted tables are rejected.
     */
    private fun inNetwork(
        table: String,
        data: Map<String, Any?>,
        network: ByteArray,
    ): Boolean {
        // Rows without their own network column are resolved through the
        // channel (or the post's channel) they belong to.
        return when (table) {
            "Channel" ->
                ((data["NetworkIdHash"] as? ByteArray)
                    ?: channelNetwork(req(data, "IdHash") as? ByteArray))
                    .contentEquals(network)
            "Network" ->
                (req(data, "IdHash") as? ByteArray).contentEquals(network)
            "Post" ->
                channelNetworkOrThrow(
                    (data["ChannelIdHash"] as? ByteArray)
                        ?: db.queryFirst(
                            "SELECT ChannelIdHash FROM Post WHERE Id = ?",
                            arrayOf(req(data, "Id")),
                        ) { it.blobOrNull("ChannelIdHash") },
                ).contentEquals(network)
            "ChannelACL",
            "ChannelFollow" ->
                channelNetworkOrThrow(req(data, "ChannelIdHash") as? ByteArray)
                    .contentEquals(network)
            "NetworkACL",
            "RekeyProposal",
            "CustomEmoji",
            "RootVote",
            "MemberName" ->
                (req(data, "NetworkIdHash") as? ByteArray).contentEquals(network)
            // Profiles are not tied to a network.
            "UserProfile" -> true
            "Reaction" -> channelNetworkOrThrow(
                db.queryFirst("SELECT ChannelIdHash FROM Post WHERE Id = ?", arrayOf(req(data, "PostId"))) {
                     // A reaction has no channel column, so its post must already be stored.
                     // Otherwise the row waits as a missing dependency.
                     it.blobOrNull("ChannelIdHash")
                } ?: throw MissingDependencyException("Missing Post"),
            ).contentEquals(network)
            else -> false
        }
    }

    /** Whether a post (or the post a row refers to) belongs to [channel]. Both
     *  the channel a Post row declares and the one already stored must match
     *  when present, and at least one of them must be known. */
    private fun inChannel(
        table: String,
        data: Map<String, Any?>,
        channel: ByteArray,
    ): Boolean {
        // A Post row is keyed by its own Id, and other tables by the PostId they refer to.
        val id = req(data, if (table == "Post") "Id" else "PostId") as? ByteArray
        // Only a Post row may declare a channel. For other tables only the stored post decides.
        val carried = if (table == "Post") data["ChannelIdHash"] as? ByteArray else null
        val stored = db.queryFirst("SELECT ChannelIdHash FROM Post WHERE Id = ?", arrayOf(id)) {
            it.blobOrNull("ChannelIdHash")
        }
        // Example: carried C and stored null pass for channel C. Both null fail. Carried C with
        // stored D fails, because each known side must equal channel.
        return (carried == null || carried.contentEquals(channel)) &&
            (stored == null || stored.contentEquals(channel)) &&
            (carried != null || stored != null)
    }

    /**
     * True when a Network row with this IdHash is stored.
     */
    private fun networkExists(networkHash: ByteArray): Boolean =
        db.queryFirst("SELECT 1 FROM Network WHERE IdHash = ?", arrayOf(networkHash)) { true } ?: false

    // Network a channel sits in, or null when the channel is unknown.
    private fun channelNetwork(channelHash: ByteArray?): ByteArray? =
        channelHash?.let {
            // A null channelHash skips the query and yields null, just like an unknown channel.
            db.queryFirst("SELECT NetworkIdHash FROM Channel WHERE IdHash = ?", arrayOf(it)) {
                    r -> r.blobOrNull("NetworkIdHash")
            }
        }

    // An unknown channel is reported as a missing dependency.
    @Throws(MissingDependencyException::class)
    private fun channelNetworkOrThrow(channelHash: ByteArray?): ByteArray =
        channelNetwork(channelHash) ?: throw MissingDependencyException("Missing Channel")

    // ── Security Checks ──

    private fun checkAuthorship(table: String, data: Map<String, Any?>, sender: ByteArray, rowExists: Boolean): String? {
        // A missing or non-ByteArray value never matches the sender.
        fun isSender(value: Any?) = (value as? ByteArray).contentEquals(sender)

        // Each branch yields a reason string or null. A null result falls through to the
        // immutable-column check. RekeyProposal refuses any rewrite of an existing row, while
        // RootVote, UserProfile, Reaction and ChannelFollow check the sender even when the row
        // exists.
        return when (table) {
            // A new row's creator must be the sender.
            Network@ "Network",
            "Channel"         -> if (rowExists || isSender(data["CreatorHash"])) null
                                 else "creator of a new $table must be the sender"
            "CustomEmoji"     -> if (rowExists || isSender(data["CreatorHash"])) null
                                 else "creator of a custom emoji must be the sender"
            "RekeyProposal"   -> if (!rowExists && isSender(data["Proposer"])) null
                                 else "a rekey proposal is written once, by its proposer"
            "RootVote"        -> if (isSender(data["Voter"])) null
                                 else "an owner votes only as themselves"
            "Post"            -> if (rowExists || isSender(data["UserHash"])) null
                                 else "may only author posts as themselves"
            "UserProfile"     -> if (isSender(req(data, "PublicKeyHash"))) null
                                 else "may only edit their own profile"
            "Reaction"        -> if (isSender(req(data, "UserHash"))) null
                                 else "may only react as themselves"
            "ChannelFollow"   -> if (isSender(req(data, "UserHash"))) null
                                 else "may only join or leave a channel as themselves"
            else -> null
        } ?: run {
            // Columns listed as immutable must keep their stored value when an
            // existing row is written again.
            val immutable = CommandPolicy.Immutable[table]
            if (rowExists && immutable != null) {
                // The stored row is located by the table's primary key columns, whose values must
                // be present in data.
                val names = CommandPolicy.Tables.getValue(table).primaryKey
                val predicate = names.joinToString(" AND ") { "$it = ?" }
                val keys = names.map { req(data, it) }.toTypedArray()
                for (col in immutable) {
                    // A column the payload omits is skipped, so leaving a column out never trips
                    // the check.
                    if (col !in data) continue
                    val offered = data[col]
                    val current = db.queryFirst("SELECT $col AS V FROM $table WHERE $predicate", keys) {
                        // The stored value is read as a blob when it is one, and as a long
                        // otherwise.
                        it.blobOrNull("V") ?: it.longOf("V")
                    }
                    // Byte arrays are compared by content and other values with ==. Example: an
                    // offered 7L against a stored 7L counts as the same.
                    val same = offered.let { a -> (a as? ByteArray)?.contentEquals(current as? ByteArray) ?: (a == current) }
                    // The first changed immutable column rejects the whole write and names that
                    // column.
                    if (!same) return "$table.$col cannot change"
                }
            }
            // Null means the row is allowed.
            null
        }
    }
}
