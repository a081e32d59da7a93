/*
 * Decides whether a sender may commit a given row change, and applies owner votes that replace a
 * network's root. validateCommandPermissions picks a per-table validator by table name. Each
 * validator reads current rows through db and the access helpers, then returns true or false. A
 * validator throws MissingDependencyException when a channel, network or post it depends on is not
 * yet known, which is different from refusing the change. tallyRootVotes works only from the votes
 * already stored in RootVote; once it installs a root, it writes NetworkRoot and RootStatement,
 * deletes the stored votes and calls keys.wantLater.
 */
package com.brarator.dag

import com.brarator.protocol.b64
import com.brarator.protocol.hex
import com.brarator.protocol.short6

class DagPayloadHandler(
    private val db: DagDatabase,
    private val keys: KeyStore,
    private val log: (String) -> Unit,
) {

    // --- Owner quorum: owners vote to replace the network root ------------------------------

    private fun validateRootVote(data: Map<String, Any?>, sender: ByteArray): Boolean {
        val network = data.req("NetworkIdHash") as ByteArray
        // A network with no NetworkRoot row reads as (0, 0), so its quorum is off and every vote
        // for it is refused.
        val (curSeq, quorum) = db.queryFirst(
            "SELECT Seq, OwnerQuorum FROM NetworkRoot WHERE NetworkIdHash = ?", network
        ) { it.longOf("Seq") to it.longOf("OwnerQuorum") } ?: (0L to 0L)
        val quorumOn = quorum == 1L
        val isOwner = db.queryFirst(
            "SELECT 1 FROM NetworkOwner WHERE NetworkIdHash = ? AND UserHash = ?", network, sender
        ) { true } ?: false
        // A Seq or NewRoot of the wrong type becomes null and fails the check below.
        val seq = data["Seq"] as? Long
        val newRoot = data["NewRoot"] as? ByteArray
        // The vote must name the very next statement: with a current Seq of 4, only Seq 5 passes,
        // and NewRoot must be exactly 32 bytes.
        val ok = quorumOn && isOwner && seq == curSeq + 1 && newRoot?.size == 32
        if (!ok) log(
            "[Security Block] root vote from ${short6(sender)} refused " +
                "(owners only, only while the root allows it, for the next statement)"
        )
        return ok
    }

    /** Re-tally the votes for the network's next root; once a strict majority of owners
     * agree, install that root and clear the votes. */
    private fun tallyRootVotes(network: ByteArray, sender: ByteArray, timestamp: Long) {
        // Re-reads the current root row, so each tally is judged against the latest Seq and quorum
        // setting.
        val (curSeq, quorum) = db.queryFirst(
            "SELECT Seq, OwnerQuorum FROM NetworkRoot WHERE NetworkIdHash = ?", network
        ) { it.longOf("Seq") to it.longOf("OwnerQuorum") } ?: (0L to 0L)
        val owners = db.queryFirst(
            "SELECT COUNT(*) AS N FROM NetworkOwner WHERE NetworkIdHash = ?", network
        ) { it.longOf("N") } ?: 0L
        // Only votes for Seq + 1 count, so votes for older or later statements are ignored.
        val nextSeq = curSeq + 1
        // The plurality root value among votes for exactly nextSeq by current owners.
        val tie = db.queryFirst(
            "SELECT v.NewRoot AS NewRoot, COUNT(*) AS N FROM RootVote v " +
                "JOIN NetworkOwner o ON o.NetworkIdHash = v.NetworkIdHash AND o.UserHash = v.Voter " +
                "WHERE v.NetworkIdHash = ? AND v.Seq = ? GROUP BY v.NewRoot " +
                "ORDER BY N DESC, v.NewRoot LIMIT 1", network, nextSeq
        ) { it.blobOrNull("NewRoot") to it.longOf("N") }
        val newRoot = tie?.first
        val votes = tie?.second ?: 0L
        // A strict majority is needed: with 5 owners, 3 votes pass (6 > 5); with 4 owners, 2 votes
        // fail (4 <= 4). At most one root can pass, so the NewRoot tie-break in the query only
        // keeps the pick the same on every run.
        if (quorum != 1L || newRoot == null || 2 * votes <= owners) return
        // The owners who voted for the new root, recorded in the event.
        val majority = ArrayList<String>()
        // The join with NetworkOwner leaves out voters who are no longer owners, matching the
        // count used in the tally.
        db.queryEach(
            "SELECT v.Voter FROM RootVote v " +
                "JOIN NetworkOwner o ON o.NetworkIdHash = v.NetworkIdHash AND o.UserHash = v.Voter " +
                "WHERE v.NetworkIdHash = ? AND v.Seq = ? AND v.NewRoot = ?", network, nextSeq, newRoot
        ) { majority += it.blobOrNull("Voter")!!.b64() }
        db.exec("UPDATE NetworkRoot SET RootHash = ?, Seq = ? WHERE NetworkIdHash = ?",
            newRoot, nextSeq, network)
        // INSERT OR IGNORE leaves any statement already stored for this Seq in place, and the row
        // is written with an empty signature.
        db.exec("INSERT OR IGNORE INTO RootStatement (NetworkIdHash, Seq, Kind, Body, Signature) " +
            "VALUES (?,?,?,?,?)", network, nextSeq, "OwnerQuorumRotate", newRoot, ByteArray(0))
        // Clears every stored vote for the network, not only those for nextSeq, because all of
        // them now refer to a replaced root.
        db.exec("DELETE FROM RootVote WHERE NetworkIdHash = ?", network)
        keys.wantLater(newRoot, 1)
        // The base64 voter list is joined with commas into one string.
        event(network, null, "root_replaced_by_owners", sender, null, majority.joinToString(","), timestamp)
        log("[Root] a majority of owners (${votes}/${owners}) replaced the root of " +
            "${short6(network)} with ${short6(newRoot)}")
    }

    /**
     * Per-table trust rules: may this sender commit this row change?
     * Tables without a rule are refused.
     */
    private fun validateCommandPermissions(
        table: String,
        json: Map<String, Any?>,
        senderPubKeyHash: ByteArray,
        rowExists: Boolean,
        timestamp: Long
    ): Boolean = when (table) {
        "Post"          -> validatePost(json, senderPubKeyHash, rowExists)
        "Channel"       -> validateChannel(json, senderPubKeyHash, rowExists)
        "ChannelACL"    -> validateChannelAcl(json, senderPubKeyHash, rowExists)
        "NetworkACL"    -> validateNetworkAcl(json, senderPubKeyHash, rowExists)
        "Reaction"      -> validateReaction(json, senderPubKeyHash)
        "CustomEmoji"   -> validateCustomEmoji(json, senderPubKeyHash, rowExists)
        "Network"       -> validateNetwork(json, senderPubKeyHash, rowExists)
        "UserProfile"   -> true
        "MemberName"    -> validateMemberName(json, senderPubKeyHash, rowExists)
        "ChannelFollow" -> validateChannelFollow(json, senderPubKeyHash)
        "RootVote"      -> validateRootVote(json, senderPubKeyHash)
        // A rekey is a >50%-quorum proposal, not a unilateral act: accept one
        // only as a well-formed proposal signed by a current member of its scope.
        "RekeyProposal" -> validateProposal(json, senderPubKeyHash, timestamp)
        else            -> false
    }

    /**
     * Returns null both when the post is unknown and when its ChannelIdHash is null.
     */
    private fun postChannel(postId: ByteArray) = db.queryFirst(
        "SELECT ChannelIdHash FROM Post WHERE Id = ?", postId) { it.blobOrNull("ChannelIdHash") }

    private fun validatePost(data: Map<String, Any?>, sender: ByteArray, rowExists: Boolean): Boolean {
        val postId = data.req("Id") as ByteArray
        // The channel comes from the change itself, or else from the stored post; if neither gives
        // one, the change is refused.
        val channelId = (data["ChannelIdHash"] as? ByteArray) ?: postChannel(postId) ?: return false
        // A missing channel or network throws, so the change can be retried once that data
        // arrives, rather than being refused.
        val chan = getChannelAccess(channelId, sender)
            ?: throw MissingDependencyException("Missing Channel")
        val srv = getNetworkAccess(chan.networkId, sender)
            ?: throw MissingDependencyException("Missing Network")
        // A conversation whose participant has left the network is read-only,
        // except that the author may still delete their own post. The exception
        // applies to updates only, never first creation.
        val participantDeleteWipe = rowExists && data.keys.all { it == "Id" || it == "IsDeleted" } &&
            getPostAuthor(postId).let { a -> a != null && isSamePerson(chan.networkId, a, sender) }
        // This check runs before the create and update paths, so it also blocks new posts in an
        // incomplete conversation.
        if (DagChannelKind.isConversation(chan.type) &&
            !conversationComplete(channelId, chan.networkId) && !participantDeleteWipe) {
            log("[Conversation] ${short6(channelId)} is read-only: a participant is no longer in the network")
            return false
        }
        // Creation path: the post row does not exist yet.
        if (!rowExists) {
            // A new post may not arrive as a system message or already deleted.
            if (data["SystemMessage"] == 1L) return false
            if (data["IsDeleted"] == 1L) return false
            val rootId = data["RootId"] as? ByteArray
            val replyTo = data["InlineReplyTo"] as? ByteArray
            for (ref in listOf(rootId, replyTo)) {
                // A reference to an unknown post gives null from postChannel, and
                // contentEquals(null) is false, so such a reference is refused.
                if (ref != null && !channelId.contentEquals(postChannel(ref))) return false
            }
            // Tells DagPerms whether this reply would be the first one in its thread.
            val isRootFirstReply = rootId != null && !threadHasReplies(rootId)
            return DagPerms.canWritePost(srv.isOwner, chan.perms, true, rootId != null, isRootFirstReply)
        }
        // Update path: the stored author decides whether the sender is editing their own post.
        val authorHash = getPostAuthor(postId) ?: throw MissingDependencyException("Missing Post")
        val isOwn = isSamePerson(chan.networkId, authorHash, sender)
        val isDeleted = db.queryFirst("SELECT IsDeleted FROM Post WHERE Id = ?", postId) {
            it.longOf("IsDeleted") } == 1L
        val replyTo = data["InlineReplyTo"] as? ByteArray
        if (replyTo != null && !channelId.contentEquals(postChannel(replyTo))) return false
        // A deleted post is frozen, so even a participant delete wipe of an already-deleted post
        // is refused here.
        if (isDeleted) return false
        if (data.containsKey("IsPinned") && !DagPerms.canPin(srv.isOwner, chan.perms)) return false
        if (data.containsKey("IsDeleted") && !isOwn &&
            !DagPerms.canDeleteOrEditOthers(srv.isOwner, chan.perms, chan.type)) return false
        // Any key other than Id, IsPinned and IsDeleted counts as a content change, which only the
        // author may make.
        val changesContent = data.keys.any { it != "Id" && it != "IsPinned" && it != "IsDeleted" }
        if (changesContent && !isOwn) return false
        if (data["SystemMessage"] == 1L) return false
        return true
    }

    // --- Quorum rekey proposals -------------------------------------------------------------

    /** A proposal is accepted when its sender is a member of the scope and it names a sorted,
     * duplicate-free list of 32-byte member keys that is a strict majority of the scope's
     * members, expiring within the next seven days. */
    private fun validateProposal(data: Map<String, Any?>, sender: ByteArray, timestamp: Long): Boolean {
        val network = data.req("NetworkIdHash") as ByteArray
        val scope = data["Scope"] as? ByteArray
        val contributors = data["Contributors"] as? ByteArray
        val expiry = data["Expiry"] as? Long
        val proposalId = data["Id"] as? ByteArray
        // The proposal Id must be exactly 16 bytes, and Scope, Contributors and Expiry must all be
        // present with the right types.
        if (scope == null || contributors == null || expiry == null || proposalId?.size != 16) return false
        // A channel scope must exist in this network and must not be of type 3.
        if (!scope.contentEquals(network)) {
            // The +1 / -1 pair turns a missing channel into -1 while a stored Type of 0 stays 0:
            // no row gives (0) - 1 = -1.
            val type = (db.queryFirst("SELECT Type FROM Channel WHERE IdHash = ? AND NetworkIdHash = ?",
                scope, network) { it.intOf("Type") + 1 } ?: 0) - 1
            if (type < 0 || type == 3) return false
        }
        val members = scopeMembers(scope, network).map { it.hex() }
        val raw = contributors
        // Integer division takes only whole 32-byte keys: 96 bytes give three keys.
        val ids = (0 until raw.size / 32).map { raw.copyOfRange(it * 32, it * 32 + 32).hex() }
        // The list is canonical only if it is already sorted ascending by compareOrdinal and has
        // no duplicates, because a duplicate makes distinct() shorter and the lists unequal.
        val canonical = ids == ids.distinct().sortedWith { a, b -> compareOrdinal(a, b) }
        // Strict majority of the scope: with 5 members, 3 contributors pass (6 > 5) and 2 fail.
        if (sender.hex() in members && canonical && ids.all { it in members } &&
            ids.size * 2 > members.size) {
            // Seven days is 604,800,000 ms; an expiry equal to the timestamp is refused, and one
            // exactly seven days ahead is accepted.
            return expiry > timestamp && expiry <= timestamp + 7L * 86_400_000
        }
        log("[Security Block] rekey proposal from ${short6(sender)} is not a valid >50% quorum of current members")
        return false
    }

    // --- Member names -----------------------------------------------------------------------

    /** May [sender] manage [target]'s membership name? Nobody acts on an owner; owners
     * manage anyone else; a holder of permission 32 manages members holding neither
     * permission 32 nor 64. */
    @Throws(MissingDependencyException::class)
    private fun mayManage(network: ByteArray, sender: ByteArray, target: ByteArray): Boolean {
        // Both the sender and the target must be known in the network; otherwise the check throws
        // instead of returning false.
        val me = getNetworkAccess(network, sender) ?: throw MissingDependencyException("Missing Network")
        val them = getNetworkAccess(network, target) ?: throw MissingDependencyException("Missing Network")
        if (them.isOwner) return false
        if (me.isOwner) return true
        // 0x60 is 32 + 64, so the target must hold neither bit.
        return DagPerms.has(me.perms, 32) && (them.perms and 0x60) == 0
    }

    private fun validateMemberName(data: Map<String, Any?>, sender: ByteArray, rowExists: Boolean): Boolean {
        val network  = data.req("NetworkIdHash") as ByteArray
        val user     = data.req("UserHash")      as ByteArray
        val username = data["Username"] as? String
        // An update may change only the display names and leave the username as it is.
        if (!rowExists && username == null) return false   // a new name needs a username
        // Lengths are counted in Kotlin string chars, so the 64 limit applies to UTF-16 units.
        val fname = data["FirstName"] as? String; val fLen = fname?.length
        val lname = data["LastName"] as? String;  val lLen = lname?.length
        if ((username != null && !username.isValidUsername()) ||
            (fLen != null && fLen > 64) || (lLen != null && lLen > 64)) {
            log("[Names] refuse name for ${short6(user)}: not a valid username / display name")
            return false
        }
        // Naming oneself needs ownership or permission 32. Naming someone else needs
        // mayManage, or, for a first name of a non-owner holding neither permission
        // 32 nor 64, permission 16.
        val me = getNetworkAccess(network, sender) ?: throw MissingDependencyException("Missing Network")
        // Looked up even when naming oneself, so an unknown target throws before any permission
        // check.
        val them = getNetworkAccess(network, user) ?: throw MissingDependencyException("Missing Network")
        val ok = if (user.contentEquals(sender)) {
            me.isOwner || DagPerms.has(me.perms, 32)
        } else {
            // The permission-16 route works only on creation, so it cannot rename a member who
            // already has a name row.
            mayManage(network, sender, user) ||
                (!rowExists && !them.isOwner &&
                    (them.perms and 0x60) == 0 &&
                    DagPerms.has(me.perms, 16))
        }
        if (!ok) {
            log("[Names] refuse name for ${short6(user)} by ${short6(sender)}: may not name them")
            return false
        }
        // A username is refused if another current member of the network (an ACL row
        // with Perms >= 0, or an owner) already has it.
        if (username != null && db.queryFirst(
                "SELECT 1 FROM MemberName m WHERE m.NetworkIdHash = ? AND m.Username = ? AND m.UserHash <> ? " +
                "AND (EXISTS (SELECT 1 FROM NetworkACL a WHERE a.NetworkIdHash = m.NetworkIdHash " +
                    "AND a.UserHash = m.UserHash AND a.Perms >= 0) " +
                "OR EXISTS (SELECT 1 FROM NetworkOwner o WHERE o.NetworkIdHash = m.NetworkIdHash " +
                    "AND o.UserHash = m.UserHash))",
                network, username, user) { true } == true) {
            log("[Names] refuse @$username for ${short6(user)}: a current member already has it")
            return false
        }
        // All checks passed: the name is well formed, the sender may set it, and the username is
        // not held by another current member.
        return true
    }
}
