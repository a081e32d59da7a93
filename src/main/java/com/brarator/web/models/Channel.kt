/*
 * Holds one channel's identity, membership and permission flags and writes them as a single JSON
 * object through WebJson.Out. Each camelCase property maps to a snake_case key, in declaration
 * order.
 */
package com.brarator.web.models

import com.brarator.web.WebJson

data class Channel(
    val id: String,
    val name: String,
    val displayName: String,
    val type: String,
    val purpose: String = "",
    val members: Map<String, String> = emptyMap(),
    val createAt: Long = 0,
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
    val keyStale: Boolean = false,
    val readOnly: Boolean = false,
    val isMandatory: Boolean = false,
    val defaultPerms: Int = 0,
) : WebJson.Writable {
    /**
     * Writes every property, defaults included, so a channel built from only id, name, displayName
     * and type still yields all twenty-one keys.
     */
    override fun writeJson(out: WebJson.Out) {
        // beginObject and endObject bracket exactly one object, so the caller can nest this output
        // inside an array or another object.
        out.beginObject()
            .prop("id", id)
            .prop("name", name)
            .prop("display_name", displayName)
            .prop("type", type)
            .prop("purpose", purpose)
            .prop("members", members)
            .prop("create_at", createAt)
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
            .prop("key_stale", keyStale)
            .prop("read_only", readOnly)
            .prop("is_mandatory", isMandatory)
            .prop("default_perms", defaultPerms)
            .endObject()
    }
}
