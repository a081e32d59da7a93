/*
 * Decides whether a sender may rekey or hand out keys for a Network or one of its channels,
 * concludes quorum rekeys, and feeds transactions into applyCommands. Permission checks read
 * network and channel access, channel ACL rows and channel creators from the database. They throw
 * MissingDependencyException when the Network or Channel is not known yet, instead of returning
 * false. completeQuorum ties RekeyProposal and QuorumContribution rows to the epochs store: it
 * records the quorum key's id as current first, and stores key material only afterwards, when
 * every share opens.
 */
package com.brarator.dag

import com.brarator.protocol.RingProtocol
import com.brarator.protocol.short6

// Members used here but declared in other parts of the class:
//   private fun setCurrentKey(scope: ByteArray, isNetwork: Boolean, keyId: ByteArray)
//   private fun applyCommands(txJson: String, senderHash: ByteArray, dagTimestamp: Long, network: ByteArray?, channel: ByteArray? = null): Boolean
//   private fun inChannel(table: String, data: Map<String, Any?>, channel: ByteArray): Boolean
//   private fun getNetworkAccess(networkId: ByteArray, user: ByteArray): NetworkAccess?
//   private fun getChannelAccess(channelId: ByteArray, user: ByteArray): ChannelAccess?
//   private fun currentChannelAclPerms(channelId: ByteArray, user: ByteArray): Int
//   private fun channelCreator(channelId: ByteArray): ByteArray?
//   companion object
class DagPayloadHandler(
    private val db: DagDatabase,
    private val epochs: EpochKeys,
    /** Our own user hash. */
    private val myHash: () -> ByteArray,
    private val log: (String) -> Unit,
) {
    /**
     * Concludes a quorum: looks up the KeyId of every contributor in [contributorList]
     * (32 bytes each), marks the proposal done and makes the quorum key current. The
     * quorum key itself is only stored if every contributor's share can be opened.
     */
    private fun completeQuorum(proposalId: ByteArray, contributorList: ByteArray, scope: ByteArray, isNetwork: Boolean) {
        // Cuts the concatenated hashes into 32-byte pieces; integer division drops a short tail,
        // so 70 bytes give two contributors and the last 6 bytes are ignored.
        val contributors = (0 until contributorList.size / 32).map {
            contributorList.copyOfRange(it * 32, it * 32 + 32)
        }
        val keyIds = contributors.map {
            // The return below leaves completeQuorum itself, since map is inline, so one
            // contributor without a KeyId row leaves the proposal undone and the current key
            // unchanged.
            db.queryFirst("SELECT KeyId FROM QuorumContribution WHERE ProposalId = ? AND Contributor = ?",
                arrayOf<Any?>(proposalId, it)) { r -> r.blobOrNull("KeyId")
            } ?: return
        }
        // The final id is derived from the KeyIds in the same order as contributorList.
        val finalId = RingProtocol.quorumKeyId(keyIds)
        // The proposal is marked done and the key made current before the shares are checked, so
        // the scope moves to finalId even when we cannot build the key.
        db.exec("UPDATE RekeyProposal SET Done = 1 WHERE Id = ?", arrayOf<Any?>(proposalId))
        setCurrentKey(scope, isNetwork, finalId)

        // Check if we hold every contributor's share
        val shares = keyIds.map { epochs.get(scope, it) }
        // Each share is looked up in the epochs store under the scope and the contributor's KeyId;
        // a single null means the quorum key is not stored.
        if (shares.all { it != null }) {
            epochs.putWithId(scope, if (isNetwork) 0 else 1, finalId,
                RingProtocol.quorumKey(shares.map { it!! }, scope))
            log("[Ring] quorum key ${short6(finalId)} for ${short6(scope)} complete (${contributors.size} contributors)")
        } else {
            // At least one share cannot be opened
            log("[Ring] quorum ${short6(proposalId)} complete, but we cannot open every share")
        }
    }

    /**
     * Whether [sender] may rekey [scope] on Network [network] - the Network itself
     * when [isNetwork] is set, otherwise one of its channels.
     */
    @Throws(MissingDependencyException::class)
    fun mayRekey(sender: ByteArray, scope: ByteArray, network: ByteArray, isNetwork: Boolean): Boolean {
        // An unknown Network throws rather than returning false, so a missing row is told apart
        // from a refusal.
        val srv = getNetworkAccess(network, sender) ?: throw MissingDependencyException("Missing Network")
        if (!srv.isMember) return false
        // For the Network itself, only the owner or a member holding permission bit 32 may rekey.
        if (isNetwork) return srv.isOwner || DagPerms.has(srv.perms, 32)
        val chan = getChannelAccess(scope, sender) ?: throw MissingDependencyException("Missing Channel")
        // A channel that lives in another Network is refused even if the sender has rights there.
        if (!chan.networkId.contentEquals(network)) return false
        // In a conversation, any participant with positive ACL perms may rekey.
        if (DagChannelKind.isConversation(chan.type)) return currentChannelAclPerms(scope, sender) > 0
        // The creator of a channel may rekey that channel - but only while
        // still in it.
        val creator = channelCreator(scope)
        // Being the creator counts only while the creator still has an ACL row with non-negative
        // Perms.
        if (creator != null && creator.contentEquals(sender) && inChannel(scope, sender))
            return true
        // Other channels - only senders holding the channel permission.
        return DagPerms.canChannel(srv.isOwner, chan.perms, 16)
    }

    /**
     * Whether the row - a Post, or a row pointing to a Post through PostId - belongs to
     * a conversation channel (Type 0 or 1).
     */
    private fun isConversationRow(table: String, data: Map<String, Any?>): Boolean {
        // A Post is identified by its own Id; any other table must point to one through PostId.
        val postId = if (table == "Post") data.req("Id") as? ByteArray
            else data.req("PostId") as? ByteArray
        // Only a Post row may carry its channel directly; otherwise, or when that field is absent,
        // the channel comes from the referenced Post, and no channel found means false.
        val channel = (if (table == "Post") data["ChannelIdHash"] as? ByteArray else null)
            ?: db.queryFirst("SELECT ChannelIdHash FROM Post WHERE Id = ?",
                arrayOf<Any?>(postId)) { it.blobOrNull("ChannelIdHash") }
        return channel != null && db.queryFirst(
            "SELECT 1 FROM Channel WHERE IdHash = ? AND Type IN (0,1)", arrayOf<Any?>(channel)) { true } == true
    }

    /** Whether [user] is currently in [channel]'s ACL. */
    private fun inChannel(channel: ByteArray, user: ByteArray): Boolean {
        // Rows with negative Perms do not count as being in the channel.
        return db.queryFirst("SELECT 1 FROM ChannelACL WHERE ChannelIdHash = ? AND UserHash = ? AND Perms >= 0",
            arrayOf<Any?>(channel, user)) { true } == true
    }

    /**
     * Whether [sender] may distribute keys for [scope].
     *
     * A Network-scoped key may only be handed out by the Network's owner or someone
     * holding the key permission in it. A channel key may be handed out by the
     * channel's creator while still in it, or by someone holding the channel
     * permission - but only if the channel actually lives in [network].
     */
    @Throws(MissingDependencyException::class)
    private fun mayDistributeKeys(sender: ByteArray, scope: ByteArray, network: ByteArray): Boolean {
        // A scope equal to the Network id denotes the Network-wide key.
        if (scope.contentEquals(network)) {
            val access = getNetworkAccess(network, sender) ?: throw MissingDependencyException("Missing Network")
            return access.isOwner || DagPerms.has(access.perms, 32)
        }
        val chan = getChannelAccess(scope, sender) ?: throw MissingDependencyException("Missing Channel")
        if (!chan.networkId.contentEquals(network)) return false
        // Unlike mayRekey, the channel is checked before membership, so a missing Channel throws
        // before a missing Network is noticed.
        val srv = getNetworkAccess(network, sender) ?: throw MissingDependencyException("Missing Network")
        if (!srv.isMember) return false
        val creator = channelCreator(scope)
        if (creator != null && creator.contentEquals(sender) && inChannel(scope, sender)) return true
        return DagPerms.canChannel(srv.isOwner, chan.perms, 16)
    }

    /**
     * Applies one of our own transactions, with our own hash as the sender.
     */
    fun applyOwn(txJson: String, network: ByteArray, dagTimestamp: Long): Boolean {
        // Our own transactions carry no channel and always name a Network.
        return applyCommands(txJson, myHash(), dagTimestamp, network, null)
    }

    /**
     * Applies a transaction sent by [senderHash].
     */
    fun applyUntrusted(txJson: String, senderHash: ByteArray, dagTimestamp: Long, network: ByteArray?): Boolean {
        // Here the Network may be null, and it is passed on unchanged.
        return applyCommands(txJson, senderHash, dagTimestamp, network, null)
    }
}
