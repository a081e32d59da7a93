/*
 * Computes permission bitmasks and decides who may act on networks and channels. effective folds
 * defaults, ACL grants and denials into one mask, and the can functions place ownership above
 * single bits. The network creator or a holder of bit 128 owns the network, and a network owner or
 * a holder of channel bit 128 owns the channel; owners pass every channel check. All functions are
 * pure and keep no state.
 */
package com.brarator.dag

import kotlin.math.max

/**
 * Permission-bit helpers.
 */
object DagPerms {

    /**
     * Effective bitmask: a negative ACL value yields no permissions; otherwise the ACL grants are
     * combined with the defaults minus the denied bits.
     */
    fun effective(defaults: Int, aclPerms: Long?, denied: Long): Int {
        // A negative ACL value overrides the defaults too; for example, aclPerms = -1 gives 0
        // whatever the defaults are.
        if (aclPerms != null && aclPerms < 0) return 0
        val grants = max(0L, aclPerms ?: 0L)
        // Denied bits are removed only from the defaults, never from grants. Example: defaults 15,
        // denied 4, aclPerms 16 gives 15 and not 4 = 11, then 11 or 16 = 27; toInt keeps only the
        // low 32 bits.
        return (grants or (defaults.toLong() and denied.inv())).toInt()
    }

    /**
     * True when any bit of the mask is held, so a mask of several bits passes when only one of
     * them is set.
     */
    fun has(perms: Int, bit: Int): Boolean = (perms and bit).let { it != 0 }

    /** Network owner: the creator or a holder of the owner bit (128) on the network. */
    fun isNetworkOwner(networkPerms: Int, isCreator: Boolean): Boolean =
        isCreator || has(networkPerms, 128)

    /** Channel owner: network owner or a holder of the owner bit (128) on the channel. */
    fun isChannelOwner(networkOwner: Boolean, channelPerms: Int): Boolean =
        networkOwner || has(channelPerms, 128)

    fun canNetwork(networkPerms: Int, isCreator: Boolean, bit: Int): Boolean =
        isNetworkOwner(networkPerms, isCreator) || has(networkPerms, bit)

    /**
     * The bit to check comes from DagChannelKind.requiredNetworkPerm for the channel type.
     */
    fun canCreateChannel(networkPerms: Int, isCreator: Boolean, channelType: Int): Boolean =
        canNetwork(networkPerms, isCreator, DagChannelKind.requiredNetworkPerm(channelType))

    fun canChannel(networkOwner: Boolean, channelPerms: Int, bit: Int): Boolean =
        isChannelOwner(networkOwner, channelPerms) || has(channelPerms, bit)

    /**
     * Pinning uses the same channel bit 8 as deleting or editing others' posts.
     */
    fun canPin(networkOwner: Boolean, channelPerms: Int): Boolean =
        canChannel(networkOwner, channelPerms, 8)

    /** Never allowed in conversations; elsewhere needs ownership or channel bit 8. */
    fun canDeleteOrEditOthers(networkOwner: Boolean, channelPerms: Int, channelType: Int): Boolean {
        if (DagChannelKind.isConversation(channelType)) return false
        return canChannel(networkOwner, channelPerms, 8)
    }

    /**
     * Owners and edits of existing posts always pass. Otherwise a new root post needs bit 1,
     * a first reply bit 4 and further replies bit 2.
     */
    fun canWritePost(
        networkOwner: Boolean,
        channelPerms: Int,
        isNewPost: Boolean,
        hasRootId: Boolean,
        isFirstReply: Boolean,
    ): Boolean {
        if (isChannelOwner(networkOwner, channelPerms)) return true
        if (!isNewPost) return true
        // Example: a non-owner with channelPerms 4 may write a first reply (4 and 4 is nonzero)
        // but not a further reply, which needs bit 2, nor a root post, which needs bit 1.
        if (!hasRootId) return has(channelPerms, 1)
        return if (isFirstReply) {
            has(channelPerms, 4)
        } else {
            has(channelPerms, 2)
        }
    }

    /** Non-owners may only write ACLs when neither the new nor the current permissions hold the owner bit (128). */
    fun canWriteAcl(isOwner: Boolean, currentPerms: Int, newPerms: Int): Boolean {
        if (isOwner) return true
        val keepsFullControl = has(newPerms, 128)
        val hasFullControlNow = has(currentPerms, 128)
        // Example: a non-owner holding 1 cannot grant 129, and one holding 129 cannot write even
        // 1, so a holder of bit 128 who is not an owner cannot change any ACL here.
        return !keepsFullControl && !hasFullControlNow
    }
}
