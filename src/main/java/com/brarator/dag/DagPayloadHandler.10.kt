/*
 * Validates and applies replicated row writes against a local database, with most of the shown
 * logic deciding whether a sender may write a ChannelACL row. The validation reads the sender's
 * and the target's effective network and channel permissions through the access queries, compares
 * old and new permission and denial bit masks, and either accepts, refuses with a log line, or
 * throws MissingDependencyException when the channel or network row is not yet present.
 * executeInsert and executeUpdate build SQL from a column-to-value map and add TimestampChanged,
 * LocalSeq and CreateLocalSeq columns according to the companion's table sets.
 */
package com.brarator.dag

import com.brarator.protocol.hex
import com.brarator.protocol.short6

public class DagPayloadHandler {

    private val db: DagDatabase
    private val log: (String) -> Unit
    /**
     * Holds hex strings of channel ids; validateChannelAcl accepts a new conversation ACL row only
     * when its channel id is in this set.
     */
    private val channelsCreatedInThisNode: HashSet<String>

    // Decides whether the sender may write the given ChannelACL row.
    private fun validateChannelAcl(data: Map<String, Any?>, sender: ByteArray, rowExists: Boolean): Boolean {
        // req throws NoSuchElementException when either key is absent, so a row without both keys
        // never reaches the permission checks.
        val channelId = DagPayloadHandler.Companion.req(data, "ChannelIdHash") as ByteArray
        val target = DagPayloadHandler.Companion.req(data, "UserHash") as ByteArray
        // Sender's effective channel permissions; its networkId is what selects the network for
        // both the sender and target lookups below.
        val chan = this.getChannelAccess(channelId, sender)
        if (chan == null) {
            throw MissingDependencyException("Missing Channel")
        }
        val srv = this.getNetworkAccess(chan.networkId, sender)
        if (srv == null) {
            throw MissingDependencyException("Missing Network")
        }
        val bs = this.channelCreator(channelId)
        val isCreator = bs != null && bs.contentEquals(sender)
        // A Perms value that is absent or not a Long rejects the row outright.
        val l = data.get("Perms") as? Long
        if (l == null) {
            return false
        }
        val newPerms = l.toInt()
        if (DagChannelKind.isConversation(chan.type)) {
            // Conversation rows never carry denials; an existing row must keep its perms,
            // a new one is only the creator's initial grant on a channel made by this node.
            val d = data.get("Denied") as? Long
            if (d != null && d != 0L) {
                return false
            }
            if (rowExists) return newPerms == this.currentChannelAclPerms(channelId, target)
            return isCreator && (newPerms == 271) && this.channelsCreatedInThisNode.contains(
                hex(channelId)
            )
        }
        // Perms must be in -1..511, and -1 is handled below as zero bits.
        if ((newPerms < -1) || (newPerms > 511)) {
            return false
        }
        // Without an existing row both current masks start at 0, so every bit in the new row
        // counts as raised.
        val currentPerms = if (rowExists) this.currentChannelAclPerms(channelId, target) else 0
        val currentDenied = if (rowExists) this.currentChannelAclDenied(channelId, target) else 0
        val d = data.get("Denied") as? Long
        // Omitting Denied keeps the current denial mask rather than clearing it.
        val newDenied = if (d != null) d.toInt() else currentDenied
        // A denial mask may never include bit 128, the bit this code treats as channel ownership.
        if ((newDenied < 0) || (newDenied > 511) || DagPerms.has(newDenied, 128)) {
            return false
        }
        // Rewriting an existing row unchanged is accepted before any authority check runs.
        if (rowExists && (newPerms == currentPerms) && (newDenied == currentDenied)) {
            return true
        }
        val self = target.contentEquals(sender)
        // The creator may seed the first ACL row of its channel for itself.
        if (isCreator && self && !rowExists) {
            // If the channel has no ACL rows at all, the creator's self-grant is accepted whatever
            // its bits; once any row exists, the creator goes through the normal checks.
            val b = this.db.queryFirst<Boolean?>(
                "SELECT 1 FROM ChannelACL WHERE ChannelIdHash = ?",
                arrayOf(channelId),
                { true })
            val created = b
            if (created != true) {
                return true
            }
        }
        // The query returns a row whenever the Network row exists, whatever the user, so null here
        // means only that the network itself is absent.
        val targetNet = this.getNetworkAccess(chan.networkId, target)
        if (targetNet == null) {
            throw MissingDependencyException("Missing Network")
        }
        // Negative current perms clamp to 0, and new perms of -1 become 0, so both masks are plain
        // bit sets for the comparisons below.
        val was = maxOf(0, currentPerms)
        val now = if (newPerms == -1) 0 else newPerms
        // Bits granted or denials lifted, versus bits removed or denials added.
        val raised = (was.inv() and now) or (newDenied.inv() and currentDenied)
        val lowered = (currentDenied.inv() and newDenied) or (now.inv() and was)
        // Deleting an existing non-negative row with -1 takes away even when no bit changes, e.g.
        // currentPerms 0 and newPerms -1 give lowered 0 but takesAway true.
        val takesAway =
            (lowered != 0) || ((newPerms == -1) && rowExists && (currentPerms >= 0))
        if (targetNet.isOwner && !self && takesAway) {
            this.log("[ACL] refuse ChannelACL " + short6(target) + ": only the root can take anything from a network owner")
            return false
        }
        // Network owners may set their own row freely; anyone else may only lower their own bits,
        // so was=5, now=1 passes (raised 0) while now=7 fails (raised 2).
        if (self) {
            if (srv.isOwner) return true
            if (DagPerms.has(was, 128) && !DagPerms.has(now, 128)) {
                this.log("[ACL] refuse ChannelACL: a channel owner cannot step down - only network owners unmake channel owners")
                return false
            }
            return (raised == 0)
        }
        // Flipping bit 128 in either direction needs a network owner, checked before the
        // network-owner shortcut that follows.
        if (((was xor now) and 128) != 0 && !srv.isOwner) {
            this.log("[ACL] refuse ChannelACL " + short6(target) + ": only network owners make or unmake channel owners")
            return false
        }
        if (srv.isOwner) return true
        val channelOwner = DagPerms.has(chan.perms, 128)
        // A target that already holds bit 128 can be changed only by a network owner, who returned
        // earlier.
        if (DagPerms.has(was, 128)) {
            this.log("[ACL] refuse ChannelACL " + short6(target) + ": channel owners are equals")
            return false
        }
        // Any change within mask 120 requires the sender to hold bit 128 on this channel.
        if (((raised or lowered) and 120) != 0 && !channelOwner) {
            this.log("[ACL] refuse ChannelACL " + short6(target) + ": only channel owners grant or remove channel authority")
            return false
        }
        if (channelOwner) return true
        // A sender without channel bit 16 is refused without a log line.
        if (!DagPerms.has(chan.perms, 16)) {
            return false
        }
        val targetChan = this.getChannelAccess(channelId, target)
        if (targetChan == null) {
            throw MissingDependencyException("Missing Channel")
        }
        // targetChan.perms is the target's effective mask, so a bit from 120 granted through
        // channel defaults also blocks a non-owner.
        if ((targetChan.perms and 120) != 0) {
            this.log("[ACL] refuse ChannelACL " + short6(target) + ": only channel owners act on someone holding channel authority")
            return false
        }
        // Raised bits must be a subset of the sender's own channel bits: with chan.perms=17,
        // raising bit 1 passes and raising bit 2 fails.
        if ((raised and chan.perms.inv()) != 0) {
            this.log("[ACL] refuse ChannelACL " + short6(target) + ": " + short6(sender) + " cannot grant bits it lacks")
            return false
        }
        return true
    }

    private fun getNetworkAccess(networkId: ByteArray?, user: ByteArray?): NetworkAccess? {
        return this.db.queryFirst<NetworkAccess?>(
            "SELECT s.DefaultPerms AS DefaultPerms, (SELECT a.Perms FROM NetworkACL a WHERE a.NetworkIdHash = s.IdHash AND a.UserHash = ?) AS AclPerms, COALESCE((SELECT a.Denied FROM NetworkACL a WHERE a.NetworkIdHash = s.IdHash AND a.UserHash = ?), 0) AS Denied, EXISTS (SELECT 1 FROM NetworkOwner o WHERE o.NetworkIdHash = s.IdHash AND o.UserHash = ?) AS IsOwner FROM Network s WHERE s.IdHash = ?",
            arrayOf(user, user, user, networkId),
            { r ->
                val acl = if (r.isNull("AclPerms")) null else r.longOf("AclPerms")
                // The query's EXISTS yields 1 or 0, so IsOwner is compared to 1.
                val owner = (r.longOf("IsOwner") == 1L)
                // Non-owners without a non-negative ACL row are not members.
                val member = owner || (acl != null && acl >= 0)
                // Bit 128 is always cleared from network-level perms, so only a ChannelACL row can
                // carry it.
                val perms = if (member) DagPerms.effective(
                    r.longOf("DefaultPerms").toInt(),
                    maxOf(0L, acl ?: 0L),
                    r.longOf("Denied")
                ) and 128.inv() else 0
                NetworkAccess(perms, owner, member)
            })
    }

    private fun getChannelAccess(channelId: ByteArray?, user: ByteArray?): ChannelAccess? {
        return this.db.queryFirst<ChannelAccess?>(
            "SELECT c.DefaultPerms AS DefaultPerms, c.NetworkIdHash AS NetworkIdHash, c.Type AS Type, (SELECT a.Perms FROM ChannelACL a WHERE a.ChannelIdHash = c.IdHash AND a.UserHash = ?) AS AclPerms, COALESCE((SELECT a.Denied FROM ChannelACL a WHERE a.ChannelIdHash = c.IdHash AND a.UserHash = ?), 0) AS Denied FROM Channel c WHERE c.IdHash = ?",
            arrayOf(user, user, channelId),
            { r ->
                val acl = if (r.isNull("AclPerms")) null else r.longOf("AclPerms")
                // Unlike the network lookup, a null or negative ACL value is passed through to
                // DagPerms.effective unchanged, and there is no membership test.
                val perms = DagPerms.effective(
                    r.longOf("DefaultPerms").toInt(),
                    acl,
                    r.longOf("Denied")
                )
                // A channel row with a null NetworkIdHash yields an empty array, which then
                // matches no Network row in getNetworkAccess.
                ChannelAccess(perms, r.blobOrNull("NetworkIdHash") ?: ByteArray(0), r.intOf("Type"))
            })
    }

    private fun currentNetworkAclPerms(networkId: ByteArray?, user: ByteArray?): Int {
        val i = this.db.queryFirst<Int?>(
            "SELECT Perms FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ?",
            arrayOf(networkId, user),
            { r -> r.intOf("Perms") })
        // A missing row reads as 0, the same as an explicit zero; callers such as
        // validateChannelAcl tell the two apart with checkIfRowExists-style flags.
        return if (i != null) i else 0
    }

    private fun currentNetworkAclDenied(networkId: ByteArray?, user: ByteArray?): Int {
        val i = this.db.queryFirst<Int?>(
            "SELECT Denied FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ?",
            arrayOf(networkId, user),
            { r -> r.intOf("Denied") })
        return if (i != null) i else 0
    }

    private fun currentChannelAclDenied(channelId: ByteArray?, user: ByteArray?): Int {
        val i = this.db.queryFirst<Int?>(
            "SELECT Denied FROM ChannelACL WHERE ChannelIdHash = ? AND UserHash = ?",
            arrayOf(channelId, user),
            { r -> r.intOf("Denied") })
        return if (i != null) i else 0
    }

    private fun currentChannelAclPerms(channelId: ByteArray?, user: ByteArray?): Int {
        val i = this.db.queryFirst<Int?>(
            "SELECT Perms FROM ChannelACL WHERE ChannelIdHash = ? AND UserHash = ?",
            arrayOf(channelId, user),
            { r -> r.intOf("Perms") })
        return if (i != null) i else 0
    }

    private fun channelCreator(channelId: ByteArray?): ByteArray? {
        return this.db.queryFirst<ByteArray?>(
            "SELECT CreatorHash FROM Channel WHERE IdHash = ?",
            arrayOf(channelId),
            { r -> r.blobOrNull("CreatorHash") })
    }

    private fun getPostAuthor(postId: ByteArray?): ByteArray? {
        return this.db.queryFirst<ByteArray?>(
            "SELECT UserHash FROM Post WHERE Id = ?",
            arrayOf(postId),
            { r -> r.blobOrNull("UserHash") })
    }

    private fun threadHasReplies(rootId: ByteArray?): Boolean {
        val b = this.db.queryFirst<Boolean?>(
            "SELECT 1 FROM Post WHERE RootId = ? LIMIT 1",
            arrayOf(rootId),
            { true })
        // LIMIT 1 makes this a pure existence test on RootId.
        return b != null
    }

    private fun checkIfRowExists(
        table: String,
        pkColumns: Array<String>,
        data: Map<String, Any?>
    ): Boolean {
        // Builds "A = ? AND B = ?" from the key columns in order; args follow the same order, and
        // a null key value matches nothing under SQL equality, giving false.
        val where =
            pkColumns.joinToString(" AND ", "", "", -1, "", { c -> "$c = ?" })
        val args = pkColumns.map { k -> data.get(k) }.toTypedArray()
        val b = this.db.queryFirst<Boolean?>(
            "SELECT 1 FROM " + table + " WHERE " + where,
            args,
            { true })
        return b != null
    }

    private fun executeInsert(
        table: String,
        data: Map<String, Any?>,
        timestamp: Long,
        localSeq: Long
    ) {
        // Columns come straight from the map's keys, so every key must be a real column of the
        // table.
        val columns: MutableList<String> = data.keys.toMutableList()
        val vals: MutableList<Any?> = columns.map { c -> data.get(c) }
            .toMutableList()
        if (DagPayloadHandler.Companion.TimestampedTables.contains(table)) {
            columns.add("TimestampChanged")
            vals.add(timestamp)
        }
        if (DagPayloadHandler.Companion.LocalSeqTables.contains(table)) {
            columns.add("LocalSeq")
            vals.add(localSeq)
        }
        // Post also gets CreateLocalSeq, set only on insert, so later updates keep the sequence
        // number from creation.
        if (table == "Post") {
            columns.add("CreateLocalSeq")
            vals.add(localSeq)
        }
        // Example: a Post with keys Id and Body writes five columns (Id, Body, TimestampChanged,
        // LocalSeq, CreateLocalSeq) with five placeholders.
        val placeholders = columns.joinToString(", ") { "?" }
        val sql = "INSERT INTO " + table + " (" + columns.joinToString(
            ", ",
            "",
            "",
            -1,
            ""
        ) + ") VALUES (" + placeholders + ")"
        this.db.exec(sql, *vals.toTypedArray())
    }

    private fun executeUpdate(
        table: String, pkColumns: Array<String?>,
        data: Map<String, Any?>, timestamp: Long, localSeq: Long
    ) {
        // Key columns are only used in WHERE; a map holding nothing but keys returns early and
        // leaves TimestampChanged and LocalSeq unchanged.
        val updateCols = data.keys.filter { it -> !pkColumns.contains(it) }
        if (updateCols.isEmpty()) {
            return
        }
        val sets: MutableList<String> = updateCols.map { c -> "$c = ?" }
            .toMutableList()
        val vals: MutableList<Any?> = updateCols.map { c -> data.get(c) }
            .toMutableList()
        if (DagPayloadHandler.Companion.TimestampedTables.contains(table)) {
            sets.add("TimestampChanged = ?")
            vals.add(timestamp)
        }
        if (DagPayloadHandler.Companion.LocalSeqTables.contains(table)) {
            sets.add("LocalSeq = ?")
            vals.add(localSeq)
        }
        val where =
            pkColumns.joinToString(" AND ", "", "", -1, "", { c -> "$c = ?" })
        // Key values are appended after the SET values so the argument order matches the SQL: SET
        // values, stamps, then WHERE values.
        for (c in pkColumns) vals.add(data.get(c))
        val sql = "UPDATE " + table + " SET " + sets.joinToString(", ") + " WHERE " + where
        this.db.exec(sql, *vals.toTypedArray())
    }

    private class Proposal {
        val contributors: ByteArray
        val expiry: Long
        val done: Boolean
        val scope: ByteArray

        constructor(contributors: ByteArray, expiry: Long, done: Boolean, scope: ByteArray) {
            this.contributors = contributors
            this.expiry = expiry
            this.done = done
            this.scope = scope
        }
    }

    public companion object {
        private val TimestampedTables: HashSet<String>
        private val LocalSeqTables: HashSet<String>

        fun isValidUsername(name: String?): Boolean {
            // Accepts 1 to 32 characters whose first passes isAsciiLetterLower or isAsciiDigit;
            // "a.b" passes, ".ab" and "Ab" fail.
            if ((name == null) || (name.length <= 0) || (name.length > 32) || (name[0].isAsciiLetterLower() or name[0].isAsciiDigit()) == false) return false
            return name.all { c -> c.isAsciiLetterLower() || c.isAsciiDigit() || (c == '.') || (c == '_') || (c == '-') }
        }

        private fun raised(newPerms: Int, currentPerms: Int): Int {
            // Bits in newPerms that current lacks, with negative current treated as 0: current -1,
            // new 5 gives 5; current 6, new 7 gives 1.
            return maxOf(0, currentPerms).inv() and newPerms
        }

        private fun getHash(data: Map<String, Any?>, key: String): ByteArray? {
            return JsonUtil.toBytes(data.get(key))
        }

        // Like get, but a missing key is an error; a present null value is returned as is.
        @Suppress("UNCHECKED_CAST")
        private fun <V> req(map: Map<String, V>, key: String): V {
            if (!map.containsKey(key)) {
                throw NoSuchElementException("The given key '" + key + "' was not present in the dictionary.")
            }
            return map.get(key) as V
        }

        private fun longOrFallback(
            row: Map<String, Any?>?,
            column: String, @Suppress("SameParameterValue") fallback: Long
        ): Long {
            // A null row, a missing column or a non-Long value all yield the fallback.
            val v = row?.get(column) as? Long
            return if (v != null) v else fallback
        }

        private fun text(row: Map<String, Any?>?, column: String): String {
            val s = row?.get(column) as? String
            // A null row, a missing column or a non-String value fall back to the empty string.
            return if (s != null) s else ""
        }

        init {
            TimestampedTables = hashSetOf(
                "UserProfile",
                "Network",
                "Channel",
                "Post"
            )
            // Network rows receive TimestampChanged but no LocalSeq, while UserProfile, Channel
            // and Post receive both.
            LocalSeqTables = hashSetOf("UserProfile", "Channel", "Post")
        }
    }
}
