/*
 * Answers permission questions for the current user by reading the DAG database inside a fresh
 * `node.read` on every call, so nothing is cached. Network capabilities combine the network's
 * default perms with the user's network ACL entry and a creator flag, then ask [DagPerms]. Channel
 * capabilities look the channel up, merge its default perms with the user's channel ACL, and work
 * out ownership of the channel's own network. Any missing network or channel row makes the answer
 * false.
 */
package com.brarator.chat.dag

import com.brarator.chat.core.id.Id
import com.brarator.chat.dagchat.dag.ChatNode
import com.brarator.chat.dagchat.dag.DagChannelKind
import com.brarator.chat.dagchat.dag.DagDatabase
import com.brarator.chat.dagchat.dag.DagPerms
import com.brarator.chat.dagchat.dag.Row

/**
 * Capabilities resolved against the DAG network and channel ACLs via [DagPerms].
 * Scope: network-scope capabilities resolve against the **active network**
 * ([activeNetwork]); with no active network every network cap is `false`.
 * Channel-scope ones ([canPostIn]/[canModerate]/[canArchive]) resolve against
 * the channel's own network + channel ACL.
 */
class DagCapabilities(
    private val node: ChatNode,
    private val currentUser: Id,
    private val activeNetwork: () -> ByteArray?,
) {
    private val me: ByteArray get() = currentUser.bytes
    /**
     * Returns null when there is no active network or no creator hash for it; a missing ACL row or
     * default counts as 0 bits.
     */
    private fun networkEffective(db: DagDatabase): Pair<Int, Boolean>? {
        val sid = activeNetwork() ?: return null
        val creator = db.queryFirst("SELECT CreatorHash FROM Network WHERE IdHash = ?", sid) { it.blobOrNull("CreatorHash") } ?: return null
        val acl = db.queryFirst("SELECT Perms FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ?", sid, me) { it.intOf("Perms") } ?: 0
        val def = db.queryFirst("SELECT DefaultPerms FROM Network WHERE IdHash = ?", sid) { it.intOf("DefaultPerms") } ?: 0
        // The bits are OR-ed, so a default of 1 and an ACL of 8 give 9. The creator check compares
        // byte contents, not references.
        return (def or acl) to creator.contentEquals(me)
    }
    /**
     * `bit` is one network flag, such as 8 for public channels or 32 for user management, which
     * [DagPerms.canNetwork] tests against the merged perms.
     */
    private fun network(bit: Int): Boolean = node.read { db ->
        val (perms, creator) = networkEffective(db) ?: return@read false
        DagPerms.canNetwork(perms, creator, bit)
    }
    /** True if the current user owns the active network. */
    val isNetworkOwner: Boolean get() = node.read { db ->
        val (perms, creator) = networkEffective(db) ?: return@read false
        DagPerms.isNetworkOwner(perms, creator)
    }
    val canCreatePublicChannel get() = network(8)
    val canCreatePrivateChannel get() = network(4)
    /**
     * Each getter opens its own read, so this may run two queries.
     */
    val canCreateAnyChannel get() = canCreatePublicChannel || canCreatePrivateChannel
    val canSendDms get() = network(1)
    val canCreateGms get() = network(2)
    val canInvite get() = network(16)
    val canManageNetworkUsers get() = network(32)
    val canManageNetworkInfo get() = network(64)

    private data class Chan(val type: Int, val perms: Int, val networkOwner: Boolean)
    /** The channel + its network ownership for the current user, or null if unknown. */
    private fun channel(db: DagDatabase, channelId: Id): Chan? {
        val cid = channelId.bytes
        val (networkId, type, def) = db.queryFirst(
            "SELECT NetworkIdHash, Type, DefaultPerms FROM Channel WHERE IdHash = ?", cid
        ) { Triple(it.blobOrNull("NetworkIdHash")!!, it.intOf("Type"), it.intOf("DefaultPerms")) } ?: return null
        val acl = db.queryFirst(
            "SELECT Perms FROM ChannelACL WHERE ChannelIdHash = ? AND UserHash = ?", cid, me
        ) { it.intOf("Perms") } ?: 0
        // Unlike the active-network path, a missing creator here leaves ownership false instead of
        // ending the lookup.
        val creator = db.queryFirst("SELECT CreatorHash FROM Network WHERE IdHash = ?", networkId) { it.blobOrNull("CreatorHash") }
        val srvPerms = db.queryFirst(
            "SELECT Perms FROM NetworkACL WHERE NetworkIdHash = ? AND UserHash = ?", networkId, me
        ) { it.intOf("Perms") } ?: 0
        // Ownership comes from the network ACL perms and the creator flag, not from any channel
        // perms.
        val networkOwner = DagPerms.isNetworkOwner(srvPerms, creator != null && creator.contentEquals(me))
        // A channel default of 1 with an ACL of 32 gives perms 33.
        return Chan(type, def or acl, networkOwner)
    }

    // Posting is checked for every channel kind; the info, users and archive
    // checks are never granted in conversations.
    fun canPostIn(channelId: Id): Boolean = node.read { db ->
        val c = channel(db, channelId) ?: return@read false
        DagPerms.canChannel(c.networkOwner, c.perms, 1)
    }
    fun canManageChannelInfo(channelId: Id): Boolean = node.read { db ->
        val c = channel(db, channelId) ?: return@read false
        !DagChannelKind.isConversation(c.type) && DagPerms.canChannel(c.networkOwner, c.perms, 32)
    }
    fun canManageChannelUsers(channelId: Id): Boolean = node.read { db ->
        val c = channel(db, channelId) ?: return@read false
        !DagChannelKind.isConversation(c.type) && DagPerms.canChannel(c.networkOwner, c.perms, 16)
    }
    fun canModerate(channelId: Id): Boolean = node.read { db ->
        val c = channel(db, channelId) ?: return@read false
        // Moderation delegates to the pin rule and, unlike the checks above, is not refused in
        // conversations.
        DagPerms.canPin(c.networkOwner, c.perms)
    }
    fun canArchive(channelId: Id): Boolean = node.read { db ->
        val c = channel(db, channelId) ?: return@read false
        !DagChannelKind.isConversation(c.type) && DagPerms.canChannel(c.networkOwner, c.perms, 64)
    }

}
