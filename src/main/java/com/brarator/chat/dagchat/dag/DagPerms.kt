package com.brarator.chat.dagchat.dag

/**
 * Pure-function permissions evaluator for the DAG chat-mode UI gating.
 *
 * All inputs are the resolved effective perms; resolution is the caller's
 * responsibility. There is no implicit inheritance from network perms into
 * channel perms apart from network ownership.
 */
object DagPerms {

	/**
	 * 128 is the OWNER bit. The creator counts as owner whatever its perms hold.
	 */
	fun isNetworkOwner(networkPerms: Int, isCreator: Boolean): Boolean =
		isCreator || has(networkPerms, 128)

	/**
	 * A network owner is treated as owner of every channel.
	 */
	fun isChannelOwner(networkOwner: Boolean, channelPerms: Int): Boolean =
		networkOwner || has(channelPerms, 128)

	fun canNetwork(networkPerms: Int, isCreator: Boolean, bit: Int): Boolean =
		isNetworkOwner(networkPerms, isCreator) || has(networkPerms, bit)

	/**
	 * The network bit required for [channelType] is looked up in
	 * [DagChannelKind].
	 */
	fun canCreateChannel(networkPerms: Int, isCreator: Boolean, channelType: Int): Boolean =
		canNetwork(networkPerms, isCreator, DagChannelKind.requiredNetworkPerm(channelType))

	fun canChannel(networkOwner: Boolean, channelPerms: Int, bit: Int): Boolean =
		isChannelOwner(networkOwner, channelPerms) || has(channelPerms, bit)

	fun canPin(networkOwner: Boolean, channelPerms: Int): Boolean =
		canChannel(networkOwner, channelPerms, 8)

	/**
	 * Editing or deleting other users' posts needs the moderator bit (or
	 * ownership) and is never allowed in conversation channels.
	 */
	fun canDeleteOrEditOthers(networkOwner: Boolean, channelPerms: Int, channelType: Int): Boolean {
		// Checked before ownership, so even owners are refused in conversation channels.
		if (DagChannelKind.isConversation(channelType)) return false
		return canChannel(networkOwner, channelPerms, 8)
	}

	/**
	 * Edits of existing posts are always allowed here. New posts need bit 1
	 * without a root id, bit 4 for a first reply and bit 2 for other replies.
	 */
	fun canWritePost(
		networkOwner: Boolean, channelPerms: Int,
		isNewPost: Boolean, hasRootId: Boolean, isFirstReply: Boolean
	): Boolean {
		if (!isNewPost) return true
		// A missing root id wins over isFirstReply, so a top-level post always needs bit 1.
		val bit = if (!hasRootId) 1
		          else if (isFirstReply) 4
		          else 2
		return canChannel(networkOwner, channelPerms, bit)
	}

	/**
	 * Privilege-escalation gate for ACL writes: only an owner may grant the
	 * OWNER bit or change the perms of a target that currently holds it.
	 */
	fun canWriteAcl(actorIsOwner: Boolean, targetCurrentPerms: Int, targetNewPerms: Int): Boolean {
		if (actorIsOwner) return true
		// Not an owner. Reject if the change touches the OWNER bit in either
		// direction — you can't grant a new owner, and you can't change an
		// existing owner's perms without being OWNER yourself.
		if (has(targetNewPerms, ownerBitFor(targetNewPerms))) return false
		if (has(targetCurrentPerms, ownerBitFor(targetCurrentPerms))) return false
		// Only the OWNER bit is guarded here. A non-owner passes for any change among the other
		// bits.
		return true
	}

	// Network and channel OWNER bits share the value 0x80.
	private fun ownerBitFor(perms: Int): Int =
		128

	/**
	 * Infix and binds tighter than ==, so this is (perms and bit) == bit. A multi-bit mask needs
	 * every bit: has(0x88, 0x08) is true, has(0x08, 0x88) is false.
	 */
	fun has(perms: Int, bit: Int): Boolean = perms and bit == bit
}
