/*
 * Carries one channel as seen by the current user and serializes it through writeJson as a single
 * JSON object. Each property maps to one snake_case key, written in declaration order. Every
 * property after type has a default, so a caller sets only what it knows.
 */
package com.brarator.web.dtos

import com.brarator.web.WebJson

/**
 * myPerms and the flags canPost, canReact, canModerate, canManageMembers and canEditInfo are
 * separate arguments. Nothing here derives the flags from the bits, so whoever builds the view
 * must set both sides to agree.
 */
class ChannelView(
    val id: String,
    val name: String,
    val displayName: String,
    val type: String,
    val purpose: String = "",
    val members: Map<String, String> = emptyMap(),
    val isMember: Boolean = false,
    val unreadCount: Int = 0,
    val mentionCount: Int = 0,
    val isFavorite: Boolean = false,
    val lastViewedAt: Long = 0,
    val updateSeq: Long = 0,
    val networkId: String = "",
    val readable: Boolean = true,
    val myPerms: Int = 0,
    val canPost: Boolean = false,
    val canReact: Boolean = false,
    val acl: Map<String, IntArray> = emptyMap(),
    val canModerate: Boolean = false,
    val canManageMembers: Boolean = false,
    val canEditInfo: Boolean = false,
    val isHidden: Boolean = false,
    val keyStale: Boolean = false,
    val readOnly: Boolean = false,
    val isMandatory: Boolean = false,
    val defaultPerms: Int = 0,
) : WebJson.Writable {
    /**
     * acl is handed straight to prop, and its keys and IntArray contents are whatever the builder
     * supplied; members is passed the same way as a string map.
     */
    override fun writeJson(out: WebJson.Out) {
        out.beginObject()
            .prop("id", id)
            .prop("name", name)
            .prop("display_name", displayName)
            .prop("type", type)
            .prop("purpose", purpose)
            .prop("members", members)
            .prop("is_member", isMember)
            .prop("unread_count", unreadCount)
            .prop("mention_count", mentionCount)
            .prop("is_favorite", isFavorite)
            .prop("last_viewed_at", lastViewedAt)
            .prop("update_seq", updateSeq)
            .prop("network_id", networkId)
            .prop("readable", readable)
            .prop("my_perms", myPerms)
            .prop("can_post", canPost)
            .prop("can_react", canReact)
            .prop("acl", acl)
            .prop("can_moderate", canModerate)
            .prop("can_manage_members", canManageMembers)
            .prop("can_edit_info", canEditInfo)
            .prop("is_hidden", isHidden)
            .prop("key_stale", keyStale)
            .prop("read_only", readOnly)
            .prop("is_mandatory", isMandatory)
            .prop("default_perms", defaultPerms)
            .endObject()
    }
}
