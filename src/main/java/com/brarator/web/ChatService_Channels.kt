/*
 * Implements channel actions as extension functions on ChatService. Each one loads the current
 * Channel from repo and converts string ids to byte hashes with Ids.bytes. It returns null or
 * false as soon as the channel is missing, an id does not parse, or a node call fails. Successful
 * changes go through node, and the updated channel is then read back from repo inside refreshed.
 * Opening a conversation collects a de-duplicated member set, keeps only networks in mirror that
 * all members share, and reuses a matching conversation before creating a new one.
 */
package com.brarator.web

import com.brarator.web.dtos.AddMemberRequest
import com.brarator.web.dtos.ConvertGroupRequest
import com.brarator.web.dtos.CreateChannelRequest
import com.brarator.web.dtos.EditChannelRequest
import com.brarator.web.dtos.UpdateMemberRoleRequest
import com.brarator.web.models.Channel
import com.brarator.web.models.UserChannelState
import com.brarator.web.brarator.Ids

// Channel features: channel CRUD, favourites / follows, and the
// conversation (DM/group) helpers.

private fun String?.toIdBytes(): ByteArray? = Ids.bytes(this)

fun ChatService.createChannel(userId: String, request: CreateChannelRequest): Channel? {
    // A null name becomes empty, so a missing or blank name, like an unparseable network id,
    // returns null before node is called.
    val name = DotNetText.trim(request.name ?: "")
    val networkHash = request.networkId.toIdBytes()
    if (name.isEmpty() || networkHash == null) return null
    // Web type "P" maps to kind 2; anything else to kind 3.
    val wire = if (request.type == "P") 2 else 3
    // The purpose is set by a second editChannel call whose result is ignored, so the channel is
    // still returned if only that call fails.
    val hash = node.createChannel(networkHash, name, wire) ?: return null
    if (!DotNetText.isNullOrWhiteSpace(request.purpose)) {
        node.editChannel(hash, name, DotNetText.trim(request.purpose!!))
    }
    // The new channel is read back by the string id built from the hash that node returned.
    return refreshed { repo.getChannel(Ids.of(hash)) }
}

fun ChatService.editChannel(userId: String, channelId: String, request: EditChannelRequest): Channel? {
    val ch = repo.getChannel(channelId)
    val hash = channelId.toIdBytes()
    if (ch == null || hash == null) return null
    val name = DotNetText.trim(request.displayName ?: ch.displayName)
    var ok = true
    // editChannel is only called when the name or the trimmed purpose actually changes, so ok
    // stays true when neither differs.
    if (name != ch.displayName || DotNetText.trim(request.purpose ?: ch.purpose) != ch.purpose) {
        ok = node.editChannel(hash, name, DotNetText.trim(request.purpose ?: ch.purpose))
    }
    // Map the everyone-can-post toggle onto the default permission bits.
    val wantedDefaults = request.defaultPerms
    val everyone = request.everyoneCanPost
    // An explicit defaultPerms wins over the toggle. The toggle only counts when it disagrees with
    // bit 1 of the current defaults. For example, defaults 0 with everyone=true gives 0 or 1 or 2
    // or 4 = 7. Defaults 7 with everyone=false gives 7 and 5.inv() = 2, so bits 1 and 4 are
    // cleared and bit 2 stays.
    val newDefaults = when {
        wantedDefaults != null && wantedDefaults != ch.defaultPerms -> wantedDefaults
        everyone != null && everyone != ((ch.defaultPerms and 1) != 0) ->
            if (everyone) (ch.defaultPerms or 1 or 2 or 4)
            else (ch.defaultPerms and 5.inv())
        else -> null
    }
    // Permission values must fit in nine bits, 0..511.
    if (newDefaults != null && newDefaults !in 0..511) return null
    // The mandatory flag is only sent when it changes, and only for channels of type "O".
    val newMandatory = request.mandatory?.takeIf {
        it != ch.isMandatory && ch.type == "O"
    }
    // Settings are skipped if the name or purpose edit already failed. Unchanged values go to node
    // as null.
    if (ok && (newDefaults != null || newMandatory != null)) {
        ok = node.setChannelSettings(hash, newDefaults, newMandatory)
    }
    if (!ok) return null
    return refreshed { repo.getChannel(channelId) }
}

fun ChatService.setMemberPerms(
    userId: String,
    channelId: String,
    memberId: String,
    perms: Int,
    denied: Int,
): Channel? {
    val ch = repo.getChannel(channelId)
    val chHash = channelId.toIdBytes()
    val memHash = memberId.toIdBytes()
    if (ch == null || chHash == null || memHash == null) return null
    // Both masks must be in 0..511. D and G conversations carry no per-member permissions here.
    if (perms !in 0..511 || denied !in 0..511) return null
    if (ch.type == "D" || ch.type == "G") return null
    if (!node.setChannelPerms(chHash, memHash, perms, denied)) return null
    return refreshed { repo.getChannel(channelId) }
}

fun ChatService.joinChannel(userId: String, channelId: String): Channel? {
    val ch = repo.getChannel(channelId)
    val hash = channelId.toIdBytes()
    if (ch == null || hash == null) return null
    if (ch.type == "O") {
        // Unreadable channels can't be joined; non-members follow to join.
        if (!ch.readable || !ch.members.containsKey(userId) && !node.followChannel(hash, true)) return null
    } else if (!ch.members.containsKey(userId)) {
        return null
    }
    // Every successful branch un-hides the channel.
    mirror.setHidden(channelId, false)
    return refreshed { repo.getChannel(channelId) }
}

fun ChatService.leaveChannel(userId: String, channelId: String): Boolean {
    val ch = repo.getChannel(channelId)
    // Only current members can leave, and a missing channel also returns false.
    if (ch == null || !ch.members.containsKey(userId)) return false
    val hash = channelId.toIdBytes() ?: return false
    if (ch.type == "O") {
        // Mandatory channels can't be left; otherwise unfollow.
        if (ch.isMandatory || !node.followChannel(hash, false)) return false
        // Open channels return here, without hiding them.
        mirror.refresh()
        return true
    }
    // Leaving a private channel drops our own channel permissions.
    val memHash = userId.toIdBytes()
    // Only type "P" drops permissions, and this is skipped when userId does not parse. Other
    // non-open types are only hidden.
    if (ch.type == "P" && memHash != null && !node.setChannelPerms(hash, memHash, -1)) return false
    // Hide it from the rail immediately and reconcile in the background.
    mirror.setHidden(channelId, true)
    mirror.refresh()
    return true
}

fun ChatService.addMember(actorId: String, channelId: String, request: AddMemberRequest): Channel? {
    val ch = repo.getChannel(channelId)
    if (ch == null) return null
    // Only type "P" channels among the shown types accept new members.
    if (ch.type == "D" || ch.type == "G" ||
        ch.type == "O") return null
    val chHash = channelId.toIdBytes()
    val memHash = request.userId.toIdBytes()
    if (chHash == null || memHash == null) return null
    // "channel_admin" gets the elevated permission set; everyone else the
    // regular member set.
    val perms = if (request.role == "channel_admin") 0x11F else 0x107
    // grantChannel adds the member with the chosen set. updateMemberRole replaces an existing
    // member's set with setChannelPerms.
    if (!node.grantChannel(chHash, memHash, perms)) return null
    return refreshed { repo.getChannel(channelId) }
}

fun ChatService.removeMember(actorId: String, channelId: String, memberId: String): Channel? {
    val ch = repo.getChannel(channelId)
    val chHash = channelId.toIdBytes()
    val memHash = memberId.toIdBytes()
    // Removal is limited to type "P" channels.
    if (ch == null || ch.type != "P" || chHash == null || memHash == null) return null
    if (!node.removeFromChannel(chHash, memHash)) return null
    return refreshed { repo.getChannel(channelId) }
}

fun ChatService.updateMemberRole(
    actorId: String,
    channelId: String,
    memberId: String,
    request: UpdateMemberRoleRequest,
): Channel? {
    val ch = repo.getChannel(channelId)
    val chHash = channelId.toIdBytes()
    val memHash = memberId.toIdBytes()
    if (ch == null || ch.type == "D" || ch.type == "G") return null
    // The member must already belong to the channel. Unlike addMember, open channels are accepted
    // here.
    if (!ch.members.containsKey(memberId) || chHash == null || memHash == null) return null
    // Absolute permission set; mirrors addMember: "channel_admin" -> 0x11F,
    // anything else -> 0x107.
    val perms = if (request.role == "channel_admin") 0x11F else 0x107
    if (!node.setChannelPerms(chHash, memHash, perms)) return null
    return refreshed { repo.getChannel(channelId) }
}

fun ChatService.toggleFavorite(userId: String, channelId: String): Channel? {
    val ch = repo.getChannel(channelId) ?: return null
    // The favourite flag is per-user local state with no node call. notifier.advance announces the
    // change, and the channel read before the toggle is returned.
    val state = repo.getUserChannelState(userId, channelId)
    repo.upsertUserChannelState(state.copy(favorite = !state.favorite))
    notifier.advance()
    return ch
}

/**
 * Open (or reuse) a 1:1 conversation with [otherUserId] on a network shared
 * with them, then surface it once the feed lands.
 */
fun ChatService.openDirectChannel(userId: String, otherUserId: String?, networkId: String? = null): Channel? =
    openConversation(userId, listOf(otherUserId), networkId)

/** Create a group conversation with [otherUserIds] (the creator is added automatically). */
fun ChatService.openGroupChannel(userId: String, otherUserIds: List<String?>?, networkId: String? = null): Channel? =
    openConversation(userId, otherUserIds ?: emptyList(), networkId)

// Not supported: rejects every input and returns null.
fun ChatService.convertGroupToChannel(actorId: String, channelId: String, request: ConvertGroupRequest): Channel? =
    null

private fun ChatService.openConversation(
    userId: String,
    otherUserIds: List<String?>,
    networkId: String?,
): Channel? {
    // Creator plus every known other user, de-duplicated.
    val memberIds = LinkedHashSet<String>().apply {
        // The creator goes in first, so LinkedHashSet keeps it first. Null or empty ids and users
        // unknown to repo are dropped, and duplicates collapse. For example, user A with others
        // [A, B, null] gives {A, B}, which has size 2 and so becomes type "D".
        add(userId)
        otherUserIds.forEach { if (!it.isNullOrEmpty() && repo.getUser(it) != null) add(it) }
    }
    // Fewer than two members means no valid other user was given.
    if (memberIds.size < 2) return null
    val wireType = if (memberIds.size == 2) "D" else "G"

    // Networks shared by every member; if the caller named one, only that one.
    val candidates = mirror.networks
        .filter { networkId == null || it.id == networkId }
        .filter { net -> memberIds.all { m -> net.members.any { it.id == m } } }

    // Reuse an existing conversation with the exact same member set on a shared
    // network rather than creating a duplicate.
    for (net in candidates) {
        // The size check plus containsKey for every member means the member set must match
        // exactly, not merely include everyone.
        repo.getChannels().firstOrNull { ch ->
            ch.networkId == net.id && ch.type == wireType && ch.members.size == memberIds.size &&
                memberIds.all { ch.members.containsKey(it) }
        }?.let { existing ->
            mirror.setHidden(existing.id, false)
            // This return exits openConversation itself, not just the let block.
            return existing
        }
    }

    // Without a network shared by all members, nothing is created. Otherwise the first candidate
    // in mirror order is used.
    val network = candidates.firstOrNull() ?: return null
    val networkHash = network.id.toIdBytes() ?: return null
    // The creator is left out, so node receives only the other members' hashes.
    val memberHashes = memberIds.filter { it != userId }.map { it.toIdBytes()!! }
    val isGroup = wireType != "D"
    // Kind 1 requests a group conversation and kind 0 a direct one.
    val hash = node.createConversation(networkHash, memberHashes, if (isGroup) 1 else 0) ?: return null
    return refreshed { repo.getChannel(Ids.of(hash)) }
}
