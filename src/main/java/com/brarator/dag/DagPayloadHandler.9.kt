/*
 * Checks whether a sender may apply an operation, given as a map of field names to values, to a
 * network emoji, a channel follow, a reaction, a channel, a network or a network grant. Each
 * validator reads the sender's network or channel access and stored rows through db. It returns
 * false to refuse the operation, and throws MissingDependencyException when a referenced network,
 * channel or post has no access record, so a refusal and an absent dependency stay apart. The
 * exists flag separates a creation from an edit of a stored record and decides which rules apply.
 * Refusals of permission changes are reported through log before returning false.
 */
package com.brarator.dag

import com.brarator.protocol.short6

/**
 * The validators shown only query db and write nothing, so their results depend solely on the
 * stored rows and the operation passed in.
 */
class DagPayloadHandler(
    private val db: DagDatabase,
    internal val log: (String) -> Unit = {},
) {

    /** NetworkEmoji: a named custom emoji of the network whose image is referenced by a 64-byte FileId. */
    private fun validateCustomEmoji(op: Map<String, Any?>, sender: ByteArray, exists: Boolean): Boolean {
        val networkHash = req(op, "NetworkIdHash") as ByteArray
        // For example "party_parrot" and "+1" pass, while "Wave", "a b", an empty name or a
        // 65-character name are refused.
        val name = req(op, "Name") as String
        // the name is a single token of lowercase ASCII letters, digits, '_', '-' or '+'
        if (name.isEmpty() || name.length > 64 || !name.all { it.isAsciiLetterLower() || it.isAsciiDigit() || it == '_' || it == '-' || it == '+' }) return false
        // Read with a safe cast, so a missing or non-ByteArray FileId reads as null rather than
        // failing.
        val fileId = op["FileId"] as? ByteArray
        // A creation must carry a 64-byte FileId; an edit may leave it out.
        if (!exists && (fileId == null || fileId.size != 64)) return false
        if (fileId != null && fileId.size != 64) return false // a supplied FileId is always 64 bytes
        val access = getNetworkAccess(networkHash, sender) ?: throw MissingDependencyException("Missing Network")
        // Only a network owner or a holder of network right 64 may add or change a network emoji.
        return access.isOwner || DagPerms.has(access.perms, 64)
    }

    /** A member changes their own follow of a channel; a mandatory channel can't be left. */
    private fun validateChannelFollow(op: Map<String, Any?>, sender: ByteArray): Boolean {
        val channelHash = req(op, "ChannelIdHash") as ByteArray
        val access = getChannelAccess(channelHash, sender) ?: throw MissingDependencyException("Missing Channel")
        // Only an explicit IsFollowing of 0 counts as leaving; 1, any other value or an absent
        // field is treated as staying.
        val leaving = (op["IsFollowing"] as? Long)?.let { it == 0L } ?: false
        // No channel row or no IsMandatory value gives null, which is unequal to 1 and so counts
        // as not mandatory.
        val mandatory = db.queryFirst("SELECT IsMandatory FROM Channel WHERE IdHash = ?", arrayOf(channelHash)) { it.longOf("IsMandatory") } == 1L
        if (access.type != 3) return false // only type-3 channels can be followed
        if (leaving && mandatory) return false // a mandatory channel can't be unfollowed
        return true
    }

    /** Reaction to a post: checked against the post's channel. In a conversation every participant
     *  must still be in the network, and the sender needs channel right 256. */
    private fun validateReaction(op: Map<String, Any?>, sender: ByteArray): Boolean {
        val postId = req(op, "PostId") as ByteArray
        val channel = postChannel(postId) ?: throw MissingDependencyException("Missing Post")
        val access = getChannelAccess(channel, sender) ?: throw MissingDependencyException("Missing Channel")
        val networkAccess = getNetworkAccess(access.networkId, sender) ?: throw MissingDependencyException("Missing Network")
        // The completeness check applies only to conversation kinds; other channels rest on the
        // right-256 check alone.
        if (DagChannelKind.isConversation(access.type) && !conversationComplete(channel, access.networkId)) return false
        return DagPerms.canChannel(networkAccess.isOwner, access.perms, 256)
    }

    /** True when [key] is [author] or one of its successors in the network's key succession chain.
     *  The walk is bounded to 16 hops so a succession loop can't hang it. */
    private fun isSamePerson(network: ByteArray, author: ByteArray, key: ByteArray): Boolean {
        var current = author
        // With A succeeded by B and B by C, asking for C returns true on the third pass; a key
        // with no successor row ends the walk with false.
        for (hop in 0 until 16) {
            if (current.contentEquals(key)) return true
            current = db.queryFirst(
                "SELECT NewHash FROM KeySuccession WHERE NetworkIdHash = ? AND OldHash = ?",
                arrayOf(network, current),
            ) { it.blobOrNull("NewHash") } ?: return false
        }
        return false
    }

    /** True when every participant granted on [conversation] is still a member or an owner of [network]. */
    fun conversationComplete(conversation: ByteArray, network: ByteArray): Boolean {
        // looks for a channel grant whose holder is neither a network member nor a network owner
        val hasOrphan = db.queryFirst(
            "SELECT 1 FROM ChannelACL a WHERE a.ChannelIdHash = ? AND a.Perms >= 0 " +
                "AND NOT (EXISTS (SELECT 1 FROM NetworkACL n WHERE n.NetworkIdHash = ? " +
                "AND n.UserHash = a.UserHash AND n.Perms >= 0) " +
                "OR EXISTS (SELECT 1 FROM NetworkOwner o WHERE o.NetworkIdHash = ? AND o.UserHash = a.UserHash))",
            arrayOf(conversation, network, network),
        ) { true } ?: false
        // Channel grants with negative Perms are left out by the Perms >= 0 filter, and a holder
        // counts as present through a NetworkACL row with non-negative Perms or a NetworkOwner
        // row; when no orphan row matches, queryFirst gives null, read as false.
        return !hasOrphan
    }

    /** Channel: a creation needs the network's right to create a channel of that type. Edits of an
     *  existing channel are checked against the sender's rights on it; its creator may always change its info. */
    private fun validateChannel(op: Map<String, Any?>, sender: ByteArray, exists: Boolean): Boolean {
        val channelHash = req(op, "IdHash") as ByteArray
        // The current mandatory flag, 0 when the channel doesn't exist yet.
        // Changing it needs a type-3 channel and a network owner or a holder of network right 64.
        val existingMandatory = if (exists) db.queryFirst("SELECT IsMandatory FROM Channel WHERE IdHash = ?",
            arrayOf(channelHash)) { it.longOf("IsMandatory") } ?: 0L else 0L
        val mandatory = op["IsMandatory"] as? Long
        // Only a change of the flag is checked: repeating the stored value, or a creation with
        // IsMandatory 0, passes without any network lookup.
        if (mandatory != null && mandatory != existingMandatory) {
            // The network comes off the payload when it carries one, otherwise from the stored channel.
            val network = (op["NetworkIdHash"] as? ByteArray) ?: channelNetwork(channelHash)
            // With no Type in the payload or the store the type reads as 0, which fails the type-3
            // test below.
            val type = (op["Type"] as? Long) ?: db.queryFirst("SELECT Type FROM Channel WHERE IdHash = ?",
                arrayOf(channelHash)) { it.longOf("Type") } ?: 0L
            // A null network, found in neither the payload nor channelNetwork, is thrown as
            // missing.
            val access = network?.let { getNetworkAccess(it, sender) } ?: throw MissingDependencyException("Missing Network")
            if (type != 3L ||
                (!access.isOwner && !DagPerms.has(access.perms, 64))) {
                log("[ACL] refuse marking ${short6(channelHash)} (un)mandatory by ${short6(sender)}"); return false
            }
        }
        // Default perms never carry the channel Owner bit (128) and stay within 0..511.
        val channelDefault = op["DefaultPerms"] as? Long
        // For example 288 (256 + 32) passes, while 384 carries bit 128 and 512 is out of range.
        if (channelDefault != null &&
            (DagPerms.has(channelDefault.toInt(), 128) || channelDefault < 0 || channelDefault > 511)) {
            log("[ACL] refuse channel default perms: channel ownership comes only from network owners, never by default")
            return false
        }

        // A creation returns here, so the deletion, info, type and default-perms checks below
        // apply only to edits; a creation without NetworkIdHash is refused outright.
        if (!exists) {
            val networkHash = (op["NetworkIdHash"] as? ByteArray) ?: return false
            val access = getNetworkAccess(networkHash, sender) ?: throw MissingDependencyException("Missing Network")
            // A missing Type is passed to canCreateChannel as -1.
            return DagPerms.canCreateChannel(access.perms, access.isOwner, (op["Type"] as? Long)?.toInt() ?: -1)
        }
        // Editing an existing channel.
        val access = getChannelAccess(channelHash, sender) ?: throw MissingDependencyException("Missing Channel")
        val networkAccess = getNetworkAccess(access.networkId, sender) ?: throw MissingDependencyException("Missing Network")
        val newDeleted = op["IsDeleted"] as? Long
        if (newDeleted != null) {
            val current = db.queryFirst("SELECT IsDeleted FROM Channel WHERE IdHash = ?",
                arrayOf(channelHash)) { it.longOf("IsDeleted") } ?: 0L
            // Repeating the current IsDeleted needs no right; flipping it either way needs
            // canChannel to allow right 64.
            if (newDeleted != current && !DagPerms.canChannel(networkAccess.isOwner, access.perms, 64)) return false
        }
        // Info fields are all keys besides these: the creator may always change them,
        // anyone else needs channel right 32.
        val nonInfoFields = setOf("IdHash", "IsDeleted", "IsMandatory")
        val creator = channelCreator(channelHash)
        // IdHash is always present and isn't an info key, so an op touching only IsDeleted or
        // IsMandatory skips this check, while Type, DefaultPerms or NetworkIdHash count as info. A
        // missing creator gives null, which never matches the sender.
        if (op.keys.any { it !in nonInfoFields } &&
            creator?.contentEquals(sender) != true &&
            !DagPerms.canChannel(networkAccess.isOwner, access.perms, 32)) return false
        // A channel never changes its type.
        val newType = op["Type"] as? Long
        // access.type is the stored type, so any other Type is refused, even from an owner.
        if (newType != null && newType != access.type.toLong()) return false

        // Only channel owners change the default perms.
        if (op.containsKey("DefaultPerms") && !DagPerms.isChannelOwner(networkAccess.isOwner, access.perms)) {
            log("[ACL] refuse channel default perms from ${short6(sender)}: only channel owners change defaults")
            return false
        }
        // Every present field has passed its own rule; the checks are independent, so an op
        // touching several fields must satisfy each one.
        return true
    }

    /** Network: a creation must commit to its root key, nonce and creator. Edits of an existing
     *  network are checked against the sender's rights on it.
     */
    private fun validateNetwork(op: Map<String, Any?>, sender: ByteArray, exists: Boolean): Boolean {
        val networkId = req(op, "IdHash") as ByteArray
        // Default perms never carry the Owner bit (128) and stay within 0..127.
        val networkDefault = op["DefaultPerms"] as? Long
        // For example 96 (rights 64 and 32) passes, while 128 or 200 is refused.
        if (networkDefault != null && (DagPerms.has(networkDefault.toInt(), 128) ||
                networkDefault < 0 || networkDefault > 127)) {
            log("[ACL] refuse network default perms: ownership comes only from the root, never by default")
            return false
        }

        if (!exists) {
            // creation: the IdHash must be derived from the root key, the nonce and the creator
            val rootKey = op["RootHash"] as? ByteArray
            val nonce = op["Nonce"] as? ByteArray
            // All three inputs must be present and the recomputed id must match; an id derived
            // with a different sender's key doesn't match and the creation is refused.
            if (rootKey != null && nonce != null &&
                NetworkRoot.networkId(rootKey, nonce, sender).contentEquals(networkId)) return true
            log("[Security Block] network id does not commit to its root key and creator")
            return false
        }
        val access = getNetworkAccess(networkId, sender) ?: throw MissingDependencyException("Missing Network")
        // As with channels, repeating the stored IsDeleted needs no right, and a missing stored
        // value counts as 0.
        val newDeleted = op["IsDeleted"] as? Long
        if (newDeleted != null) {
            val current = db.queryFirst("SELECT IsDeleted FROM Network WHERE IdHash = ?",
                arrayOf(networkId)) { it.longOf("IsDeleted") } ?: 0L
            // Deleting or un-deleting a network is a network owner's right alone.
            if (newDeleted != current && !access.isOwner) return false
        }
        // any key besides IdHash and IsDeleted changes the network's info
        if (op.keys.any { it != "IdHash" && it != "IsDeleted" } &&
            !DagPerms.canNetwork(access.perms, access.isOwner, 64)) return false

        // Only owners change the default perms.
        if (op.containsKey("DefaultPerms") && !access.isOwner) {
            log("[ACL] refuse network default perms from ${short6(sender)}: only owners change defaults")
            return false
        }
        return true
    }

    /** NetworkACL: owners may set any grant except the Owner bit (128), which comes only from the root.
     *  Others may narrow their own rights; on someone else a manager (32), or an inviter (16) for a
     *  first admission, acts only within the rights it holds and never on authority bits (0x60). */
    private fun validateNetworkAcl(op: Map<String, Any?>, sender: ByteArray, exists: Boolean): Boolean {
        val networkId = req(op, "NetworkIdHash") as ByteArray
        val target = req(op, "UserHash") as ByteArray
        // An op without a Long Perms is refused before any lookup.
        val perms = op["Perms"] as? Long ?: return false
        val newPerms = perms.toInt()
        // -1 removes the grant
        val isRemoval = newPerms == -1
        // Example: 72 passes, while 200 (128 + 72) or 256 is refused; -1 skips this range check.
        if (!isRemoval &&
            (DagPerms.has(newPerms, 128) || newPerms < 0 || newPerms > 255)) {
            log("[ACL] refuse NetworkACL ${short6(target)}: the Owner bit comes only from the root"); return false
        }
        val access = getNetworkAccess(networkId, sender) ?: throw MissingDependencyException("Missing Network")

        // A first admission starts from no grant and no denial.
        val oldPerms = if (exists) currentNetworkAclPerms(networkId, target) else 0
        val oldDenied = if (exists) currentNetworkAclDenied(networkId, target) else 0
        val newDenied = (op["Denied"] as? Long)?.toInt() ?: oldDenied
        // An absent Denied keeps the stored denial; a supplied one must fit the seven bits below
        // 128.
        if (newDenied !in 0..127) {
            log("[ACL] refuse NetworkACL ${short6(target)}: bad denial"); return false
        }
        // Exact echo of the current record: idempotent, the statement writes the same values.
        if (exists && newPerms == oldPerms && newDenied == oldDenied) return true
        val isSelf = target.contentEquals(sender)
        val targetIsOwner = db.queryFirst("SELECT 1 FROM NetworkOwner WHERE NetworkIdHash = ? AND UserHash = ?",
            arrayOf(networkId, target)) { true } ?: false
        // Another owner's grant can't be changed here by anyone, a fellow owner included; the only
        // exception is a fresh admission with Perms 0.
        if (targetIsOwner && !isSelf) {
            // A plain first admission of an owner is still accepted from an owner, a manager or an inviter.
            if (newPerms == 0 && !exists && (access.isOwner || DagPerms.has(access.perms, 32) || DagPerms.has(access.perms, 16))) return true
            log("[ACL] refuse NetworkACL ${short6(target)}: only the root can affect another owner"); return false
        }
        // An owner may still edit their own grant without removing it; only the removal is
        // refused.
        if (targetIsOwner && isSelf && isRemoval) {
            log("[ACL] refuse NetworkACL ${short6(target)}: owners can't step down (only the root changes owners)"); return false
        }
        // A network owner may set any other grant.
        if (access.isOwner) return true
        // A stored -1 means a removed grant, so it is treated as 0 before the bit arithmetic.
        val oldEffective = maxOf(0, oldPerms)   // -1 carries no rights; only an explicit grant counts
        val newEffective = if (isRemoval) 0 else newPerms
        // Bits the target gains: a lifted denial or a new grant.
        val raised = (newDenied.inv() and oldDenied) or (newEffective and oldEffective.inv())
        // Bits the target loses: a dropped grant or a new denial.
        val lowered = (newEffective.inv() and oldEffective) or (oldDenied.inv() and newDenied)

        // A member may only narrow their own rights.
        if (isSelf) {
            // Example: old grant 3, new grant 1, no denial: raised = 1 and not 3 = 0, lowered =
            // not 1 and 3 = 2, so the narrowing passes; lifting a denial of 4 to 0 raises bit 4
            // and is refused.
            return raised == 0
        }
        // 0x60 is rights 32 and 64 together, so a non-owner can neither give nor take away those
        // bits; granting 32 puts 32 into raised and is refused.
        if ((raised or lowered) and 0x60 != 0) {
            log("[ACL] refuse NetworkACL ${short6(target)}: only owners grant or remove authority"); return false
        }
        val targetAcl = getNetworkAccess(networkId, target)
            ?: throw MissingDependencyException("Missing Network")
        // Only when the target is a member already holding 32 or 64 is the target itself
        // off-limits to non-owners.
        if (targetAcl.isMember && (targetAcl.perms and 0x60) != 0) {
            log("[ACL] refuse NetworkACL ${short6(target)}: only owners act on someone holding authority")
            return false
        }
        val canManage = DagPerms.has(access.perms, 32)
        // Inviting covers only a record that doesn't exist yet; changing an existing record needs
        // right 32.
        val canInvite = !exists && DagPerms.has(access.perms, 16) // first admission
        if (!canManage && !canInvite) {
            log("[ACL] refuse NetworkACL ${short6(target)} by ${short6(sender)}: no right to manage members"); return false
        }
        // Rights it grants must be held by the sender.
        if ((access.perms.inv() and raised) != 0) {
            log("[ACL] refuse NetworkACL ${short6(target)}: ${short6(sender)} cannot grant bits it lacks"); return false
        }
        // Removing a grant or taking rights away needs the right to manage.
        val loses = (exists && oldPerms >= 0 && isRemoval) || lowered != 0
        if (loses && !canManage) {
            log("[ACL] refuse NetworkACL ${short6(target)}: only managers take permissions away"); return false
        }
        return true
    }

}
