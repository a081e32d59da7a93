/*
 * Answers the UI's read-only questions about networks, channels, posts, members and store health,
 * each inside one node.read call that hands over the database. Every method binds its positional ?
 * parameters from an array in the order they appear in the SQL text, walks rows with queryEach,
 * drops rows whose key blob is null and collects the rest into a list. Queries that depend on who
 * is asking bind node.myPersonHash. projectionDigest reads a network's derived tables in a fixed
 * order and reduces them to one string, so two stores holding the same state give the same result.
 */
package com.brarator.app

import com.brarator.dag.ChatNode
import com.brarator.dag.DagPerms
import com.brarator.protocol.Hashes
import com.brarator.protocol.hex
import com.brarator.protocol.short6
import com.brarator.protocol.utf8Bytes

/**
 * Read-side queries over the local DAG store, as seen by the local user.
 */
class Repository(private val node: ChatNode) {

    /**
     * The three ? placeholders are all bound to the local user's hash. COALESCE turns a missing
     * ACL row into 0 perms and 0 denied, and HasKey is 1 only when an EpochKey row matches the
     * network's CurrentKeyId.
     */
    fun networks(): List<NetworkView> = node.read { db ->
        val out = mutableListOf<NetworkView>()
        db.queryEach(
            "SELECT n.IdHash, n.DisplayName, n.DefaultPerms, " +
            "EXISTS (SELECT 1 FROM EpochKey k WHERE k.ScopeId = n.IdHash AND k.KeyId = n.CurrentKeyId) AS HasKey, " +
            "EXISTS (SELECT 1 FROM NetworkOwner o WHERE o.NetworkIdHash = n.IdHash AND o.UserHash = ?) AS IsOwner, " +
            "COALESCE((SELECT a.Perms FROM NetworkACL a WHERE a.NetworkIdHash = n.IdHash AND a.UserHash = ?), 0) AS AclPerms, " +
            "COALESCE((SELECT a.Denied FROM NetworkACL a WHERE a.NetworkIdHash = n.IdHash AND a.UserHash = ?), 0) AS Denied " +
            "FROM Network n WHERE n.IsDeleted = 0",
            arrayOf<Any>(node.myPersonHash, node.myPersonHash, node.myPersonHash),
        ) { r ->
            val id = r.blobOrNull("IdHash") ?: return@queryEach
            // DagPerms.effective receives the network default plus the user's ACL perms and denied
            // values, each 0 when the user has no ACL row.
            var perms = DagPerms.effective(
                r.longOf("DefaultPerms").toInt(), r.longOf("AclPerms"), r.longOf("Denied"))
            // The owner bit comes only from NetworkOwner, never from the ACL.
            perms = perms and 0x80.inv()
            if (r.longOf("IsOwner") == 1L) perms = perms or 0x80
            out.add(
                NetworkView(id, r.strOrNull("DisplayName") ?: "(unnamed)",
                    r.longOf("HasKey") == 1L, perms))
        }
        out
    }

    /** Channels visible to the local user, optionally scoped to one network. */
    fun channels(networkId: ByteArray?): List<ChannelView> = node.read { db ->
        val out = mutableListOf<ChannelView>()
        // HasAcl counts the local user's ACL rows for each channel, so a value of 0 means the user
        // has no row.
        var sql = "SELECT c.IdHash, c.NetworkIdHash, c.DisplayName, c.Type, " +
            "(SELECT COUNT(*) FROM ChannelACL a WHERE a.ChannelIdHash = c.IdHash " +
            "AND a.UserHash = ?) AS HasAcl " +
            "FROM Channel c WHERE c.IsDeleted = 0"
        // The user hash must come first because its ? appears first in the SQL. The network id
        // follows only when the network filter is appended after it.
        val params: Array<Any>
        if (networkId != null) {
            sql += " AND c.NetworkIdHash = ?"
            params = arrayOf(node.myPersonHash, networkId)
        } else {
            params = arrayOf(node.myPersonHash)
        }
        // ORDER BY goes on after the optional network clause so the SQL stays valid in both
        // branches. The result is grouped by Type, then sorted by name.
        sql += " ORDER BY c.Type, c.DisplayName"
        db.queryEach(sql, params) { r ->
            val id = r.blobOrNull("IdHash") ?: return@queryEach
            // A channel row without a network hash is skipped, like one without an id.
            val netId = r.blobOrNull("NetworkIdHash") ?: return@queryEach
            val type = r.intOf("Type")
            val hasAcl = r.longOf("HasAcl") > 0
            // Only channels with an ACL row for the user are listed, plus
            // every type-3 channel.
            if (hasAcl || type == 3) {
                out.add(ChannelView(id, netId, r.strOrNull("DisplayName") ?: "(unnamed)", type, hasAcl))
            }
        }
        out
    }

    /** Recent messages for a channel, oldest first. */
    fun posts(channelId: ByteArray, limit: Int): List<PostView> = node.read { db ->
        val out = mutableListOf<PostView>()
        // DESC with LIMIT keeps the newest `limit` posts. The reverse further down restores
        // oldest-first order. For example, posts at times 1 to 5 with limit 2 are fetched as 5, 4
        // and returned as 4, 5.
        db.queryEach(
            "SELECT p.Id, p.Message, p.CreateAt, p.IsDeleted, p.UserHash, " +
            "COALESCE(u.Username, '') AS Username " +
            "FROM Post p LEFT JOIN UserProfile u ON u.PublicKeyHash = p.UserHash " +
            "WHERE p.ChannelIdHash = ? ORDER BY p.CreateAt DESC LIMIT ?",
            arrayOf<Any>(channelId, limit.toLong()),
        ) { r ->
            val id = r.blobOrNull("Id") ?: return@queryEach
            val author = r.blobOrNull("UserHash")
            var username = r.strOrNull("Username") ?: ""
            // Username is empty either when no profile joined or when the stored name is empty.
            // Either way the author hash is shortened with short6, and "?" is used when the post
            // has no author hash.
            if (username.isEmpty()) {
                username = if (author != null) short6(author) else "?"
            }
            out.add(PostView(id, username, r.strOrNull("Message") ?: "", r.longOf("CreateAt"), r.longOf("IsDeleted") == 1L))
        }
        out.reverse()
        out
    }

    /** Members of a network with display names. */
    fun networkMembers(networkId: ByteArray): List<UserView> = node.read { db ->
        val out = mutableListOf<UserView>()
        // The member list comes from NetworkACL rows, so any user with a row appears whatever its
        // Perms or Denied values. The LEFT JOIN keeps members without a profile, with empty names.
        db.queryEach(
            "SELECT a.UserHash, COALESCE(u.Username,'') AS Username, COALESCE(u.FirstName,'') AS FirstName, COALESCE(u.LastName,'') AS LastName " +
            "FROM NetworkACL a LEFT JOIN UserProfile u ON u.PublicKeyHash = a.UserHash " +
            "WHERE a.NetworkIdHash = ?",
            arrayOf<Any>(networkId),
        ) { r ->
            val hash = r.blobOrNull("UserHash") ?: return@queryEach
            out.add(UserView(hash, r.strOrNull("Username") ?: "", r.strOrNull("FirstName") ?: "", r.strOrNull("LastName") ?: ""))
        }
        out
    }

    /** Members of a channel, taken from its ACL rows. */
    fun channelMembers(channelId: ByteArray): List<UserView> = node.read { db ->
        val out = mutableListOf<UserView>()
        // Rows with negative Perms are left out, while a Perms of 0 still counts as a member.
        db.queryEach(
            "SELECT a.UserHash, COALESCE(u.Username,'') AS Username, COALESCE(u.FirstName,'') AS FirstName, COALESCE(u.LastName,'') AS LastName " +
            "FROM ChannelACL a LEFT JOIN UserProfile u ON u.PublicKeyHash = a.UserHash " +
            "WHERE a.ChannelIdHash = ? AND a.Perms >= 0",
            arrayOf<Any>(channelId),
        ) { r ->
            val hash = r.blobOrNull("UserHash") ?: return@queryEach
            out.add(UserView(hash, r.strOrNull("Username") ?: "", r.strOrNull("FirstName") ?: "", r.strOrNull("LastName") ?: ""))
        }
        out
    }

    /** All users the client knows of, with their profile names. */
    fun knownUsers(): List<UserView> = node.read { db ->
        val out = mutableListOf<UserView>()
        // Every User row is listed. The LEFT JOIN gives users without a profile empty name fields
        // instead of dropping them.
        db.queryEach(
            "SELECT u.PublicKeyHash, COALESCE(p.Username,'') AS Username, COALESCE(p.FirstName,'') AS FirstName, COALESCE(p.LastName,'') AS LastName " +
            "FROM User u LEFT JOIN UserProfile p ON p.PublicKeyHash = u.PublicKeyHash",
            arrayOf<Any>(),
        ) { r ->
            val hash = r.blobOrNull("PublicKeyHash") ?: return@queryEach
            out.add(UserView(hash, r.strOrNull("Username") ?: "", r.strOrNull("FirstName") ?: "", r.strOrNull("LastName") ?: ""))
        }
        out
    }

    /** Row counts of the main tables. */
    fun stats(): RepositoryStats = node.read { db ->
        fun count(sql: String) = db.queryFirst(sql, arrayOf<Any>()) { it.longOf("C") } ?: 0L
        RepositoryStats(
            nodes = count("SELECT COUNT(*) AS C FROM DAG"),
            quarantined = count("SELECT COUNT(*) AS C FROM DAGQuarantine"),
            posts = count("SELECT COUNT(*) AS C FROM Post"),
            dictEntries = count("SELECT COUNT(*) AS C FROM SharedDictionary"),
        )
    }

    /** Per-post state of a channel, in creation order. */
    fun postSnapshots(channelId: ByteArray): List<PostSnapshot> = node.read { db ->
        val out = mutableListOf<PostSnapshot>()
        // Id breaks ties between posts with equal CreateAt, so the order is the same on every
        // read.
        db.queryEach(
            "SELECT Id, UserHash, Message, IsDeleted FROM Post " +
            "WHERE ChannelIdHash = ? ORDER BY CreateAt, Id",
            arrayOf<Any>(channelId),
        ) { r ->
            val id = r.blobOrNull("Id") ?: return@queryEach
            // Unlike posts(), which shows "?" for a missing author, a post without an author hash
            // is left out here entirely.
            val author = r.blobOrNull("UserHash") ?: return@queryEach
            out.add(PostSnapshot(id, author, r.strOrNull("Message") ?: "", r.longOf("IsDeleted") == 1L))
        }
        out
    }

    /** Whether the local user holds the channel's current key, or a readable
     * ACL row for type 0/1 channels. */
    fun channelReadable(channelId: ByteArray): Boolean = node.read { db ->
        db.queryFirst(
            "SELECT EXISTS (SELECT 1 FROM EpochKey k WHERE " +
            "(c.Type = 3 AND k.ScopeId = c.NetworkIdHash AND k.KeyId = " +
            "(SELECT n.CurrentKeyId FROM Network n WHERE n.IdHash = c.NetworkIdHash)) " +
            "OR (c.Type = 2 AND k.ScopeId = c.IdHash AND k.KeyId = c.CurrentKeyId)) " +
            "OR (c.Type IN (0,1) AND EXISTS (SELECT 1 FROM ChannelACL a " +
            "WHERE a.ChannelIdHash = c.IdHash AND a.UserHash = ? AND a.Perms > 0)) AS Readable " +
            "FROM Channel c WHERE c.IdHash = ?",
            arrayOf<Any>(node.myPersonHash, channelId),
        ) { it.longOf("Readable") == 1L } ?: false
    }

    /** Owners of a network, ordered by hash. */
    fun owners(networkId: ByteArray): List<ByteArray> = node.read { db ->
        val out = mutableListOf<ByteArray>()
        // Sorting by UserHash gives the same list order on every store that has the same owners.
        db.queryEach(
            "SELECT UserHash FROM NetworkOwner WHERE NetworkIdHash = ? ORDER BY UserHash",
            arrayOf<Any>(networkId),
        ) { r -> out.add(r.blobOrNull("UserHash")!!) }
        out
    }

    /** Member hashes with their NetworkACL perms. */
    fun networkMembersWithPerms(networkId: ByteArray): List<MemberPerms> = node.read { db ->
        val out = mutableListOf<MemberPerms>()
        // These are the raw ACL Perms, without the default perms, denied value or owner bit that
        // networks() combines.
        db.queryEach(
            "SELECT UserHash, Perms FROM NetworkACL WHERE NetworkIdHash = ?",
            arrayOf<Any>(networkId),
        ) { r ->
            out.add(MemberPerms(r.blobOrNull("UserHash") ?: return@queryEach, r.intOf("Perms")))
        }
        out
    }

    /** Convergence probe: the network's derived state read in a fixed order,
     * one line per row, then hashed and hex-encoded (or, with [asText],
     * returned as text with line breaks shown as " ;; "). */
    fun projectionDigest(networkId: ByteArray, asText: Boolean = false): String = node.read { db ->
        val sb = StringBuilder()
        // Each query has exactly one ? and it is bound to networkId. Every row is written as its
        // toString plus a newline, so the digest depends on both that text form and the order of
        // the calls below.
        fun q(sql: String) = db.queryEach(sql, arrayOf<Any>(networkId)) { sb.append(it.toString()).append('\n') }
        // Each query starts with a literal tag so rows from different tables with similar columns
        // cannot run together. Every ORDER BY fixes the row order so equal state yields an equal
        // string.
        q("SELECT 'net', IdHash, RootHash, Name, DefaultPerms, IsDeleted FROM Network WHERE IdHash = ?")
        q("SELECT 'owner', UserHash FROM NetworkOwner WHERE NetworkIdHash = ? ORDER BY UserHash")
        q("SELECT 'acl', UserHash, Perms, Denied FROM NetworkACL WHERE NetworkIdHash = ? ORDER BY UserHash")
        q("SELECT 'chan', IdHash, Name, Type, DefaultPerms, IsDeleted FROM Channel WHERE NetworkIdHash = ? ORDER BY IdHash")
        // ChannelACL, ChannelFollow and ConversationKey rows have no network column, so each joins
        // Channel to keep only channels of this network.
        q("SELECT 'cacl', a.ChannelIdHash, a.UserHash, a.Perms, a.Denied FROM ChannelACL a " +
            "JOIN Channel c ON c.IdHash = a.ChannelIdHash WHERE c.NetworkIdHash = ? " +
            "ORDER BY a.ChannelIdHash, a.UserHash")
        q("SELECT 'susp', UserHash, FromTs, Reason FROM Suspension WHERE NetworkIdHash = ? ORDER BY UserHash, FromTs")
        q("SELECT 'reinst', UserHash, Timestamp, ByHash FROM Reinstatement WHERE NetworkIdHash = ? ORDER BY UserHash, Timestamp")
        q("SELECT 'name', UserHash, Username, FirstName, LastName FROM MemberName WHERE NetworkIdHash = ? ORDER BY UserHash")
        q("SELECT 'emoji', Name, FileId, CreatorHash, IsDeleted FROM CustomEmoji WHERE NetworkIdHash = ? ORDER BY Name")
        q("SELECT 'follow', f.ChannelIdHash, f.UserHash, f.IsFollowing FROM ChannelFollow f " +
            "JOIN Channel c ON c.IdHash = f.ChannelIdHash WHERE c.NetworkIdHash = ? " +
            "ORDER BY f.ChannelIdHash, f.UserHash")
        q("SELECT 'ckey', k.ChannelIdHash, k.KeyId, k.Writer FROM ConversationKey k " +
            "JOIN Channel c ON c.IdHash = k.ChannelIdHash WHERE c.NetworkIdHash = ? " +
            "ORDER BY k.ChannelIdHash, k.KeyId")
        // Only posts in type-3 channels of the network enter the digest, ordered by Id.
        q("SELECT 'post', p.Id, p.UserHash, p.Message, p.IsDeleted FROM Post p " +
            "JOIN Channel c ON c.IdHash = p.ChannelIdHash " +
            "WHERE c.NetworkIdHash = ? AND c.Type = 3 ORDER BY p.Id")
        // Text mode swaps newlines for " ;; " so the whole dump fits on one line. Otherwise the
        // UTF-8 bytes go through Hashes.id and come back hex-encoded.
        if (asText) sb.toString().replace("\n", " ;; ")
        else Hashes.id(sb.toString().utf8Bytes()).hex()
    }
}
